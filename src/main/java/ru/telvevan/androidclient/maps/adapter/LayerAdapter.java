/*
 * Feeds a RecyclerView with one row per depth map layer, showing its name, a thumbnail and a
 * day-month-year date, and passing delete and edit taps to a LayerListener. The caller owns the
 * layer list. removeLayer and updateLayer change it in place, setLayers replaces it, and each one
 * tells the view what changed so only the affected rows rebind. Thumbnails arrive separately
 * through setLayerBitmap and are kept in a cache that onBindViewHolder reads on every bind.
 */
package ru.telvevan.androidclient.maps.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;
import ru.telvevan.praktik.R;

public class LayerAdapter extends RecyclerView.Adapter<LayerAdapter.LayerViewHolder> {

    private LayerListener listener;
    private List<DepthMap> layers;
    /**
     * Keyed by session id rather than by position, so a thumbnail stays with its layer when rows
     * move or the list is replaced; nothing in this class removes entries.
     */
    private Map<String, Bitmap> bitmapCache;

    public LayerAdapter(List<DepthMap> layers, LayerListener listener) {
        this.layers = layers;
        this.listener = listener;
        bitmapCache = new HashMap<>();
    }

    public void removeLayer(DepthMap depthMap) {
        if (layers.contains(depthMap)) {
            // The index is read before removal because notifyItemRemoved needs the position the
            // row had; an absent layer changes nothing.
            int index = layers.indexOf(depthMap);
            layers.remove(depthMap);
            this.notifyItemRemoved(index);
        }
    }

    /**
     * The layer must already be in the list, matched by equals; that entry is replaced by the
     * passed object so later binds read its new fields.
     */
    public void updateLayer(DepthMap depthMap) {
        int position = this.layers.indexOf(depthMap);
        this.layers.set(position, depthMap);
        this.notifyItemChanged(position);
    }

    @Override
    public void onBindViewHolder(LayerViewHolder layerViewHolder, int position) {
        final DepthMap layer = layers.get(position);
        // Cleared first, so a reused row shows no thumbnail until its own layer has one.
        layerViewHolder.thumbnailView.setImageDrawable(null);
        if (bitmapCache.get(layer.getSessionId()) != null) {
            layerViewHolder.thumbnailView.setImageBitmap(bitmapCache.get(layer.getSessionId()));
        }
        layerViewHolder.titleView.setText(layer.getName());
        try {
            // The stored text is parsed with the full timestamp pattern, then the same formatter
            // is switched to dd-MM-yyyy, so only day, month and year are shown. Text that does not
            // fit hides the subtitle, so a reused row does not keep showing another layer's date.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            Date date = format.parse(layer.getDate());
            format.applyPattern("dd-MM-yyyy");
            String dateText = format.format(date);
            layerViewHolder.subtitleView.setText(dateText);
            layerViewHolder.subtitleView.setVisibility(View.VISIBLE);
        } catch (ParseException e) {
            e.printStackTrace();
            layerViewHolder.subtitleView.setVisibility(View.GONE);
        }


        // These listeners capture the layer bound now; every bind sets them again, so a recycled
        // row reports its current layer.
        layerViewHolder.deleteButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onLayerDelete(layer);
            }
        });

        layerViewHolder.editButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onLayerEdit(layer);
            }
        });
    }

    @Override
    public LayerViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        final Context context = viewGroup.getContext();
        View placeInfo = LayoutInflater.from(context)
                .inflate(R.layout.list_item_map_layer, viewGroup, false);
        return new LayerViewHolder(placeInfo);
    }

    public void setLayers(List<DepthMap> layers) {
        this.layers = layers;
        this.notifyDataSetChanged();
    }

    /**
     * Stores the thumbnail and rebinds just that layer's row, which then picks it up from the
     * cache.
     */
    public void setLayerBitmap(DepthMap layer, Bitmap bitmap) {
        bitmapCache.put(layer.getSessionId(), bitmap);
        this.notifyItemChanged(layers.indexOf(layer));
    }

    public static class LayerViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;

        public TextView subtitleView;

        public ImageView thumbnailView;

        public ImageView deleteButton;

        public ImageView editButton;


        public LayerViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitle);
            thumbnailView = (ImageView) itemView.findViewById(R.id.describe_image);
            deleteButton = (ImageView) itemView.findViewById(R.id.action_delete);
            editButton = (ImageView) itemView.findViewById(R.id.action_edit);
        }
    }


    @Override
    public int getItemCount() {
        if (layers != null) {
            return layers.size();
        }
        return 0;
    }

    public interface LayerListener {

        void onLayerDelete(DepthMap layer);

        void onLayerEdit(DepthMap layer);
    }
}
