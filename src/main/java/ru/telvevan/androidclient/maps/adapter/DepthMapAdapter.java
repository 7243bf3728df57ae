/*
 * Shows a list of depth maps as rows with only the map's name, and reports a row tap to an
 * optional DepthMapListener. The list reference is kept as given and is not copied. updateItems
 * swaps it and redraws every row, and a null list shows as empty.
 */
package ru.telvevan.androidclient.maps.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;
import ru.telvevan.praktik.R;

public class DepthMapAdapter extends RecyclerView.Adapter<DepthMapAdapter.DepthMapHolder> {

    protected List<DepthMap> items;

    protected DepthMapListener listener;

    public DepthMapAdapter(List<DepthMap> items, DepthMapListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public DepthMapHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.list_item_depth_map, parent, false);
        return new DepthMapHolder(v);
    }

    @Override
    public void onBindViewHolder(DepthMapHolder holder, int position) {
        DepthMap depthMap = items.get(position);
        holder.titleView.setText(depthMap.getName());
    }

    /**
     * Replaces the reference without diffing, so notifyDataSetChanged rebinds every visible row.
     */
    public void updateItems(List<DepthMap> items){
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Inner rather than static, so the click handler can read the adapter's current items and
     * listener.
     */
    public class DepthMapHolder extends RecyclerView.ViewHolder {

        public View content;

        public TextView titleView;

        public DepthMapHolder(View itemView) {
            super(itemView);
            content = itemView.findViewById(R.id.content);
            titleView = (TextView) itemView.findViewById(R.id.title);
            // The item is looked up with getAdapterPosition() when clicked, not captured at bind time.
            content.setOnClickListener(view -> {
                // The listener is checked at click time, so with a null listener taps do nothing.
                if (listener != null) {
                    listener.onDepthMapClick(items.get(getAdapterPosition()));
                }
            });
        }
    }

    public interface DepthMapListener {
        void onDepthMapClick(DepthMap map);
    }
}
