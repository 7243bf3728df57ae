/*
 * Lists offline map regions to download, one level of the region tree at a time, and shows
 * download progress in a dialog. readArguments picks the level: with regions passed in, it lists
 * those; without, the downloader loads the top-level regions and reports them through
 * onCachedRegionsChanged. A clicked region either hands its subregions to the listener, which
 * opens a deeper list, or asks for confirmation and starts a download. Progress and completion
 * arrive through onStatusChanged; errors, cancelling the dialog and destroying the fragment all
 * dismiss the dialog and cancel the download. The names of finished downloads are refreshed on
 * start and after each completed download.
 */
package ru.telvevan.androidclient.maps.view.regions.add;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;

import java.util.List;

import ru.telvevan.androidclient.maps.adapter.DownloadOptionAdapter;
import ru.telvevan.androidclient.maps.adapter.RemoveOptionAdapter;
import ru.telvevan.androidclient.maps.ui.dialog.DialogHelper;
import ru.telvevan.androidclient.maps.repository.dto.Region;
import ru.telvevan.androidclient.maps.base.SearchListFragment;
import ru.telvevan.androidclient.maps.util.LocaleUtils;
import ru.telvevan.androidclient.maps.util.Logger;
import ru.telvevan.androidclient.maps.util.MapConfig;
import ru.telvevan.praktik.R;

public class AddRegionFragment extends SearchListFragment implements RemoveOptionAdapter.RemoveOptionListener, OfflineRegionView, DialogHelper.CancelCallback {
    private final String tag = AddRegionFragment.class.getSimpleName();
    private DownloadOptionAdapter optionAdapter;

    /**
     * Regions of the level being shown; null until passed in arguments or loaded.
     */
    private List<Region> regions;
    private String regionTitle;

    /**
     * Receives the subregions of a clicked region; set by newInstance or taken from the activity
     * in onCreate.
     */
    private RegionsChosenListener listener;
    /**
     * Created in readArguments during onCreate; the later callbacks use it without a null check,
     * so it must exist before them.
     */
    private RegionAdder regionAdder;

    /**
     * Created lazily and reused for every download.
     */
    private ProgressDialog progressDialog;

