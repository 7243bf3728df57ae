/*
 * Receives a chosen region's display title and its subregions, shown as the next list level.
 */
package ru.telvevan.androidclient.maps.view.regions.add;

import java.util.ArrayList;

import ru.telvevan.androidclient.maps.repository.dto.Region;

public interface RegionsChosenListener {
    void onRegionsChosen(String regionTitle, ArrayList<Region> regions);
}
