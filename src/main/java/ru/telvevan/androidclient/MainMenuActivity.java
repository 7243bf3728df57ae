/*
 * Main menu. The echo button launches an in-air session through SessionLauncher. Each other button
 * starts its screen for request code 0 with a slide animation. On every resume the menu sets the
 * static DepthMapDao.DEFAULT_NAME from a string resource and clears finishing. On destroy it stops
 * location updates and deletes the demo depth maps.
 */
package ru.telvevan.androidclient;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import ru.telvevan.androidclient.maps.location.LocationProvider;
import ru.telvevan.androidclient.maps.repository.depthmap.DepthMapDao;
import ru.telvevan.androidclient.maps.view.extra.ExtraSettingsActivity;
import ru.telvevan.androidclient.maps.view.history.HistoryActivity;
import ru.telvevan.androidclient.maps.view.myplace.MyPlacesActivity;
import ru.telvevan.androidclient.mode.ModeList;
import ru.telvevan.androidclient.session.SessionLauncher;
import ru.telvevan.praktik.R;

public final class MainMenuActivity extends AppCompatActivity {
  /**
   * Static and public, so other classes can read it. It becomes true when back is pressed here and
   * false on the next resume of any instance.
   */
  public static boolean finishing = false;

  private void bindMenuButtons() {
    findViewById(R.id.echo).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startEchoSession();
      }
    });
    findViewById(R.id.my_places).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        final Intent intent = new Intent(MainMenuActivity.this, MyPlacesActivity.class);
        // No onActivityResult is overridden in this class, so results from these screens go unused
        // here.
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.to_right, R.anim.from_right);
      }
    });
    findViewById(R.id.my_maps).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        final Intent intent = new Intent(MainMenuActivity.this, HistoryActivity.class);
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.to_right, R.anim.from_right);
      }
    });
    findViewById(R.id.fast_start).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final Intent intent = new Intent(MainMenuActivity.this, QuickStartActivity.class);
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.to_right, R.anim.from_right);
      }
    });
    findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opens a web page in whichever app handles ACTION_VIEW for it.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/faq/sonar-wi-fi/"));
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.to_right, R.anim.from_right);
      }
    });
    findViewById(R.id.additional).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final Intent intent = new Intent(MainMenuActivity.this, ExtraSettingsActivity.class);
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.to_right, R.anim.from_right);
      }
    });
  }

  private void initToolbarAndMenu() {
    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    bindMenuButtons();
  }

  private void startEchoSession() {
    SessionLauncher.launchSession(this, this, ModeList.inAirMode);
  }

  @Override
  public void onBackPressed() {
    // Set before super, so the flag is already true while the activity finishes.
    finishing = true;
    super.onBackPressed();
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main_menu);
    initToolbarAndMenu();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Runs after super: location updates stop and the demo maps are deleted once this menu is
    // destroyed.
    LocationProvider.getInstance(getApplicationContext()).stopUpdates();
    AndroidClientApplication.deleteDemoDepthMaps();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Assigned on every resume so the default name follows the current locale's string.
    DepthMapDao.DEFAULT_NAME = getString(R.string.demo_depth_map_dialog_name_hint);

    finishing = false;
  }

  @Override
  protected void onStop() {
    super.onStop();
  }
}
