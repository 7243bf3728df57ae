/*
 * Base adapter for rows with a title and one action icon, where subclasses decide each item's
 * title and icon through getTitle and getIconRes. The items are an untyped list, so subclasses
 * cast each element. A tap on the row reports onItemSelected, and a tap on the action icon reports
 * onDeleteClick, both with the item bound at that position.
 */
package ru.telvevan.androidclient.maps.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.telvevan.praktik.R;

public abstract class RemoveOptionAdapter
        extends RecyclerView.Adapter<RemoveOptionAdapter.RemoveOptionHolder> {

    /**
     * Kept as given; a null list shows no rows.
     */
    protected List items;

    protected RemoveOptionListener listener;

    public RemoveOptionAdapter(List items, RemoveOptionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public RemoveOptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.list_item_remove_option, parent, false);
        return new RemoveOptionHolder(v);
    }

    @Override
    public void onBindViewHolder(RemoveOptionHolder holder, int position) {
        // Captured as final so both click handlers report the item for this binding; a recycled
        // holder gets new handlers on its next bind.
        final Object item = items.get(position);
        holder.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemSelected(item);
                }
            }
        });
        holder.titleView.setText(getTitle(item));
        // The icon comes from the subclass for each item, so the same layout can show different
        // actions, as DownloadOptionAdapter does.
        holder.actionButton.setImageResource(getIconRes(item));
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is null-checked on each click, so a null listener leaves the button
                // inert.
                if (listener != null) {
                    listener.onDeleteClick(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public abstract int getIconRes(Object object);

    public abstract String getTitle(Object object);

    public static class RemoveOptionHolder extends RecyclerView.ViewHolder {

        public View content;

        public TextView titleView;

        public ImageView actionButton;

        public RemoveOptionHolder(View itemView) {
            super(itemView);
            content = itemView.findViewById(R.id.content);
            titleView = (TextView) itemView.findViewById(R.id.title);
            actionButton = (ImageView) itemView.findViewById(R.id.action_delete);
        }
    }

    public interface RemoveOptionListener {
        void onItemSelected(Object object);

        void onDeleteClick(Object object);
    }
}
