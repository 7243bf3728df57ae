/*
 * Base fragment for a searchable list. onCreateView inflates the shared fragment layout,
 * onViewCreated looks up the progress bar, list and empty view, and the options menu, enabled in
 * onCreate, wires a SearchView to the abstract onSearchQuery and onSearchCollapsed hooks.
 * Subclasses give the menu resource and attach their adapter in onRecyclerViewReady. refreshList
 * and showEmptyView need onViewCreated to have run, while showProgress and hideProgress check for
 * null.
 */
package ru.telvevan.androidclient.maps.base;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.DividerItemDecoration;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import ru.telvevan.androidclient.maps.ui.view.RecyclerViewWithEmptyView;
import ru.telvevan.androidclient.maps.util.SearchViewStyler;
import ru.telvevan.praktik.R;

/**
 * Fragment version of the searchable list. It uses its own fragment_ ids and gets its menu through
 * onCreateOptionsMenu.
 */
public abstract class SearchListFragment extends Fragment {

    protected ProgressBar progressBar;
    private RecyclerViewWithEmptyView recyclerView;
    private View emptyView;


    /**
     * Set from the menu's search item in setupSearch and kept, together with queryListener, so
     * onOptionsItemSelected can attach the listener again.
     */
    private SearchView searchView;
    private SearchView.OnQueryTextListener queryListener;


    private void setupSearch(final Menu menu) {


        MenuItem searchItem = menu.findItem(R.id.search);

        SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);

        // searchView is replaced only when the menu has a search item; otherwise the value held
        // from before, or null, stays.
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }

        if (searchView != null) {

            SearchViewStyler.styleSearchView(searchView, getContext());

            // The searchable info comes from the hosting activity's component, since a fragment
            // has no component of its own.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

            // The listener is set on the MenuItem directly. Collapsing calls onSearchCollapsed,
            // and both callbacks return true so the action view may expand and collapse.
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    onSearchCollapsed();
                    return true; // Return true to collapse action view
                }

                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true; // Return true to expand action view
                }
            });

            // Kept in a field so that onOptionsItemSelected can set it on the search view again.
            queryListener = new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Text changes are marked handled and ignored; only a submit reaches
                    // onSearchQuery.
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    //search by entered query
                    onSearchQuery(query);
                    // Returning false lets SearchView also run its default submit action after
                    // onSearchQuery, which, with the searchable info set, sends the query as a
                    // search intent.
                    return false;
                }
            };

            searchView.setOnQueryTextListener(queryListener);

        }
    }

    protected abstract int getMenuResId();

    protected void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    protected abstract void onSearchCollapsed();

    protected abstract void onSearchQuery(String query);


    protected void setupRecyclerView(View view) {

        recyclerView = (RecyclerViewWithEmptyView) view.findViewById(R.id.fragment_list);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());

        dividerItemDecoration.setDrawable(android.support.v4.content.ContextCompat.getDrawable(recyclerView.getContext(), R.drawable.item_divide_vertical));

        recyclerView.addItemDecoration(dividerItemDecoration);

        onRecyclerViewReady(recyclerView);

        // The empty view is looked up after the subclass callback, so it is not yet set while
        // onRecyclerViewReady runs.
        emptyView = view.findViewById(R.id.fragment_empty_view);
    }


    protected void initViews(View view) {
        progressBar = (ProgressBar) view.findViewById(R.id.fragment_progress);

        setupRecyclerView(view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the host never calls onCreateOptionsMenu, so the menu is not inflated and
        // the search view is never set up.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(getMenuResId(), menu);

        // setupSearch looks up the search item, so it must run after the menu is inflated.
        setupSearch(menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    protected abstract void onRecyclerViewReady(RecyclerView recyclerView);

    protected void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void refreshList() {
        // Needs onViewCreated to have run, since recyclerView is set there.
        recyclerView.updateEmptyState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container, Bundle savedInstanceState) {
        // Supplies the view that onViewCreated passes to initViews. The layout must contain
        // fragment_progress, fragment_list and fragment_empty_view.
        return inflater.inflate(R.layout.fragment_search_list, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.search) {
            // Returning true consumes the search item here, so it is not passed on to other
            // handlers.
            return true;
        }
        // For any other item, the kept query listener is set on the search view again before the
        // default handling runs.
        if (searchView != null) searchView.setOnQueryTextListener(queryListener);
        return super.onOptionsItemSelected(item);
    }

    protected void showEmptyView() {
        recyclerView.setEmptyView(emptyView);
    }


}
