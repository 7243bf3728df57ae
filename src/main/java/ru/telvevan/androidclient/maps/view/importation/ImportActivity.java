/*
 * Screen that takes a file Uri from its launching Intent, hands it to a DepthMapImportPresenter
 * and then leaves for the depth-map or saved-places screen, depending on what the file held.
 * onCreate finds the views first and then reads the Intent. The import starts only when default
 * preferences hold a saved_device entry and both storage permissions are granted; if only the
 * permissions are missing, it asks for them and resumes from the permission callback. Progress is
 * shown while the presenter works and hidden on each of its callbacks.
 */
package ru.telvevan.androidclient.maps.view.importation;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import ru.telvevan.androidclient.SplashActivity;
import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;
import ru.telvevan.androidclient.maps.util.Logger;
import ru.telvevan.androidclient.maps.util.MapConfig;
import ru.telvevan.androidclient.maps.view.depthmap.DepthMapActivity;
import ru.telvevan.androidclient.maps.view.myplace.MyPlacesActivity;
import ru.telvevan.praktik.R;

public class ImportActivity extends android.support.v7.app.AppCompatActivity implements ImportView {

    private ImportPresenter presenter;
    /**
     * Kept so the permission callback can start the same import later.
     */
    private Uri importUri;
    private View progressView;

    private void startImport() {
        showProgress();
        presenter.importFile(getBaseContext(), importUri);
    }

    private void hideProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    private void requestStoragePermission() {
        // Request code 1 is what onRequestPermissionsResult matches.
        ActivityCompat.requestPermissions(this, new String []{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    private void showProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    private void redirectToSplash(Intent intent) {
        Intent splashIntent = new Intent(this, SplashActivity.class);
        // CLEAR_TOP closes any activities above an existing splash instance in the task; this
        // screen then finishes itself.
        splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(splashIntent);
        finish();
    }

    /**
     * Both read and write permission must be granted, since the presenter reads and moves files in
     * the public BNSCAP folder.
     */
    private boolean hasStoragePermissions() {
        return android.support.v4.content.ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && android.support.v4.content.ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    protected void handleIntent() {
        presenter = new DepthMapImportPresenter(MapConfig.createRepository(), this);

        Intent intent = getIntent();
        // Without a data Uri, no presenter call is made and the screen stays open.
        Uri importUri = intent.getData();

        if (importUri != null) {
            this.importUri = importUri;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Only the presence of the key is checked, not its value.
            boolean hasSavedDevice = prefs.contains("saved_device");

            // With a saved device and permissions, the import starts now; with a device but
            // missing permissions, it waits for the permission result. Without a saved device, the
            // user is warned and sent to the splash screen, whatever the permissions.
            if (hasStoragePermissions() && hasSavedDevice) {
                startImport();
            } else if (hasSavedDevice) {
                requestStoragePermission();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.import_warning_no_beacon), Toast.LENGTH_LONG).show();
                redirectToSplash(intent);
            }
        }
    }

    protected void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Up navigation is off; this screen leaves on its own once an import finishes.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
    }

    protected void initViews() {
        setupToolbar();
        progressView = findViewById(R.id.progress_container);
    }

    @Override
    public void onDepthMapImported(DepthMap depthMap) {
        hideProgress();

        Intent intent = new Intent(this, DepthMapActivity.class);
        // The imported map travels as a Parcelable-style extra along with an is_import flag set to
        // true, and finishing means Back does not return here.
        intent.putExtra("depth_map", depthMap);
        intent.putExtra("is_import", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);
        // Views are looked up first, so an import started here shows and hides its progress.
        initViews();
        handleIntent();
    }

    @Override
    public void onError(String reason) {
        hideProgress();
        // Failures are only logged; the screen stays open with progress hidden.
        Logger.logDebugWithContext(getBaseContext(), reason);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantResults) {
        // Refusing either permission ends as an import error.
        if (requestCode == 1) {
            if (hasStoragePermissions()) {
                startImport();
            } else {
                onError(getString(R.string.depth_map_import_error));
            }
        }
    }

    @Override
    public void onNavigateToMyPlaces() {
        hideProgress();

        Intent intent = new Intent(this, MyPlacesActivity.class);
        intent.putExtra("is_import", true);
        startActivity(intent);
        finish();
    }
}
