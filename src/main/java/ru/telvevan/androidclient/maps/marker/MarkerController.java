/*
 * Manages user-placed markers on a Mapbox map and the naming dialog that turns a tapped point into
 * a saved place. A map click adds a marker at the point; the next click removes that marker if it
 * is still untitled. placeMarkerAt and a click on an untitled marker open showNameDialog, whose
 * confirm hands a MyPlace to the caller's MarkerCallback. The flags placementPending, alveolusMode
 * and suppressInfoWindow are shared between these entry points, so call order matters: tapCenter
 * sets alveolusMode, and the following click or dialog reads it for the icon and default name.
 */
package ru.telvevan.androidclient.maps.marker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.UUID;

import ru.telvevan.androidclient.maps.ui.dialog.DialogHelper;
import ru.telvevan.androidclient.maps.repository.place.MyPlace;
import ru.telvevan.androidclient.maps.util.DrawableUtils;
import ru.telvevan.androidclient.maps.util.MapHelper;
import ru.telvevan.praktik.R;

/**
 * Keeps at most one marker reference at a time and runs the naming dialog around it. While that
 * dialog is open from placeMarkerAt, map taps are ignored.
 */
public class MarkerController {

    /**
     * Set by placeMarkerAt and cleared by either dialog outcome. onMapClick returns early while it
     * is true.
     */
    private boolean placementPending;

    /**
     * The marker that the next map click, dialog or update acts on; null when none is held. A
     * named marker can stay on the map after this reference has moved on or been cleared.
     */
    private Marker marker;

