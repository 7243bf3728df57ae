/*
 * Routes at launch without showing a layout. It opens MainMenuActivity when the default
 * preferences contain "saved_device", and LandingActivity otherwise. It starts the chosen activity
 * with FLAG_ACTIVITY_CLEAR_TOP and then finishes itself.
 */
package ru.telvevan.androidclient;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;

public final class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Class<? extends android.app.Activity> nextActivity = LandingActivity.class;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.contains("saved_device")) {
            nextActivity = MainMenuActivity.class;
        }

        Intent intent = new Intent(this, nextActivity);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // Finishing here keeps this activity off the back stack, so Back does not return to it.
        finish();

    }

}
