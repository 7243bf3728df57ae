/*
 * Mapbox map view that draws a scale bar as a TextView added to its FrameLayout parent, sized in
 * pixels to match a rounded ground distance. It intercepts getMapAsync so its own onMapReady
 * stores the map, forwards it to the caller, then registers for camera move and idle events. Each
 * event shows the bar within a zoom range, recomputes its length in metres or kilometres and
 * resizes the label.
 */
package ru.telvevan.androidclient.maps.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.VisibleRegion;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import ru.telvevan.androidclient.AndroidClientApplication;
import ru.telvevan.praktik.R;

public class ScaleBarMapView extends MapView implements com.mapbox.mapboxsdk.maps.MapboxMap.OnCameraMoveListener, OnMapReadyCallback, com.mapbox.mapboxsdk.maps.MapboxMap.OnCameraIdleListener {

    private TextView label;
    private com.mapbox.mapboxsdk.maps.MapboxMap map;
    private OnMapReadyCallback mapListener;
    /**
     * Fraction of the visible width the bar aims to cover before rounding.
     */
    private float barWidthRatio = 0.25f;
    private DistanceUnit unit = DistanceUnit.M;

    /**
     * Each label string is read from the application singleton when the enum is first used, so
     * that instance must exist by then.
     */
    enum DistanceUnit {
        KM(R.string.maps_kilometer, 1000.0f),
        M(R.string.maps_meter, 1.0f);

        String label;
        float metersPerUnit;

        DistanceUnit(int labelRes, float metersPerUnit) {
            this.label = AndroidClientApplication.getInstance().getApplicationContext().getString(labelRes);
            this.metersPerUnit = metersPerUnit;
        }
    }

    public ScaleBarMapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Creates the label at most once, and only when the parent is a FrameLayout; otherwise label
     * stays null and every later update is skipped.
     */
    private void addLabel() {
        if (this.label == null) {
            ViewParent parent = getParent();
            if (parent instanceof FrameLayout) {
                this.label = (TextView) FrameLayout.inflate(getContext(), R.layout.scale_bar, null);
                ((FrameLayout) parent).addView(this.label);
            }
        }
    }

    private void updateLabelVisibility() {
        if (this.label != null) {
            double zoom = this.map.getCameraPosition().zoom;
            // Outside zoom 3.37 to 23 the bar is hidden and no scale is computed.
            if (zoom >= 3.37d && zoom <= 23.0d) {
                this.label.setVisibility(View.VISIBLE);
                updateScale();
            } else {
                this.label.setVisibility(View.GONE);
            }
        }
    }

    private void updateScale() {
        VisibleRegion visibleRegion = this.map.getProjection().getVisibleRegion();
        // Distance across the top edge of the visible region in the current unit. For example 3000
        // m in metres gives targetLength 750, magnitude 10^floor(2.875) = 100, step round(7.5) = 8
        // which becomes 10, so barLength is 1000, and a 1080-pixel view gets a 360-pixel bar.
        float visibleWidth = ((float) visibleRegion.farLeft.distanceTo(visibleRegion.farRight)) / this.unit.metersPerUnit;
        float targetLength = visibleWidth * this.barWidthRatio;
        float magnitude = (float) Math.pow(10.0d, Math.floor(Math.log10(targetLength)));
        // Round the bar length to a "nice" step of 1, 2, 5 or 10 times the magnitude
        float step = (int) (targetLength / magnitude + 0.5d);
        if (step > 5.0f) {
            step = 10.0f;
        } else if (step > 2.0f) {
            step = 5.0f;
        } else if (step > 1.0f) {
            step = 2.0f;
        }
        float barLength = step * magnitude;
        // The text uses the unit in effect now and updateUnit may switch it afterwards, so in the
        // example the bar reads 1000.0 in metres and the next update recomputes in kilometres.
        this.label.setText(barLength + " " + this.unit.label);
        updateUnit(barLength);
        // Pixel width is the view width times barLength over visibleWidth.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(Math.round(getWidth() * barLength / visibleWidth), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        layoutParams.bottomMargin = getContext().getResources().getDimensionPixelSize(R.dimen.small_padding);
        layoutParams.leftMargin = getContext().getResources().getDimensionPixelSize(R.dimen.small_padding);
        layoutParams.rightMargin = getContext().getResources().getDimensionPixelSize(R.dimen.small_padding);
        this.label.setLayoutParams(layoutParams);
    }

    /**
     * Switches to metres once a kilometre bar drops below 1 km, and to kilometres once a metre bar
     * reaches 1000 m.
     */
    private void updateUnit(float length) {
        if (this.unit.equals(DistanceUnit.KM) && DistanceUnit.M.metersPerUnit > length) {
            this.unit = DistanceUnit.M;
        } else if (this.unit.equals(DistanceUnit.M) && DistanceUnit.KM.metersPerUnit <= length) {
            this.unit = DistanceUnit.KM;
        }
    }

    @Override
    public void onCameraMove() {
        updateLabelVisibility();
    }

    /**
     * Creates the label if needed before updating it, whereas onCameraMove only updates it.
     */
    @Override
    public void onCameraIdle() {
        addLabel();
        updateLabelVisibility();
    }

    @Override
    public void onMapReady(com.mapbox.mapboxsdk.maps.MapboxMap mapboxMap) {
        // The map must be stored before onCameraIdle runs, since updateLabelVisibility reads its
        // camera and projection.
        this.map = mapboxMap;
        OnMapReadyCallback listener = this.mapListener;
        if (listener != null) {
            listener.onMapReady(mapboxMap);
        }
        mapboxMap.addOnCameraMoveListener(this);
        mapboxMap.addOnCameraIdleListener(this);
        // Draws the bar once right away instead of waiting for the first camera event.
        onCameraIdle();
    }

    /**
     * Keeps the caller's callback and passes this view to the superclass instead, so onMapReady runs here
     * before the caller is notified.
     */
    @Override
    public void getMapAsync(OnMapReadyCallback callback) {
        this.mapListener = callback;
        super.getMapAsync(this);
    }
}
