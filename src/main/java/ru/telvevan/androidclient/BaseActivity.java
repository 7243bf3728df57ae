/*
 * Shared base activity: a back press ends with a slide animation, lifecycle events are logged
 * under the runtime subclass name, and resuming finishes the activity whenever MainMenuActivity's
 * static finishing flag is set.
 */
package ru.telvevan.androidclient;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import ru.telvevan.praktik.R;

/**
 * \ingroup android
 */
public class BaseActivity extends AppCompatActivity {
        @Override
        public void onBackPressed() {
            super.onBackPressed();
            overridePendingTransition(R.anim.to_left, R.anim.from_left);
        }
        private final String tag = getClass().getSimpleName();
        protected void onResume() {
            super.onResume();
            Log.i(tag, "onResume");
            if(MainMenuActivity.finishing)
                finish();
        }

        @Override
        protected void onStop() {
            Log.d(tag, "onStop");

            super.onStop();

        }



}