    private void displayProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity(), R.style.AlertDialog);
        }

        // Starting another download while the dialog is showing does not set it up again.
        if (!progressDialog.isShowing()) {
            DialogHelper.setupProgressDialog(getContext(), progressDialog, this);
            progressDialog.show();
        }
    }

    private void updateDownloadProgress(OfflineRegionStatus status) {
        if (progressDialog == null) {
            return;
        }
        // Example: 50 of 200 resources gives 25.0, shown as 25. A negative required count shows 0.
        double percentage = status.getRequiredResourceCount() >= 0?
                (100.0 * status.getCompletedResourceCount()) / status.getRequiredResourceCount() :
                0.0;
        Log.d(tag, "Downloading map progress is " + percentage);
        // The cast truncates, so 99.9 shows as 99; with a required count of zero and none
        // completed the division gives NaN, which the cast turns into 0.
        progressDialog.setProgress((int) percentage);
    }

    private void startDownload(Region region) {
        displayProgressDialog();
        regionAdder.downloadRegion(getContext(), region, 0.0); // запуск скачивания
    }

    public static AddRegionFragment newInstance(RegionsChosenListener listener) {
        AddRegionFragment fragment = new AddRegionFragment();
        fragment.listener = listener;
        return fragment;
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void handleRegionClick(Region region) {
        // Sorted before getSubregions decides between drilling down and downloading.
        region.sortSubregions();
        // A null subregion list marks a leaf region, which is offered for download instead.
        if (region.getSubregions() != null) {             // есть вложенные регионы - показываем их
            // The nested list's title follows the device locale: the Russian name for a Russian
            // locale, the English one otherwise.
            String title = LocaleUtils.isRussianLocale() ? region.getNameRu() : region.getNameEn(); // на русском/на любом
            listener.onRegionsChosen(title, region.getSubregions());
        } else {
            showDownloadConfirm(region);
        }
    }

    private void showDownloadConfirm(Region region) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
        builder.setTitle(LocaleUtils.isRussianLocale() ? region.getNameRu() : region.getNameEn());
        builder.setMessage(R.string.add_region_confirm_download);
        builder.setPositiveButton(R.string.yes, (dialog, which) -> {
            // The download starts before the confirm dialog closes; progress then shows in its own
            // dialog.
            startDownload(region);
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.maps_dialog_cancel, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * Left empty; the list is filled through onCachedRegionsChanged and onRecyclerViewReady.
     */
    @Override
    public void showRegions(List<Region> regions) {
    }

    @Override
    public void showError() {
        // The dialog and the list spinner are hidden and any running download is cancelled before
        // the message is logged.
        dismissProgressDialog();
        hideProgress();
        regionAdder.cancelDownload();
        Logger.logDebugWithContext(getContext(), getString(R.string.maps_common_error));
    }

    @Override
    public void onItemSelected(Object item) {
        // A row click and a row's option button (onDeleteClick) lead to the same handling.
        handleRegionClick((Region) item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A list that the system recreated got no listener from newInstance, so its activity,
        // which opens the nested lists, takes that role.
        if (listener == null) listener = (RegionsChosenListener) getActivity();
        // Must run in onCreate so regionAdder exists before onStart calls listRegionNames.
        readArguments();
    }

    @Override
    public void onCachedRegionsChanged(List<Region> regions) {
        this.regions = regions;
        // The adapter may not exist yet if loading finishes before the view is ready; the stored
        // regions are then picked up by onRecyclerViewReady.
        if (optionAdapter != null) {
            optionAdapter.setItems(regions);
            showEmptyView();
            hideProgress();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        // The download is cancelled before the downloader is disposed.
        regionAdder.cancelDownload();
        regionAdder.dispose();
    }

    @Override
    public void removeRegion(Region item) {
        // does nothing
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up button acts as Back, which pops a nested list or leaves the activity.
            getActivity().onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected int getMenuResId() {
        return R.menu.menu_add_region;
    }

    @Override
    protected void onSearchCollapsed() {
        // Closing search clears the filter by applying an empty query.
        onSearchQuery("");
    }

    @Override
    protected void onSearchQuery(String query) {
        regionAdder.applyFilter(query);
    }

    @Override
    public void onDeleteClick(Object item) {
        handleRegionClick((Region) item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes which regions are already downloaded each time the fragment starts; the answer
        // comes back in showRegionNames.
        regionAdder.listRegionNames();
    }

    @Override
    public void onStatusChanged(OfflineRegionStatus status) {
        updateDownloadProgress(status);
        // Once complete, the downloaded names are fetched again so the new region shows as done.
        if (status.isComplete()) {
            Log.d(tag, "Region downloaded successfully.");
            dismissProgressDialog();
            regionAdder.listRegionNames();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Установка заголовка только здесь!!!
        if (TextUtils.isEmpty(regionTitle)) {
            // The top level passes no title, so the generic add-region title is shown.
            getActivity().setTitle(R.string.add_region_title);
        } else {
            getActivity().setTitle(regionTitle);
        }
    }

    @Override
    public void onError(String error) {
        dismissProgressDialog();
        hideProgress();
        regionAdder.cancelDownload();
        Logger.logDebugWithContext(getContext(), error);
    }

    @Override
    protected void onRecyclerViewReady(RecyclerView recyclerView) {
            // Regions known by now, passed in or already loaded, are shown at once; otherwise an
            // empty adapter waits with the spinner for onCachedRegionsChanged.
            if (regions != null) {
                optionAdapter = new DownloadOptionAdapter(regions, this);
                hideProgress();
            } else {
                optionAdapter = new DownloadOptionAdapter(null, this);
                showProgress();
            }
            recyclerView.setAdapter(optionAdapter);
        }


    /**
     * Читает аргументы фрагмента и создает загрузчик регионов
     */
    protected void readArguments() {
        Bundle args = getArguments(); // вытаскиваем бандл
        if (args != null) {
            regionTitle = args.getString("region_title");
            regions = args.getParcelableArrayList("regions");
        }

        if (regions != null) {
            // With regions given, the downloader works on that list; without, it is asked to load
            // the regions itself.
            regionAdder = new OfflineRegionDownloader(getContext(), MapConfig.createRepository(), this, regions);
        } else {
            regionAdder = new OfflineRegionDownloader(getContext(), MapConfig.createRepository(), this);
            // Loading runs only for the top level; nested levels reuse the list their parent
            // passed in.
            regionAdder.loadRegions(getContext());
        }
    }


    @Override
    public void showRegionNames(List<String> regionNames) {
        if (optionAdapter != null) {
            // Names that arrive before the adapter exists are dropped until the next
            // listRegionNames.
            optionAdapter.setCompletedNames(regionNames);
        }
    }

    @Override
    public void onCancel() {
        // Called when the progress dialog is cancelled, so the download stops along with it.
        dismissProgressDialog();
        regionAdder.cancelDownload();
    }
}
