/*
 * Lets the user save the visible map area for offline use. Once the map is ready a download button
 * appears; it asks for a name, takes the visible bounds and current zoom, and hands them to the
 * presenter. The presenter, an OfflineRegionDownloader created in onCreate, reports back through
 * the OfflineRegionView callbacks, and onStatusChanged drives a progress dialog that closes on
 * completion. Cancelling the dialog, onError and onDestroy all dismiss the dialog and cancel the
 * download; onDestroy also disposes the presenter. The list-oriented callbacks have no effect
 * here.
 */
package ru.telvevan.androidclient.maps.view.regions.add;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.mapbox.mapboxsdk.geometry.VisibleRegion;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;

import java.util.List;

import ru.telvevan.androidclient.maps.ui.dialog.DialogHelper;
import ru.telvevan.androidclient.maps.repository.dto.Region;
import ru.telvevan.androidclient.maps.base.BaseMapFragment;
import ru.telvevan.androidclient.maps.util.Logger;
import ru.telvevan.androidclient.maps.util.MapConfig;
import ru.telvevan.praktik.R;

/**
 * Download map.
 */
public class RegionMapFragment extends BaseMapFragment implements OfflineRegionView, DialogHelper.CancelCallback {

    private final String tag = RegionMapFragment.class.getSimpleName();

    /**
     * Created in onCreate, so it exists before onViewCreated and every later callback that uses
     * it.
     */
    private RegionAdder presenter;

    private Button downloadButton;

    /**
     * Created on the first download and reused afterwards. It is null until then, which each use
     * checks.
     */
    private ProgressDialog progressDialog;

    /**
     * Start region downloading
     *
     * @param nameRegion name of downloading region
     */
    private void startDownload(String nameRegion) {
        // The same name is stored for both languages, so OfflineRegionAdapter shows it in any
        // locale.
        Region metadata = new Region();
        metadata.setNameRu(nameRegion);
        metadata.setNameEn(nameRegion);
        metadata.setId(String.valueOf(System.currentTimeMillis()));
        // The corners come from the projection's visible region, so the saved area is what was on
        // screen when the name was confirmed.
        VisibleRegion bounds = mapboxMap.getProjection().getVisibleRegion();
        metadata.setLatMax(bounds.farLeft.getLatitude());
        metadata.setLonMax(bounds.farLeft.getLongitude());
        metadata.setLatMin(bounds.nearRight.getLatitude());
        metadata.setLonMin(bounds.nearRight.getLongitude());
        // The dialog is shown before the download call, so status updates arriving afterwards have
        // a dialog to update.
        showProgressDialog();
        presenter.downloadRegion(getContext(), metadata, mapboxMap.getCameraPosition().zoom);
    }
    
    private void dismissProgressDialog() {
        // Dismissing a dialog that is not showing does nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void removeRegion(Region region) {
        // Leave blank
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_add_region_from_map;
    }

    @Override
    protected MapView createMapView(View v) {
        return v.findViewById(R.id.map);
    }

    @Override
    protected ProgressBar createProgressBar(View v) {
        return v.findViewById(R.id.add_region_progress);
    }

    /**
     * Set up fragment view components.
     *
     * @param savedInstanceState previous state of fragment
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        initDownloadButton(v);
    }

    @Override
    public void onStatusChanged(OfflineRegionStatus status) {
        updateProgress(status);
        // Progress is applied before the completion check, so the final value is set before the
        // dialog closes.
        if (status.isComplete()) {
            dismissProgressDialog();
        }
    }

    private void initDownloadButton(View v) {
        downloadButton = v.findViewById(R.id.add_region_download);
        // The button only opens the name dialog; confirming a name is what starts the download.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNameDialog();
            }
        });
    }

    private void showProgressDialog() {
        // Reused across downloads, so a second download does not stack another dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext(), R.style.AlertDialog);
        }
        // Setup runs only while the dialog is hidden, so a repeat call during a download leaves
        // the dialog as it is. The fragment goes in as the CancelCallback whose onCancel stops the
        // download.
        if (!progressDialog.isShowing()) {
            DialogHelper.setupProgressDialog(getContext(), progressDialog, this);
            progressDialog.show();
        }
    }

    private void showNameDialog() {
        // Unlike in MarkerController, both the initial text and the default name are empty, and
        // the last two flags are false.
        DialogHelper.showMarkerSetDialog(
                getActivity(),
                getContext().getString(R.string.add_region_name),
                "",
                "",
                getContext().getString(R.string.maps_dialog_name_hint),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
                getContext().getString(R.string.maps_dialog_save),
                getContext().getString(R.string.maps_dialog_cancel),
                new DialogHelper.MarkerDialogListener() {
                    @Override
                    public void onConfirm(String name, int type) {
                        // The type argument is ignored; only the name is used.
                        startDownload(name);
                    }

                    @Override
                    public void onCancel() {
                        // Leave blank
                    }
                },
                false,
                getContext().getString(R.string.maps_dialog_error_empty_name),
                false,
                false
        );
    }

    private void updateProgress(OfflineRegionStatus status) {
        if (progressDialog != null) {
            double percentage = 0.0;
            // For example, 250 of 1000 resources gives 25.0. A negative required count leaves 0,
            // and a required count of 0 gives 0/0 = NaN, which casts to 0.
            if (status.getRequiredResourceCount() >= 0) {
                percentage = status.getCompletedResourceCount() * 100.0 / status.getRequiredResourceCount();
            }
            Log.d(tag, "Downloading map progress is " + percentage);
            // The cast truncates, so 99.9 shows as 99.
            progressDialog.setProgress((int) percentage);
        }
    }

    @Override
    public void onError(String error) {
        // As in the list, an error ends the download and closes its progress dialog.
        dismissProgressDialog();
        presenter.cancelDownload();
        Logger.logDebugWithContext(getContext(), error);
    }

    @Override
    public void onMapReady(MapboxMap map) {
        super.onMapReady(map);
        requestLocation();
        hideProgress();
        // The download button is made visible only here, once the map exists.
        downloadButton.setVisibility(View.VISIBLE);
    }

    /**
     * Create presenter with parameters.
     *
     * @param savedInstanceState previous state of fragment
     */
    protected void createPresenter(Bundle savedInstanceState) {
        // Built with a repository from MapConfig, and with this fragment as the view that receives
        // status and errors.
        presenter = new OfflineRegionDownloader(getContext(), MapConfig.createRepository(), this);
    }

    @Override
    public void showRegionNames(List<String> regionNames) {
        // Not used here
    }

    @Override
    public void showError() {
        Logger.logDebugWithContext(getContext(), getString(R.string.maps_common_error));
    }
    @Override
    public void showRegions(List<Region> regions) {
        // Not used here
    }

    @Override
    public void onCachedRegionsChanged(List<Region> regions) {
        // Not used here
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createPresenter(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The order is: close the dialog, stop any download, then dispose the presenter, which
        // this fragment does not use afterwards.
        dismissProgressDialog();
        presenter.cancelDownload();
        presenter.dispose();
    }

    @Override
    public void onCancel() {
        // The presenter is not disposed here, so a new download can start later from the same
        // fragment.
        dismissProgressDialog();
        presenter.cancelDownload();
    }
}
