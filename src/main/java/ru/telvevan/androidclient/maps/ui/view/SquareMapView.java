/*
 * Map view that measures itself as a square using the smaller of the offered width and height.
 */
package ru.telvevan.androidclient.maps.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.mapbox.mapboxsdk.maps.MapView;

public class SquareMapView extends MapView {

    public SquareMapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Keep a 1:1 aspect ratio within the available space
        int maxWidth = (int) ((height * 1.0d) + 0.5d);
        // Offered 800 by 600 gives 600 by 600; offered 400 by 600 keeps the width and sets the
        // height to 400. Both sizes are then passed on as EXACTLY.
        if (width > maxWidth) {
            width = maxWidth;
        } else {
            height = (int) ((width / 1.0d) + 0.5d);
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