    /**
     * The event time is 100 ms after the down time, and the meta state is 0.
     */
    private MotionEvent createTouchEvent(final int action, int x, int y) {
        // Each call returns a new event. The int coordinates widen to the float view-pixel x and y
        // that MotionEvent.obtain takes.
        return MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis() + 100,
                action,
                x,
                y,
                0);
    }

    /**
     * Sends DOWN then UP at the same point into the map view, so the map handles it as an ordinary
     * tap. The DOWN must go first for the pair to read as a tap.
     */
    private void dispatchTap(MapView mapView, int x, int y){
        MotionEvent downTapEvent;
        MotionEvent upTapEvent;
        downTapEvent = createTouchEvent(MotionEvent.ACTION_DOWN, x, y);
        upTapEvent = createTouchEvent(MotionEvent.ACTION_UP, x, y);
        // dispatch tap
        mapView.dispatchTouchEvent(downTapEvent);
        mapView.dispatchTouchEvent(upTapEvent);
    }


    /**
     * Fills the default-name format. It only advances when the user keeps the default, so accepted
     * defaults are numbered 1, 2, 3 and a custom name does not use up a number.
     */
    private int placeCounter=1;
    /**
     * Set by tapCenter and cleared by the next map click or empty-marker click. It picks the
     * default name and the icon.
     */
    private boolean alveolusMode = false;

    /**
     * Removes the held marker and drops the reference only when marker.getTitle() is empty. Otherwise the
     * marker stays on the map and the field is kept.
     */
    private void removeEmptyMarker(MapboxMap mapboxMap) {
        // The two null checks make this a no-op before the map exists or when nothing is held, so
        // callers can invoke it unconditionally.
        if (mapboxMap != null && marker != null) {
            if (TextUtils.isEmpty(marker.getTitle())) {
                mapboxMap.removeMarker(marker);
                marker = null;
            }
        }
    }

    /**
     * The drawable goes through MapHelper.extendBitmapHeight before it becomes an icon.
     * updateMarker builds its icon the same way.
     */
    public static void applyMarkerIcon(Context context, Marker toMarker, int iconRef){
        // iconRef is a drawable resource id, such as the ic_default_marker or ic_fishing_spot_p_gr
        // that onMapClick passes.
        toMarker.setIcon(IconFactory.getInstance(context).fromBitmap(MapHelper.extendBitmapHeight(DrawableUtils.drawableToBitmap(context, iconRef))));
    }

    /**
     * Both outcomes clear placementPending. When removeMarkerOnCancel is false, cancelling leaves
     * the marker where it is.
     */
    private void showNameDialog(final Activity activity,
                                            final MapboxMap mapboxMap,
                                            final MyPlace place,
                                            final MarkerCallback callback,
                                            boolean removeMarkerOnCancel) {
        // Read before the dialog opens, so clearing alveolusMode afterwards does not change this
        // name.
        final String defaultName = activity.getString(
                this.alveolusMode ?
                R.string.my_alveolus_default_name :
                R.string.my_place_default_name, placeCounter);

        // alveolusMode is read again at call time and passed as the last argument, alongside the
        // defaultName captured above.
        DialogHelper.showMarkerSetDialog(activity,
                activity.getString(R.string.my_place_dialog_title),
                "", defaultName,
                activity.getString(R.string.maps_dialog_name_hint),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
                activity.getString(R.string.maps_dialog_save),
                activity.getString(R.string.maps_dialog_cancel),
                new DialogHelper.MarkerDialogListener() {
                    @Override
                    public void onConfirm(String name, int iconRes) {
                        // Clearing the flag lets onMapClick add markers again.
                        placementPending = false;
                        place.setName(name);
                        place.setIconId(iconRes);
                        // The place keeps the random id and coordinates it was created with; only
                        // the chosen name and icon are filled in here.
                        callback.savePlace(place);
                        // Compared with the default captured above. Only an unchanged default name
                        // advances the counter.
                        if (!defaultName.equals(name)) {
                        } else {
                            // With placeCounter at 2, confirming the offered default makes the
                            // next default 3, while typing another name keeps it at 2.
                            placeCounter++;
                        }
                    }

                    @Override
                    public void onCancel() {
                        placementPending = false;
                        // removeEmptyMarker removes only an untitled held marker, so cancelling
                        // after the marker has been named leaves it in place.
                        if (mapboxMap != null && removeMarkerOnCancel) {
                            removeEmptyMarker(mapboxMap);
                        }
                    }
                }, false, activity.getString(R.string.maps_dialog_error_empty_name), true, this.alveolusMode);
    }

    /**
     * The marker reference is dropped at the end either way, so the next map click starts a new
     * marker. When marker.getIcon() is null, a new marker is added at marker.getPosition() with the new name and
     * icon.
     */
    public void updateMarker(Context context, MapboxMap mapboxMap, MyPlace updatedPlace) {
        // Without a map or a held marker nothing changes, and the reference is kept.
        if (mapboxMap != null && marker != null) {
            // Deselecting first closes any open info window before the icon and title change.
            mapboxMap.deselectMarker(marker);
            Bitmap scaled = MapHelper.extendBitmapHeight(DrawableUtils.drawableToBitmap(context, updatedPlace.getIconId()));
            Icon icon = IconFactory.getInstance(context).fromBitmap(scaled);
            // When an icon is present, the held marker is changed in place instead of a new one
            // being added.
            if (marker.getIcon() == null) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(marker.getPosition()).title(updatedPlace.getName())
                        .icon(icon);
                mapboxMap.addMarker(markerOptions);
            } else {
                marker.setIcon(icon);
                marker.setTitle(updatedPlace.getName());
            }
            marker = null;
        }
    }

    /**
     * Drops the reference without touching the map, so an untitled marker still on screen is no
     * longer removed by the next click.
     */
    public void clearMarker(){
        marker = null;
    }

    /**
     * createPlaceAt may return null, and then onPlaceChosen is not called.
     */
    public interface MarkerCallback {
        /**
         * Called from the dialog's confirm with the named place, whose id is the random UUID set
         * when the dialog was opened.
         */
        void savePlace(MyPlace myPlace);
        MyPlace createPlaceAt(LatLng location);
        void onPlaceChosen(MyPlace place);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Turns alveolusMode on, then taps the view centre. With a marker held, the tap lands 30 px
     * higher. For example, a 1080x1920 view gives (540, 930).
     */
    public void tapCenter(MapView mapView){
        this.alveolusMode = true;
        int centerWithMarkerPossiblyX = mapView.getWidth()/2;
        // Integer division floors odd sizes: a 1081x1921 view gives (540, 960), or (540, 930) with
        // a marker held.
        int centerWithMarkerPossiblyY = (mapView.getHeight()/2) - (marker!=null ? 30 : 0);
        // The tap goes through the view's normal touch handling, so whatever map click handling is
        // registered treats it like a user tap.
        dispatchTap(mapView, centerWithMarkerPossiblyX, centerWithMarkerPossiblyY);
    }

    /**
     * placementPending is set before anything else so taps during the dialog are ignored. An
     * earlier empty marker is removed before this one replaces the reference.
     */
    public void placeMarkerAt(final Activity activity,
                              final MapboxMap map,
                              LatLng latLng,
                              final MarkerCallback callback) {
        this.placementPending = true;
        removeEmptyMarker(map);
        // The reference comes from MarkerOptions.getMarker(), and this method does not call
        // addMarker.
        marker = new MarkerOptions().position(latLng).getMarker();
        // New place with a random UUID and an empty name at the marker's position.
        MyPlace myPlace = new MyPlace(UUID.randomUUID().toString(), "", marker.getPosition().getLatitude(), marker.getPosition().getLongitude());
        // removeMarkerOnCancel is true, so cancelling removes this marker if it is still untitled.
        showNameDialog(activity, map, myPlace, callback, true);
    }

    /**
     * Does nothing when mapboxMap is null.
     */
    public void bindMapListeners(final Activity activity,
                                  final MapboxMap mapboxMap,
                                  final MapView mapView,
                                  final MarkerCallback callback,
                                  final boolean useInfoWindowAdapter) {
        if (mapboxMap == null) {
            return;
        }

        // An empty marker.getTitle() opens the dialog and keeps the marker if cancelled. "User location"
        // restarts placement at that point. Returning false leaves any other marker to the map's
        // default handling.
        mapboxMap.setOnMarkerClickListener(clickedMarker -> {
            if (TextUtils.isEmpty(clickedMarker.getTitle())) {
                MyPlace myPlace = new MyPlace(UUID.randomUUID().toString(), "", clickedMarker.getPosition().getLatitude(), clickedMarker.getPosition().getLongitude());
                showNameDialog(activity, mapboxMap, myPlace, callback, false);
                // Cleared only after showNameDialog has already read it for the default name.
                alveolusMode=false;
                // Returning true consumes the click, so the map does not also select the marker or
                // open its info window.
                return true;
            }

            // The match is exact and case-sensitive. getTitle is not null here, because
            // TextUtils.isEmpty treats null as empty and the branch above already returned.
            if (clickedMarker.getTitle().equals("User location")) {
                placeMarkerAt(activity, mapboxMap, clickedMarker.getPosition(), callback);
                return true;
            }

            return false;
        });

        // suppressInfoWindow swallows exactly one info window after showDistanceMarker.
        mapboxMap.setInfoWindowAdapter(shownMarker -> {
            if (suppressInfoWindow) {
                suppressInfoWindow = false;
                return null;
            }
            // When the flag is off, null is returned and the map falls back to its default info
            // window.
            if (useInfoWindowAdapter) {
                // The view is inflated without attaching it to mapView, and the map positions the
                // returned view itself.
                View v = LayoutInflater.from(activity).inflate(
                        R.layout.map_marker_info_window, mapView, false);
                ((TextView) v.findViewById(R.id.marker_title)).setText(shownMarker.getTitle());
                // Each window gets a new listener bound to the callback and this exact marker.
                v.findViewById(R.id.marker_navigate).setOnClickListener(
                        new MarkerInfoClickListener(callback, shownMarker));
                return v;
            }
            return null;
        });
    }

    /**
     * One-shot flag, set by showDistanceMarker and cleared by the next info window request.
     */
    private boolean suppressInfoWindow = false;

    /**
     * Taps alternate: an empty marker is removed, otherwise a new one is added. A named previous
     * marker stays on the map and only the reference moves on.
     */
    public void onMapClick(Context context, final MapboxMap mapboxMap,
                            final LatLng point) {
        if (placementPending){
            return;
        }

        // Captured before removeEmptyMarker can null the field.
        final Marker oldMarker = marker;
        // If the field holds untitled marker A, a click removes A and adds nothing; the following
        // click then adds B at its point.
        if (oldMarker != null && TextUtils.isEmpty(oldMarker.getTitle())) {
            removeEmptyMarker(mapboxMap);
        } else {
            final MarkerOptions markerOptions = new MarkerOptions().position(point);
            marker = mapboxMap.addMarker(markerOptions);
            // alveolusMode, set by tapCenter, picks the fishing-spot icon for this one marker.
            applyMarkerIcon(context, marker,
                            alveolusMode ? R.drawable.ic_fishing_spot_p_gr : R.drawable.ic_default_marker);
        }
        // This line is not reached while placementPending is set, so a tapCenter during the dialog
        // keeps alveolusMode for a later click.
        this.alveolusMode = false;
    }

    /**
     * Uses one decimal in the default locale, e.g. 12.345 gives "12.3", or "12,3" where the comma
     * is the separator.
     */
    public void showDistanceMarker(MapboxMap mapboxMap,
                            final LatLng location, double distance) {
        suppressInfoWindow = true;
        if (marker != null ) {
            // Any held marker is deselected first. An untitled one is also removed, while a titled
            // one only loses the reference below.
            mapboxMap.deselectMarker(marker);
            removeEmptyMarker(mapboxMap);
        }

        final MarkerOptions markerOptions = new MarkerOptions()
                            .title(String.format("%.1f", distance))
                            .position(location);
        marker = markerOptions.getMarker();
        mapboxMap.selectMarker(marker);
    }

}
