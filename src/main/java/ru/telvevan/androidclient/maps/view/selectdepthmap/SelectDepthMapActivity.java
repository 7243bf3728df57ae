/*
 * Screen for choosing a depth map, returned to the caller as an activity result. It loads all maps
 * on every resume and when search collapses, runs a repository name search for non-empty queries,
 * and shows the lists through the adapter after a short delay. Picking a map returns it under
 * EXTRA_SELECTED_DEPTH_MAP, while the unselect menu item returns EXTRA_UNSELECT_MAP set to true
 * instead, both with RESULT_OK.
 */
package ru.telvevan.androidclient.maps.view.selectdepthmap;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import java.util.List;

import ru.telvevan.androidclient.maps.base.SearchListActivity;
import ru.telvevan.androidclient.maps.adapter.DepthMapAdapter;
import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;
import ru.telvevan.androidclient.maps.util.Logger;
import ru.telvevan.androidclient.maps.util.MapConfig;
import ru.telvevan.praktik.R;

public class SelectDepthMapActivity extends SearchListActivity implements DepthMapAdapter.DepthMapListener, DepthMapsView {

    public static int DEFAULT_LIMIT = 100;

    /**
     * Key of the chosen DepthMap in the result intent.
     */
    public static String EXTRA_SELECTED_DEPTH_MAP = "selected_depth_map";

    /**
     * Key of the boolean extra, set to true, returned when the unselect item is chosen.
     */
    public static String EXTRA_UNSELECT_MAP = "UNSELECT_MAP";

    /**
     * Request code under which callers start this screen for its result.
     */
    public static final int REQUEST_CODE = 101;

    private DepthMapAdapter adapter;
    /**
     * Delays adapter updates in showDepthMaps; its pending posts are cleared in onDestroy.
     */
    private Handler handler = new Handler();
    private DepthMapPresenter presenter;

    @Override
    protected int getMenuResId() {
        return R.menu.menu_search;
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        presenter = new DepthMapPresenter(MapConfig.createRepository(), this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSearchCollapsed() {
        reloadDepthMaps();
    }

    @Override
    protected void onSearchQuery(String query) {
        applySearch(query);
    }

    @Override
    protected void onRecyclerViewReady(RecyclerView recyclerView) {
        recyclerView.setAdapter(this.adapter = new DepthMapAdapter(null, this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter is disposed first so no later result arrives, then pending delayed updates
        // are dropped so none runs against the adapter nulled below.
        presenter.dispose();
        handler.removeCallbacksAndMessages(null);
        adapter = null;
        handler = null;
        presenter = null;
    }

    @Override
    public void onDepthMapClick(DepthMap depthMap) {
        returnSelected(depthMap);
    }

    @Override
    public void showDepthMaps(List<DepthMap> depthMaps) {
        showEmptyView();
        // The update runs 100 ms later on the main thread through the handler rather than
        // immediately.
        handler.postDelayed(() -> adapter.updateItems(depthMaps), 100);
    }

    @Override
    public void onError(String message) {
        Logger.logDebugWithContext(this, message);
        hideProgress();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean option = super.onCreateOptionsMenu(menu);
        // Makes the unselect item visible so the user can leave with no map chosen.
        menu.findItem(R.id.unselectMap).setVisible(true);
        return option;
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadDepthMaps();
    }

    private void reloadDepthMaps() {
        presenter.loadDepthMaps();
    }

    private void applySearch(String query) {
        if(TextUtils.isEmpty(query)) {
            reloadDepthMaps();
        } else {
            presenter.searchDepthMaps(query);
        }
    }

    private void returnSelected(DepthMap depthMap) {
        final Intent intent = new Intent();
        intent.putExtra(EXTRA_SELECTED_DEPTH_MAP, depthMap);
        // Callers started with REQUEST_CODE read the map from the result intent; a back press
        // leaves the default cancelled result.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.unselectMap:
                // Returns RESULT_OK with no map, only the unselect flag.
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_UNSELECT_MAP, true));
                finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
