/*
 * Base activity for a searchable list screen. onCreate sets the shared layout and calls
 * setupContent; the first onResume looks up the progress container, toolbar, list and empty view;
 * the options menu wires a SearchView to the abstract search hooks. Subclasses supply the menu
 * resource, attach their adapter in onRecyclerViewReady, and react to onSearchQuery and
 * onSearchCollapsed. The view fields are null before the first resume and again after onDestroy,
 * so refreshList and showEmptyView only work in between, while showProgress and hideProgress check
 * for null.
 */
package ru.telvevan.androidclient.maps.base;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DividerItemDecoration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import android.support.v4.view.MenuItemCompat;

import ru.telvevan.androidclient.BaseActivity;
import ru.telvevan.androidclient.maps.ui.view.RecyclerViewWithEmptyView;
import ru.telvevan.androidclient.maps.util.SearchViewStyler;
import ru.telvevan.praktik.R;

public abstract class SearchListActivity extends BaseActivity {

    private View progressContainer;
    private View emptyView;
    private RecyclerViewWithEmptyView recyclerView;

    private void setupSearch(Menu menu) {

        MenuItem searchItem = menu.findItem(R.id.search);

        // If the menu resource has no item with id search, there is no search setup, but the menu
        // is still shown.
        if(searchItem == null)
            return;

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = ((SearchView) searchItem.getActionView());

        SearchViewStyler.styleSearchView(searchView, this);

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        //notify when search collapsed
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the search item expand; returning false would keep it
                // collapsed.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                onSearchCollapsed();
                // Returning true lets the item collapse after onSearchCollapsed has run.
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning true marks each text change as handled, so typing alone does nothing;
                // only a submit reaches the subclass.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                //search by entered query
                onSearchQuery(query);
                // Returning false lets SearchView also run its default submit action after
                // onSearchQuery, which, with the searchable info set above, sends the query out as
                // a search intent.
                return false;
            }
        });
    }

    protected abstract int getMenuResId();

    protected void hideProgress() {
        if (progressContainer != null) {
            progressContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Runs from onCreate right after the layout is set and before initViews, so the list and
     * progress fields are still null during this call.
     */
    protected abstract void setupContent(Bundle savedInstanceState);

    protected abstract void onSearchCollapsed();

    protected abstract void onSearchQuery(String query);


    protected void setupRecyclerView() {
        recyclerView = (RecyclerViewWithEmptyView) findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // The subclass gets the list before the empty view and divider are set up, so it can
        // attach its adapter here.
        onRecyclerViewReady(recyclerView);

        emptyView = findViewById(R.id.empty_view);

        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(this, layoutManager.getOrientation());

        dividerItemDecoration.setDrawable(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.item_divide_vertical));

        recyclerView.addItemDecoration(dividerItemDecoration);

        recyclerView.invalidateItemDecorations();
    }

    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // The layout must contain a view with id toolbar: setSupportActionBar installs it as the
        // action bar, and this line then gives it an up arrow.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
    }


    protected void initViews() {
        progressContainer = findViewById(R.id.progress_container);

        setupToolbar();
        setupRecyclerView();
    }

    protected abstract void onRecyclerViewReady(RecyclerView recyclerView);

    protected void showProgress() {
        if (progressContainer != null) {
            progressContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This layout holds the views with ids progress_container, toolbar, list and empty_view
        // that initViews looks up on the first resume.
        setContentView(R.layout.activity_search_list);

        setupContent(savedInstanceState);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(getMenuResId(), menu);

        setupSearch(menu);

        return true;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        try {
            // recyclerView is still null if the activity is destroyed before its first onResume,
            // and the caught exception covers that case. Otherwise the adapter is detached before
            // the fields are cleared.
            recyclerView.setAdapter(null);
        }catch (NullPointerException nullPointerException){

        }

        progressContainer = null;
        recyclerView = null;
        emptyView = null;
    }

    protected void refreshList() {
        // Valid only between the first onResume and onDestroy, while recyclerView is set.
        recyclerView.updateEmptyState();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Views are looked up here rather than in onCreate, so they exist only from the first
        // resume on.
        // Later resumes keep them, so the divider and the adapter are added only once.
        if (recyclerView != null)
            return;
        initViews();
    }

    protected void showEmptyView() {
        // Hands the empty view looked up in setupRecyclerView to the list. Like refreshList, it
        // needs the first onResume to have run.
        recyclerView.setEmptyView(emptyView);
    }
}
