/*
 * Shows saved places in a searchable list, loading them through MyPlacesPresenter and reacting to
 * its MyPlacesView callbacks. onCreate starts loading before the views may exist, so the list is
 * kept in places and handed to the adapter whenever onRecyclerViewReady builds it. Search queries
 * and collapsing search go through the same onPlacesLoaded path. PlaceAdapter item actions start
 * editing, navigation, sharing or a delete confirmation; an edit returning RESULT_OK reloads the
 * full list, and a finished share file is opened with FileOpener. Share appears in the menu only
 * while places holds at least one item.
 */
package ru.telvevan.androidclient.maps.view.myplace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.List;

import ru.telvevan.androidclient.maps.base.SearchListFragment;
import ru.telvevan.androidclient.maps.adapter.PlaceAdapter;
import ru.telvevan.androidclient.maps.repository.place.MyPlace;
import ru.telvevan.androidclient.maps.util.FileOpener;
import ru.telvevan.androidclient.maps.util.Logger;
import ru.telvevan.androidclient.maps.util.MapConfig;
import ru.telvevan.androidclient.maps.view.editmyplace.EditMyPlaceActivity;
import ru.telvevan.androidclient.maps.view.navigation.NavigationActivity;
import ru.telvevan.praktik.R;

public class MyPlacesListFragment extends SearchListFragment implements MyPlacesView, PlaceAdapter.PlaceListener {

    /**
     * Null until onRecyclerViewReady; callbacks that touch it check for null because the presenter
     * may answer first.
     */
    private PlaceAdapter adapter;
    /**
     * Last list from a load or a search; null until the first answer arrives, which onPlacesLoaded
     * uses to spot the first list.
     */
    private List<MyPlace> places;

    private MyPlacesPresenter presenter;

    private FileOpener fileOpener;

    private void refreshMenu() {
        Activity activity = getActivity();
        if (activity != null) activity.invalidateOptionsMenu();
    }

    @Override
    public void onPlaceEdit(MyPlace place) {
        // 100 is the request code that onActivityResult matches.
        startActivityForResult(EditMyPlaceActivity.newIntent(getContext(), place), 100);
    }

    @Override
    public void onFileReady(Uri uri) {
        fileOpener.open(getActivity(), uri);
    }

    @Override
    public void onPlaceSelected(MyPlace place) {
        Intent i = new Intent(getContext(), NavigationActivity.class);
        i.putExtra("my_place", place);
        startActivity(i);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a saved edit reloads; loadPlaces replaces any search results with the full list.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            presenter.loadPlaces();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPresenter();
        // Loading starts here, so results may arrive before or after the views exist.
        presenter.loadPlaces();
        setHasOptionsMenu(true);
    }

    @Override
    public void onPlaceAdded(MyPlace place) {
        // no action
    }

    @Override
    public void onPlacesLoaded(List<MyPlace> places) {
        // Read before places is overwritten.
        boolean firstList = this.places == null;
        this.places = places;
        if (adapter != null) {
            adapter.setPlaces(places);
            // Called after the adapter changes, as initViews does after the views are built.
            showEmptyView();
        }
        // The menu may have been prepared before the first list came, with share hidden. Later
        // lists leave it alone, because preparing it again collapses an open search.
        if (firstList) refreshMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_action_bar_share) {
            // A missing or empty list does nothing, but the click is still consumed.
            if (places != null && places.size() > 0) presenter.sharePlaces(getContext(), places);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getMenuResId() {
        return R.menu.menu_search;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hidden both before the first load and after a search with no matches.
        boolean visible = !(places == null || places.isEmpty());
        menu.findItem(R.id.menu_action_bar_share).setVisible(visible);
    }

    @Override
    protected void onSearchCollapsed() {
        // Collapsing search sends an empty query to findMyPlaces through the normal search path.
        onSearchQuery("");
    }

    @Override
    protected void onSearchQuery(String query) {
        presenter.searchPlaces(query);
    }

    @Override
    public void onPlaceRemoved(MyPlace place) {
        // The adapter is updated in place rather than reloaded; refreshList is called only when it
        // is left empty.
        if (adapter != null) {
            adapter.removePlace(place);
            if (adapter.getItemCount() == 0) {
                refreshList();
            }
        }
        // Prepares the menu again on every removal; onPrepareOptionsMenu decides from places, not
        // from the adapter.
        refreshMenu();
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        showEmptyView();
    }

    @Override
    public void onError(String message) {
        Logger.logDebugWithContext(getContext(), message);
    }

    @Override
    protected void onRecyclerViewReady(RecyclerView view) {
        // places may still be null here if nothing has loaded; onPlacesLoaded later passes the
        // list through setPlaces.
        view.setAdapter(adapter = new PlaceAdapter(places, this));
    }

    @Override
    public void onPlaceDelete(final MyPlace place) {
        // The place's name fills the format string from the resource.
        String message = String.format(getString(R.string.maps_dialog_delete_my_place), place.getName());
        new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
                .setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion runs asynchronously and comes back through onPlaceRemoved; the
                        // dialog closes at once.
                        presenter.deletePlace(place);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.maps_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onPlaceShare(MyPlace place) {
        presenter.sharePlace(getContext(), place);
    }

    protected void initPresenter() {
        // Called from onCreate before loadPlaces, which needs the presenter.
        presenter = new MyPlacesPresenter(MapConfig.createRepository(), this);
        fileOpener = new FileOpener();
    }
}
