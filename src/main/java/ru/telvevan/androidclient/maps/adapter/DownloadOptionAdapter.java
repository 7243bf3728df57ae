/*
 * Lists regions for download and picks each row's icon from whether the region has subregions or
 * is already completed. Rows whose region id is in the completed list are locked against taps.
 * Titles follow the device locale.
 */
package ru.telvevan.androidclient.maps.adapter;

import java.util.ArrayList;
import java.util.List;

import ru.telvevan.androidclient.maps.repository.dto.Region;
import ru.telvevan.androidclient.maps.util.LocaleUtils;
import ru.telvevan.praktik.R;

public class DownloadOptionAdapter extends RemoveOptionAdapter {

    private List<String> completedNames = new ArrayList<>();

    public DownloadOptionAdapter(List<Region> items, RemoveOptionListener listener) {
        super(items, listener);
    }

    @Override
    public int getIconRes(Object item) {
        Region region = (Region) item;
        // Subregions take priority over completion, so a region with subregions shows the "next"
        // icon even when its id is completed.
        if (region.getSubregions() != null) {
            return R.drawable.icon_next_selector;
        } else if (completedNames.contains(region.getId())) {
            return R.drawable.ic_done;
        } else {
            return R.drawable.icon_download_selector;
        }
    }

    @Override
    public String getTitle(Object item) {
        Region region = (Region) item;
        return LocaleUtils.isRussianLocale() ? region.getNameRu() : region.getNameEn();
    }

    @Override
    public void onBindViewHolder(RemoveOptionHolder holder, int position) {
        Region region = (Region) items.get(position);
        // The parent sets click listeners, and setting a listener makes a view clickable again, so
        // the parent must run first for the lock below to hold.
        super.onBindViewHolder(holder, position);
        if (completedNames.contains(region.getId())) {
            holder.content.setClickable(false);
            holder.actionButton.setClickable(false);
        }
    }

    public void setCompletedNames(List<String> completedNames) {
        // Null becomes an empty list so that contains() during binding stays valid.
        this.completedNames = completedNames == null ? new ArrayList<>() : completedNames;
        notifyDataSetChanged();
    }

    public void setItems(List<Region> items) {
        this.items = items;
        notifyDataSetChanged();
    }
}
