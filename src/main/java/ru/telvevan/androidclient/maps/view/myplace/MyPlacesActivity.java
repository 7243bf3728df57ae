/*
 * Hosts a list or a map of saved places below a toolbar, switched by a bottom navigation bar, and
 * behaves differently when started with the "is_import" extra set to true. onCreate reads the
 * intent before building views, so the toolbar, the back key and the menu all see the same
 * importMode. In import mode, back and the hide item return to SplashActivity; otherwise share is
 * offered and back behaves normally. The map tab is also kept as currentFragment so permission
 * results reach it, and volume keys ask a shown map fragment to redraw.
 */
package ru.telvevan.androidclient.maps.view.myplace;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import ru.telvevan.androidclient.BaseActivity;
import ru.telvevan.androidclient.SplashActivity;
import ru.telvevan.androidclient.maps.permission.PermissionResultListener;
import ru.telvevan.praktik.R;

public class MyPlacesActivity extends BaseActivity {

    /**
     * Set once in readIntent from the "is_import" extra; stays false when there are no extras or
     * the key is absent.
     */
    private boolean importMode;

    /**
     * Receives permission results; set only while the map fragment is shown
     */
    private PermissionResultListener currentFragment;

    /**
     * commitNow applies the replacement synchronously, so the new fragment is attached when this
     * returns; onKeyDown later reads getFragments().get(0) and expects the fragment placed here.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.my_places_content, fragment);
        transaction.commitNow();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP with SINGLE_TOP reuses a SplashActivity already in the task and
     * drops the activities above it, then finish closes this one as well.
     */
    private void openSplash() {
        Intent i = new Intent(this, SplashActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Must run before setupViews, because setupToolbar reads importMode.
     */
    protected void readIntent() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) importMode = extras.getBoolean("is_import", false);
    }

    /**
     * The listener is installed before setSelectedItemId, so the initial selection goes through it
     * and the map fragment is shown on start.
     */
    protected void setupBottomNav() {
        BottomNavigationView view = findViewById(R.id.my_places_bottom_navigation_view);
        view.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_item_my_places_list:
                        showFragment(new MyPlacesListFragment());
                        // The list fragment takes no permission results, so the activity's default
                        // handling applies again.
                        currentFragment = null;
                        break;
                    case R.id.menu_item_my_places_map:
                        MyPlacesMapFragment fragment = new MyPlacesMapFragment();
                        currentFragment = fragment;
                        showFragment(fragment);
                        break;
                }
                // Returning true marks the tapped item as selected.
                return true;
            }
        });
        view.setSelectedItemId(R.id.menu_item_my_places_map);
    }

    protected void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // No up arrow in import mode, where leaving goes through openSplash instead.
        actionBar.setDisplayHomeAsUpEnabled(!importMode);
        actionBar.setDisplayShowHomeEnabled(!importMode);
    }

    protected void setupViews() {
        setupToolbar();
        setupBottomNav();
    }

    @Override
    public void onBackPressed() {
        // Import mode goes to the splash screen rather than back to whatever started this
        // activity.
        if (importMode) {
            openSplash();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_places);
        readIntent();
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_bar_my_places, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed only when the first fragment is the map; on the list they fall
        // through to normal volume handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            Fragment fragment = getSupportFragmentManager().getFragments().get(0);
            if (fragment instanceof MyPlacesMapFragment) {
                ((MyPlacesMapFragment)fragment).redrawMap();

                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Hide only acts in import mode. Returning false lets the item go on to the fragments,
        // where share is handled.
        if (item.getItemId() == R.id.menu_action_bar_hide && importMode) {
            openSplash();
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The two items are shown on opposite values of importMode; the fragments also set share's
        // visibility from their loaded places.
        menu.findItem(R.id.menu_action_bar_share).setVisible(!importMode);
        menu.findItem(R.id.menu_action_bar_hide).setVisible(importMode);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Non-null only while the map tab is selected.
        if (currentFragment != null) {
            currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
