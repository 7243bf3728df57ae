/*
 * Shows saved depth maps as rows with a title and share, delete and edit buttons, and each button
 * forwards the row's map to an optional HistoryActionListener. The adapter keeps the caller's list
 * reference. removeItem deletes from that same list and animates one row. updateItem redraws the
 * row it finds by equals, and setItems swaps the list and redraws everything.
 */
package ru.telvevan.androidclient.maps.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;
import ru.telvevan.praktik.R;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryHolder> {

    protected List<DepthMap> items;

    protected HistoryActionListener listener;

    public HistoryAdapter(List<DepthMap> items, HistoryActionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * The index is taken before removal so notifyItemRemoved receives the row's old position. A map not in the
     * list is ignored. Matching uses DepthMap.equals.
     */
    public void removeItem(DepthMap map) {
        if (items.contains(map)) {
            int index = items.indexOf(map);
            items.remove(map);
            notifyItemRemoved(index);
        }
    }

    /**
     * The row is found with indexOf, so the given map must equal one already in the list, and only
     * that row rebinds.
     */
    public void updateItem(DepthMap updatedMap) {
        notifyItemChanged(items.indexOf(updatedMap));
    }

    @Override
    public HistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.list_item_history, parent, false);
        return new HistoryHolder(v);
    }

    @Override
    public void onBindViewHolder(HistoryHolder holder, int position) {
        // Final so that each click listener captures the map bound now; rebinding a recycled
        // holder replaces all four listeners.
        final DepthMap depthMap = items.get(position);
        holder.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked on each click, so a null listener leaves the row and its buttons inert.
                if (listener != null) {
                    listener.onItemClick(depthMap);
                }
            }
        });
        holder.titleView.setText(depthMap.getName());
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onShare(depthMap);
                }
            }
        });
        // Deletion is only reported here; the row stays in the list until removeItem is called.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDelete(depthMap);
                }
            }
        });
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEdit(depthMap);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return items != null ? items.size() : 0;
    }

    /**
     * No diffing is done, so every visible row rebinds.
     */
    public void setItems(List<DepthMap> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Static and holds only the view lookups; all behaviour is attached in onBindViewHolder.
     */
    public static class HistoryHolder extends RecyclerView.ViewHolder {

        public View content;

        public TextView titleView;

        public ImageView shareButton;

        public ImageView deleteButton;

        public ImageView editButton;

        public HistoryHolder(View itemView) {
            super(itemView);
            content = itemView.findViewById(R.id.content);
            titleView = (TextView) itemView.findViewById(R.id.title);
            shareButton = (ImageView) itemView.findViewById(R.id.action_share);
            deleteButton = (ImageView) itemView.findViewById(R.id.action_delete);
            editButton = (ImageView) itemView.findViewById(R.id.action_edit);
        }
    }

    /**
     * Each method receives the map bound to the tapped row, whether the row itself or its share,
     * delete or edit button was tapped.
     */
    public interface HistoryActionListener {
        void onItemClick(DepthMap depthMap);

        void onShare(DepthMap depthMap);

        void onDelete(DepthMap depthMap);

        void onEdit(DepthMap depthMap);
    }
}
