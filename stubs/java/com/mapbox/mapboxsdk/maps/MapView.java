// Stand-in for the Mapbox Maps SDK, written for this project's Robolectric host; not the real SDK.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A plain view that holds one {@link MapboxMap}; it draws no tiles. A tap (down and up at the same
 * spot) goes to the map as a click, one held for the long-press timeout as a long click.
 */
public class MapView extends FrameLayout {

    private final MapboxMap mapboxMap;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean destroyed;
    private float downX;
    private float downY;
    private long downTime;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapboxMap = new MapboxMap(this);
    }

    /**
     * Hands the map to the callback from the main looper once the view is attached to a window (the
     * real map is ready only once its surface exists, after the first layout), as long as the view
     * is not destroyed by then.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        post(() -> postUnlessDestroyed(() -> callback.onMapReady(mapboxMap)));
    }

    /**
     * Runs the task on the main looper unless the view has been destroyed by then.
     */
    void postUnlessDestroyed(final Runnable task) {
        mainHandler.post(() -> {
            if (!destroyed) {
                task.run();
            }
        });
    }

    /**
     * No style is loaded: there are no tiles to draw.
     */
    public void setStyleUrl(String url) {
    }

    /**
     * Empty, like every lifecycle call but onDestroy. The SDK's view drives its renderer through
     * these calls and saves the camera in onSaveInstanceState, which this one does not.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Drags and pinches move no camera here, and a long press fires on release rather than
        // while the finger is held.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            downTime = event.getEventTime();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.hypot(event.getX() - downX, event.getY() - downY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            PointF point = new PointF(event.getX(), event.getY());
            if (event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout()) {
                mapboxMap.onLongTap(point);
            } else {
                mapboxMap.onTap(point);
            }
        }
        return true;
    }
}
