/*
 * Lists places in a RecyclerView by name and turns taps on a row, or on its share, delete and edit
 * icons, into PlaceListener calls. Each view holder attaches its click handlers once, when it is
 * built. At tap time the handler looks up the place from the holder's current adapter position, so
 * it still finds the right place after removePlace shifts rows. The place list belongs to the
 * caller: removePlace edits it in place and setPlaces swaps it, and each is followed by the
 * matching change notification.
 */
package ru.telvevan.androidclient.maps.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.telvevan.androidclient.maps.repository.place.MyPlace;
import ru.telvevan.praktik.R;

public class PlaceAdapter extends RecyclerView.Adapter<PlaceAdapter.PlaceViewHolder> {

    protected PlaceListener listener;
    protected List<MyPlace> places;

    public PlaceAdapter(List<MyPlace> myPlaces, PlaceListener listener) {
        this.places = myPlaces;
        this.listener = listener;
    }

    /**
     * The position is taken before removal so notifyItemRemoved gets the old index; a place not in
     * the list gives -1 and nothing happens.
     */
    public void removePlace(MyPlace place) {
        int index = places.indexOf(place);
        if (index >= 0) {
            places.remove(place);
            notifyItemRemoved(index);
        }
    }

    @Override
    public void onBindViewHolder(final PlaceViewHolder holder, int position) {
        // Binding sets only the title, because the click handlers were attached when the holder
        // was built.
        MyPlace place = places.get(position);
        holder.titleView.setText(place.getName());

    }

    @Override
    public PlaceViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        final Context context = parent.getContext();
        View placeInfo = LayoutInflater.from(context)
                .inflate(R.layout.list_item_my_place, parent, false);
        return new PlaceViewHolder(placeInfo);
    }

    public void setPlaces(List<MyPlace> places) {
        this.places = places;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list, from the constructor or setPlaces, shows no rows.
        return places != null ? places.size() : 0;
    }

    public interface PlaceListener {

        void onPlaceSelected(MyPlace place);

        void onPlaceEdit(MyPlace place);

        void onPlaceDelete(MyPlace place);

        void onPlaceShare(MyPlace place);
    }


    /**
     * An inner class, not static, so its handlers read the adapter's current listener and places
     * fields at tap time rather than values copied when the holder was built.
     */
    public class PlaceViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;

        public ImageView shareButton;

        public ImageView deleteButton;

        public ImageView editButton;

        public View contentView;

        public PlaceViewHolder(final View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.content);
            titleView = (TextView) itemView.findViewById(R.id.title);
            shareButton = (ImageView) itemView.findViewById(R.id.action_share);
            deleteButton = (ImageView) itemView.findViewById(R.id.action_delete);
            editButton = (ImageView) itemView.findViewById(R.id.action_edit);
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener, every tap is ignored.
                    // A tap on a row that is being removed finds no position and is ignored too.
                    if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        // The position is read at tap time instead of being stored at bind time,
                        // so after an earlier row is removed this row still reports its own place.
                        listener.onPlaceSelected(places.get(getAdapterPosition()));
                    }
                }
            });

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        listener.onPlaceShare(places.get(getAdapterPosition()));
                    }
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        listener.onPlaceDelete(places.get(getAdapterPosition()));
                    }
                }
            });

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        listener.onPlaceEdit(places.get(getAdapterPosition()));
                    }
                }
            });
        }
    }
}
