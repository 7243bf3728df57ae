package ru.telvevan.androidclient.maps.view.regions.add;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.mapbox.mapboxsdk.geometry.b_2;
import com.mapbox.mapboxsdk.maps.l;
import com.mapbox.mapboxsdk.maps.n;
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
public class AddRegionFragment extends BaseMapFragment implements AddRegionView, DialogHelper.CancelCallback {

    private final String tag = AddRegionFragment.class.getSimpleName();

    private RegionAdder presenter;

    private Button downloadButton;

    private ProgressDialog progressDialog;

    /**
     * Start region downloading
     *
     * @param nameRegion name of downloading region
     */
    private void startDownload(String nameRegion) {
        Region metadata = new Region();
        metadata.setNameRu(nameRegion);
        metadata.setNameEn(nameRegion);
        metadata.setId(String.valueOf(System.currentTimeMillis()));
        b_2 bounds = map.L().g();
        metadata.setLatMax(bounds.a.a());
        metadata.setLonMax(bounds.a.b());
        metadata.setLatMin(bounds.e.a());
        metadata.setLonMin(bounds.e.b());
        showProgressDialog();
        presenter.downloadRegion(e0(), metadata, map.y().zoom);
    }
    
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void removeRegion(Region region) {
        // Leave blank
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_add_region_from_map;
    }

    @Override
    protected l findMapView(View v) {
        return v.findViewById(R.id.map);
    }

    @Override
    protected ProgressBar findProgressBar(View v) {
        return v.findViewById(R.id.add_region_progress);
    }

    /**
     * Set up fragment view components.
     *
     * @param savedInstanceState previous state of fragment
     */
    @Override
    protected void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        initDownloadButton(v);
    }

    @Override
    public void onStatusChanged(OfflineRegionStatus status) {
        updateProgress(status);
        if (status.c()) {
            dismissProgressDialog();
        }
    }

    private void initDownloadButton(View v) {
        downloadButton = v.findViewById(R.id.add_region_download);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNameDialog();
            }
        });
    }

    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(e0(), R.style.AlertDialog);
        }
        if (!progressDialog.isShowing()) {
            DialogHelper.setupProgressDialog(e0(), progressDialog, this);
            progressDialog.show();
        }
    }

    private void showNameDialog() {
        DialogHelper.showMarkerSetDialog(
                R(),
                e0().getString(R.string.add_region_name),
                "",
                "",
                e0().getString(R.string.maps_dialog_name_hint),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
                e0().getString(R.string.maps_dialog_save),
                e0().getString(R.string.maps_dialog_cancel),
                new DialogHelper.MarkerDialogListener() {
                    @Override
                    public void onConfirm(String name, int type) {
                        startDownload(name);
                    }

                    @Override
                    public void onCancel() {
                        // Leave blank
                    }
                },
                false,
                e0().getString(R.string.maps_dialog_error_empty_name),
                false,
                false
        );
    }

    private void updateProgress(OfflineRegionStatus status) {
        if (progressDialog != null) {
            double percentage = 0.0;
            if (status.b() >= 0) {
                percentage = status.a() * 100.0 / status.b();
            }
            Log.d(tag, "Downloading map progress is " + percentage);
            progressDialog.setProgress((int) percentage);
        }
    }

    @Override
    public void onError(String error) {
        Logger.logDebugWithContext(e0(), error);
    }

    @Override
    public void p(n mapLibreMap) {
        super.p(mapLibreMap);
        setupMap();
        hideProgress();
        downloadButton.setVisibility(View.VISIBLE);
    }

    /**
     * Create presenter with parameters.
     *
     * @param savedInstanceState previous state of fragment
     */
    protected void createPresenter(Bundle savedInstanceState) {
        presenter = new OfflineRegionDownloader(e0(), MapConfig.createRepository(), this);
    }

    @Override
    public void showRegionNames(List<String> regionNames) {
        // Not used here
    }

    @Override
    public void showError() {
        Logger.logDebugWithContext(e0(), v0(R.string.maps_common_error));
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
    public void R0(Bundle savedInstanceState) {
        super.R0(savedInstanceState);
        createPresenter(savedInstanceState);
    }

    @Override
    public void W0() {
        super.W0();
        presenter.cancelDownload();
        presenter.dispose();
    }

    @Override
    public void onCancel() {
        dismissProgressDialog();
        presenter.cancelDownload();
    }
}
