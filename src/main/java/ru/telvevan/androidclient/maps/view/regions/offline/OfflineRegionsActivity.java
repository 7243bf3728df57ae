/*
 * Screen listing fully downloaded offline map regions, with search and delete. It builds a
 * RegionsPresenter in setupContent and reloads through it on each resume, and the presenter
 * answers through the RegionsView callbacks, which hide the progress indicator and push lists or
 * removals into the adapter. A non-empty search filters the presenter's last loaded list in
 * memory, while an empty query or collapsing the search reloads from the offline store. Deleting
 * goes through a confirmation dialog, then the presenter, then removeRegion.
 */
package ru.telvevan.androidclient.maps.view.regions.offline;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;

import java.util.List;

import ru.telvevan.androidclient.maps.base.SearchListActivity;
import ru.telvevan.androidclient.maps.adapter.OfflineRegionAdapter;
import ru.telvevan.androidclient.maps.adapter.RemoveOptionAdapter;
import ru.telvevan.androidclient.maps.repository.dto.Region;
import ru.telvevan.androidclient.maps.util.LocaleUtils;
import ru.telvevan.androidclient.maps.util.Logger;
import ru.telvevan.androidclient.maps.view.regions.add.AddRegionActivity;
import ru.telvevan.praktik.R;

public class OfflineRegionsActivity extends SearchListActivity implements RegionsView, RemoveOptionAdapter.RemoveOptionListener {

    private RegionsPresenter presenter;
    private OfflineRegionAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void loadRegions() {
        presenter.listRegions();
    }

    private void openAddRegion() {
        startActivity(new Intent(this, AddRegionActivity.class));
    }

    @Override
    protected int getMenuResId() {
        return R.menu.menu_downloaded_regions;
    }

    @Override
    public void showRegions(List<Region> regionsResponse) {
        hideProgress();
        showEmptyView();
        adapter.setItems(regionsResponse);
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        // getBaseContext() is the context the presenter uses to obtain the OfflineManager.
        presenter = new RegionsPresenter(getBaseContext(), this);
    }

    @Override
    protected void onSearchCollapsed() {
        loadRegions();
    }

    @Override
    protected void onSearchQuery(String query) {
        // An empty query returns to the full list by asking the offline store again rather than
        // filtering the cached list.
        if (TextUtils.isEmpty(query)) {
            loadRegions();
        } else {
            presenter.filterRegions(query);
        }
    }

    @Override
    protected void onRecyclerViewReady(RecyclerView recyclerView) {
        // The adapter starts without items; showRegions and removeRegion later fill and trim it
        // through this field.
        recyclerView.setAdapter(this.adapter = new OfflineRegionAdapter(null, this));
    }

    @Override
    public void showError() {
        hideProgress();
        Logger.logDebugWithContext(getBaseContext(), getString(R.string.maps_common_error));
    }

    @Override
    public void onItemSelected(Object item) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_region:
                openAddRegion();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onError(String message) {
        hideProgress();
        Logger.logDebugWithContext(getBaseContext(), message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Regions are reloaded on every resume, once the adapter exists, so a region added in
        // AddRegionActivity appears on return.
        showProgress();
        loadRegions();
    }

    @Override
    public void removeRegion(Region target) {
        hideProgress();
        adapter.removeItem(target);
    }

    @Override
    public void showRegionNames(List<String> regions) {
        // not use
    }

    @Override
    public void onDeleteClick(Object item) {
        Region region = (Region) item;
        // The dialog names the region in Russian under a Russian locale and in English otherwise,
        // the same names the search filter compares.
        String title = String.format(getString(R.string.downloaded_regions_dialog_delete_region),
                LocaleUtils.isRussianLocale() ? region.getNameRu() : region.getNameEn());
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setMessage(title)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    // Progress stays visible until the presenter answers with removeRegion,
                    // showError or onError.
                    showProgress();
                    presenter.deleteRegion(region);
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.maps_dialog_cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

}
