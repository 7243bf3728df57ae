package ru.telvevan.androidclient.maps.base;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.g_2;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.l0;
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
 * U0.
 */
public abstract class SearchListFragment extends g_2 {

    protected ProgressBar progressBar;
    private RecyclerViewWithEmptyView recyclerView;
    private View emptyView;


    private SearchView searchView;
    private SearchView.m queryListener;


    private void setupSearch(final Menu menu) {


        MenuItem searchItem = menu.findItem(R.id.search);

        SearchManager searchManager = (SearchManager) e0().getSystemService(Context.SEARCH_SERVICE);

        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }

        if (searchView != null) {

            SearchViewStyler.styleSearchView(searchView, e0());

            searchView.setSearchableInfo(searchManager.getSearchableInfo(R().getComponentName()));

            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    onSearchCollapsed();
                    return true; // Return true to collapse action view
                }

                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true; // Return true to expand action view
                }
            });

            // Kept in a field so that f1 can set it on the search view again.
            queryListener = new SearchView.m() {

                @Override
                public boolean b(String newText) {
                    // Same return values as the activity version: text changes are marked handled,
                    // submissions are not.
                    return true;
                }

                @Override
                public boolean a(String query) {
                    //search by entered query
                    onSearchQuery(query);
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

        // fragment_search_list must give R.id.fragment_list as a RecyclerViewWithEmptyView.
        recyclerView = (RecyclerViewWithEmptyView) view.findViewById(R.id.fragment_list);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(e0());

        recyclerView.setLayoutManager(layoutManager);

        l0 dividerItemDecoration =
                new l0(recyclerView.getContext(), layoutManager.j2());

        dividerItemDecoration.l(android.support.v4.content.a.e(recyclerView.getContext(), R.drawable.item_divide_vertical));

        recyclerView.i(dividerItemDecoration);

        // Unlike the activity, the divider is already added when subclasses get the list.
        onRecyclerViewReady(recyclerView);

        emptyView = view.findViewById(R.id.fragment_empty_view);
    }


    protected void initViews(View view) {
        // If the layout lacks fragment_progress, this is null and showProgress and hideProgress do
        // nothing.
        progressBar = (ProgressBar) view.findViewById(R.id.fragment_progress);

        setupRecyclerView(view);
    }

    @Override
    public void o1(View view, Bundle savedInstanceState) {
        super.o1(view, savedInstanceState);

        initViews(view);
    }

    @Override
    public void R0(Bundle savedInstanceState) {
        super.R0(savedInstanceState);
        S1(true);
    }

    @Override
    public void U0(final Menu menu, MenuInflater inflater) {
        inflater.inflate(getMenuResId(), menu);

        setupSearch(menu);

        // The menu is inflated and search is wired before super runs.
        super.U0(menu, inflater);
    }

    protected abstract void onRecyclerViewReady(RecyclerView recyclerView);

    protected void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void refreshList() {
        recyclerView.updateEmptyState();
    }

    @Override
    public View V0(LayoutInflater inflater,
                   ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_list, container, false);
    }

    @Override
    public boolean f1(MenuItem item) {

        // The search item itself is consumed here, so super never sees it.
        if (item.getItemId() == R.id.search) {
            return true;
        }
        // For every other item the query listener is set again before the base handling.
        searchView.setOnQueryTextListener(queryListener);
        return super.f1(item);
    }

    protected void showEmptyView() {
        recyclerView.setEmptyView(emptyView);
    }


}
