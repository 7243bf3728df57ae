/*
 * Shows a fixed grid of place icons, highlights the selected one, and reports the matching pin
 * icon. Each entry in ICON_PAIRS pairs the drawable shown in the grid (first) with the pin
 * drawable returned as the selection (second). A tap goes from IconHolder through the private
 * click listener to selectIndex, which records the index and rebinds the old and new rows. If an
 * IconSelectListener was given, it is then told the selected pin resource. selectIconRes sets the
 * selection from a pin resource without calling that listener.
 */
package ru.telvevan.androidclient.maps.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.List;

import ru.telvevan.praktik.R;

public class IconPickerAdapter extends RecyclerView.Adapter<IconPickerAdapter.IconHolder> {

    /**
     * Order matters: grid positions are list indices, and getSelectedIconRes falls back to index
     * 7.
     */
    private static final List<Pair<Integer, Integer>> ICON_PAIRS = Arrays.asList(
            new Pair<>(R.drawable.ic_location_blue, R.drawable.ic_main_pin_r),
            new Pair<>(R.drawable.ic_big_fish, R.drawable.ic_big_fish_p),
            new Pair<>(R.drawable.ic_buoy, R.drawable.ic_buoy_p),
            new Pair<>(R.drawable.ic_car, R.drawable.ic_car_p),
            new Pair<>(R.drawable.ic_danger, R.drawable.ic_danger_p),
            new Pair<>(R.drawable.ic_entrance_to_forest, R.drawable.ic_entrance_to_forest_p),
            new Pair<>(R.drawable.ic_exit_ashore, R.drawable.ic_exit_ashore_p),
            new Pair<>(R.drawable.ic_fishing_spot, R.drawable.ic_fishing_spot_p),
            new Pair<>(R.drawable.ic_flooded_watercourse, R.drawable.ic_flooded_watercourse_p),
            new Pair<>(R.drawable.ic_hill, R.drawable.ic_hill_p),
            new Pair<>(R.drawable.ic_hook, R.drawable.ic_hook_p),
            new Pair<>(R.drawable.ic_mushrooms, R.drawable.ic_mushrooms_p),
            new Pair<>(R.drawable.ic_parking_place, R.drawable.ic_parking_place_p),
            new Pair<>(R.drawable.ic_pit, R.drawable.ic_pit_p),
            new Pair<>(R.drawable.ic_pitfalls, R.drawable.ic_pitfalls_p),
            new Pair<>(R.drawable.ic_pitfalls_2, R.drawable.ic_pitfalls_2_p),
            new Pair<>(R.drawable.ic_school_of_fish, R.drawable.ic_school_of_fish_p),
            new Pair<>(R.drawable.ic_top_browning, R.drawable.ic_top_browning_p),
            new Pair<>(R.drawable.ic_underwater_plants, R.drawable.ic_underwater_plants_p)
    );

    /**
     * -1 means nothing is selected yet; any other value is an index into ICON_PAIRS.
     */
    private int selectedIndex = -1;
    private IconClickListener clickListener;

    /**
     * @param listener Слушатель выбора иконки. Если передать null, обработчик устанавливается
     *                 во внутренний вспомогательный, которой только обновляет помеченный объект.
     */
    public IconPickerAdapter(IconSelectListener listener) {
        if (listener == null){
            // Without a listener, a tap only moves the highlight.
            clickListener = (index) -> selectIndex(index);
        } else {
            clickListener = (index) -> {
                // The selection is updated before the listener reads it, so the listener gets the
                // pin for the icon just tapped.
                selectIndex(index);
                listener.onIconSelected(getSelectedIconRes());
            };
        }
    }

    private void selectIndex(int index) {
        int prevSelected = selectedIndex;
        selectedIndex = index;
        // The new row and the previous row are both rebound so the highlight moves; when nothing
        // was selected before, only the new row changes.
        notifyItemChanged(index);
        if (prevSelected != -1) {
            notifyItemChanged(prevSelected);
        }
    }

    public int getSelectedIconRes() {
        // With no selection, index 7 gives the fishing spot pair, so the result is
        // R.drawable.ic_fishing_spot_p.
        Pair<Integer, Integer> iconPair = selectedIndex == -1 ?
                ICON_PAIRS.get(7) :
                ICON_PAIRS.get(selectedIndex);
        return iconPair.second;
    }

    public int getSelectedIndex(){
        return selectedIndex;
    }

    @Override
    public IconHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.list_item_icon, parent, false);
        return new IconHolder(v, clickListener);
    }

    @Override
    public void onBindViewHolder(IconHolder holder, int position) {
        Pair<Integer, Integer> iconPair = ICON_PAIRS.get(position);
        // The grid shows the first drawable of the pair; only the selected position gets the
        // highlight colour and all others are white.
        holder.iconView.setImageResource(iconPair.first);
        holder.frame.setBackgroundColor(
                ContextCompat.getColor(holder.frame.getContext(),
                        position == selectedIndex ? R.color.color_background_selected_place_icon
                                : android.R.color.white));
    }

    @Override
    public int getItemCount() {
        return ICON_PAIRS.size();
    }

    public void selectIconRes(final int iconRes) {
        // look up the pair whose pin icon matches the given resource
        int index = -1;
        for (int i = 0; i < ICON_PAIRS.size(); i++) {
            if (ICON_PAIRS.get(i).second == iconRes) {
                index = i;
                break;
            }
        }
        // A resource that matches no pair leaves the current selection unchanged, and the select
        // listener is never called from here.
        if (index > -1) {
            selectIndex(index);
        }
    }

    static class IconHolder extends RecyclerView.ViewHolder {

        FrameLayout frame;
        ImageView iconView;

        IconHolder(View itemView, IconClickListener clickListener) {
            super(itemView);
            frame = (FrameLayout) itemView.findViewById(R.id.frame);
            iconView = (ImageView) itemView.findViewById(R.id.image_icon);
            frame.setOnClickListener((v) -> {
                // Reports the holder's current adapter position, which equals the ICON_PAIRS index
                // because the list never changes.
                clickListener.onIconClick(getAdapterPosition());
            });

        }
    }

    private interface IconClickListener {
        void onIconClick(int index);
    }

    public interface IconSelectListener {
        void onIconSelected(int iconRes);
    }
}
