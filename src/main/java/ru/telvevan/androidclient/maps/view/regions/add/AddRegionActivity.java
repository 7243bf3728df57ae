/*
 * Hosts the region-adding screen and switches one content container between a region list and a
 * map, picked from a bottom navigation bar. The list fragment is built from the title and regions
 * fields. When a list reports a region with subregions, the activity stores them and shows a new
 * list on the back stack, so Back returns to the parent list. Picking the map clears the back
 * stack and the stored regions and shows the map with no back stack entry. On first launch the
 * list item is selected, which shows the top-level list.
 */
package ru.telvevan.androidclient.maps.view.regions.add;

import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.util.ArrayList;

import ru.telvevan.androidclient.maps.repository.dto.Region;
import ru.telvevan.praktik.R;

public class AddRegionActivity extends AppCompatActivity implements RegionsChosenListener {
    private BottomNavigationView bottomNavigationView;

    /**
     * Title and subregions of the level being shown; both are null for the top-level list, which
     * then loads its own regions.
     */
    private String regionTitle;
    private ArrayList<Region> regions;

    /**
     * цикл очищения backStack
     */
    private void popBackStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) { // Возвращает количество записей в стеке возврата фрагментно-транзакции
            fragmentManager.popBackStack();
        }
    }

    // показан ли список
    private boolean isListShown() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.add_region_content);
        return fragment != null && fragment instanceof AddRegionFragment;
    }

    private boolean isMapShown() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.add_region_content);
        return fragment != null && fragment instanceof RegionMapFragment; // это карта
    }

    private boolean isBackStackEmpty() {
        return getSupportFragmentManager().getBackStackEntryCount() == 0;
    }

    // загрузить фрагмент со списком
    private void showListFragment() {
        // Passing the activity as listener lets the new list report deeper choices back here.
        AddRegionFragment fragment = AddRegionFragment.newInstance(this);
        Bundle bundle = new Bundle();
        // These keys must match the ones AddRegionFragment reads in readArguments.
        bundle.putString("region_title", regionTitle);
        bundle.putParcelableArrayList("regions", regions);
        fragment.setArguments(bundle);

        // Only nested lists go on the back stack; the top level, with null regions, replaces the
        // container with no entry, so Back from it leaves the activity.
        replaceFragment(fragment, regions != null);
    }

    /**
     * Заменяет фрагмент текущего контейнера регионов. Добавляет фрагмент в backStack, если addToBackStack==true
     */
    private void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.add_region_content, fragment);
        if (addToBackStack) {
            // The entry gets an empty name; entries here are only popped, never looked up by name.
            transaction.addToBackStack("");
        }
        transaction.commit();
    }

    @Override
    public void onRegionsChosen(String title, ArrayList<Region> list) {
        // Stored first, because showListFragment builds the new fragment from these fields.
        this.regionTitle = title;
        this.regions = list;
        showListFragment();
    }

    protected void setupBottomNavigation() {
        bottomNavigationView = findViewById(R.id.add_region_bottom_navigation_view); // по нему запускается Map или List Fragment
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_item_add_region_list:
                        // Reselecting the list while a list is shown does nothing; otherwise a
                        // list for the stored level is shown.
                        if (!isListShown()) {
                            showListFragment();
                        }
                        break;
                    case R.id.menu_item_add_region_map:
                        // clear data for this map fragment
                        if (!isMapShown()) {
                            // Regions are cleared so that switching back to the list starts again
                            // at the top level.
                            popBackStack();
                            AddRegionActivity.this.regions = null;
                            replaceFragment(new RegionMapFragment(), false);
                        }
                        break;
                }
                // Returning true marks the item as selected in the bar.
                return true;
            }
        });

        // Selecting the item runs the listener above, which shows the top-level list; this is
        // skipped when a back stack already exists, as when the system recreates the activity with
        // its fragments.
        if (isBackStackEmpty()) {
            bottomNavigationView.setSelectedItemId(R.id.menu_item_add_region_list);
        }
    }

    protected void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
    }

    protected void initViews() {
        setupToolbar();
        setupBottomNavigation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_region);
        initViews();
    }
}
