/*
 * Shows downloaded offline regions as removable rows, each with a delete icon and the region name
 * in the device language; the listener is passed on to RemoveOptionAdapter. removeItem and
 * setItems change the adapter's items list and notify it so the list redraws.
 */
package ru.telvevan.androidclient.maps.adapter;

import java.util.List;

import ru.telvevan.androidclient.maps.repository.dto.Region;
import ru.telvevan.androidclient.maps.util.LocaleUtils;
import ru.telvevan.praktik.R;

/**
 * Items are expected to be Region objects. The casts in getTitle rely on this.
 */
public class OfflineRegionAdapter extends RemoveOptionAdapter {

    public OfflineRegionAdapter(List items, RemoveOptionListener listener) {
        super(items, listener);
    }

    @Override
    public int getIconRes(Object item) {
        return R.drawable.ic_delete_selector;
    }

    @Override
    public String getTitle(Object item) {
        // The title follows the device locale: the Russian name for a Russian locale, the English
        // name otherwise.
        final Region region = (Region) item;
        final String title;
        if (LocaleUtils.isRussianLocale()) {
            title = region.getNameRu();
        } else {
            title = region.getNameEn();
        }
        return title;
    }

    public void removeItem(Region region) {
        // indexOf and remove both use Region.equals. A region that is not in the list changes
        // nothing, but it can still trigger the empty-list refresh below.
        int position = items.indexOf(region);
        if (position >= 0) {
            items.remove(region);
            this.notifyItemRemoved(position);
        }
        // An emptied list also gets a full refresh after the single-item removal.
        if (getItemCount() == 0) {
            this.notifyDataSetChanged();
        }
    }

    public void setItems(List<Region> regions) {
        // The given list itself becomes the adapter's list, so later changes to it appear after
        // the next notify.
        this.items = regions;
        notifyDataSetChanged();
    }
}
