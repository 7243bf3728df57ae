/*
 * Helpers for a Mapbox map that build marker icon bitmaps, add place markers, compute and apply
 * camera moves, and fill the attribution view. Place icons pass from a resource through
 * DrawableUtils.drawableToBitmap and extendBitmapHeight to IconFactory; labels from
 * createLabelBitmap are stacked over a ringed circle by stackBitmaps. The bounds helpers may
 * return null, which animateCamera and moveCamera skip, so their results can be passed straight
 * through.
 */
package ru.telvevan.androidclient.maps.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;

import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;
import ru.telvevan.androidclient.maps.repository.place.MyPlace;
import ru.telvevan.praktik.R;

public class MapHelper {

    /**
     * Produces the label stacked above a circle icon; the circle bitmap is 2*radius square, and
     * the label's bitmap sets the width of the result.
     */
    public static Bitmap createLabelMarkerIcon(Context context, String markerText, float textSizeSp, int markerColor, int circleRadiusPx) {
        //Круг с чёрной каймой и белой заливкой под подписью
        int markerHeight = circleRadiusPx * 2;
        Bitmap markerBitmap = Bitmap.createBitmap(markerHeight, markerHeight, Bitmap.Config.ARGB_8888);
        Canvas markerCanvas = new Canvas(markerBitmap);
        Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setColor(Color.BLACK);

        markerPaint.setStyle(Paint.Style.FILL);
        markerCanvas.drawCircle(circleRadiusPx, circleRadiusPx, circleRadiusPx, markerPaint);
        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setColor(Color.WHITE);
        markerPaint.setStrokeWidth(0);
        // The white disc's radius is 5 px smaller than the black one's, leaving a 5 px black ring;
        // with radius 20 that means a 40x40 bitmap and a white disc of radius 15.
        markerCanvas.drawCircle(circleRadiusPx, circleRadiusPx, circleRadiusPx - 5, markerPaint);

        Bitmap labelBitmap = createLabelBitmap(context, markerText, textSizeSp, markerColor);
        return stackBitmaps(labelBitmap, markerBitmap);
    }

    public static void addMarkers(Context context, MapboxMap mapboxMap, List<MyPlace> points) {
        if (mapboxMap == null || points == null || points.isEmpty()) return;
        for (MyPlace point : points) {
            // An unsupported drawable type throws here, leaving the markers for earlier places
            // already on the map.
            Bitmap extendedBitmap = DrawableUtils.drawableToBitmap(context, point.getIconId());
            // Doubling the height places the image in the upper half of the icon and leaves the
            // lower half blank.
            extendedBitmap = extendBitmapHeight(extendedBitmap);
            Icon markerIcon = IconFactory.getInstance(context).fromBitmap(extendedBitmap);

            LatLng position = new LatLng(point.getLatitude(), point.getLongitude());
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(position);
            markerOptions.title(point.getName());
            markerOptions.icon(markerIcon);
            mapboxMap.addMarker(markerOptions);

        }
    }

    public static Marker addMarker(Context context, MapboxMap mapboxMap, MyPlace point) {
        // Returns null without adding anything when the place or the map is null; otherwise
        // returns the Marker the map created.
        if (point == null || mapboxMap == null) return null;
            LatLng position = new LatLng(point.getLatitude(), point.getLongitude());

            Bitmap extendedBitmap = DrawableUtils.drawableToBitmap(context, point.getIconId());
            extendedBitmap = extendBitmapHeight(extendedBitmap);
            Icon markerIcon = IconFactory.getInstance(context).fromBitmap(extendedBitmap);

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(position);
            markerOptions.icon(markerIcon);
            markerOptions.title(point.getName());
            return mapboxMap.addMarker(markerOptions);

    }

    /**
     * Duplicate coordinates are merged first, so the case depends on distinct points: none gives
     * null, one gives a centred zoom-10 update, and more give bounds with 200 px padding. A track
     * of three fixes at one spot therefore zooms to that spot.
     */
    public static CameraUpdate boundsCameraUpdate(List<DepthPoint> track) {
        List<LatLng> points = toLatLngs(track);
        if (points == null || points.isEmpty()) return null;
        if (points.size() > 1) {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            for (LatLng point : points) boundsBuilder.include(point);
            return CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 200);
        } else
            return CameraUpdateFactory.newLatLngZoom(points.get(0), 10);
    }

    /**
     * Same rule as boundsCameraUpdate, applied to saved places instead of track points.
     */
    public static CameraUpdate boundsCameraUpdateForPoints(List<MyPlace> track) {
        List<LatLng> points = toLatLngsFromPoints(track);
        if (points == null || points.isEmpty()) return null;
        if (points.size() > 1) {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            for (LatLng point : points) boundsBuilder.include(point);
            return CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 200);
        } else
            return CameraUpdateFactory.newLatLngZoom(points.get(0), 10);
    }

    public static Bitmap extendBitmapHeight(Bitmap src){
        // The result is as wide as src and twice as tall, using src's config; src sits at the
        // origin, so 48x48 becomes 48x96 with the lower 48 rows blank.
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight() * 2, src.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);
        return result;
    }

    private static List<LatLng> toLatLngs(List<DepthPoint> track) {
        List<LatLng> points = new ArrayList<>();
        if (track == null || track.isEmpty()) return points;
        for (DepthPoint record : track) {
            LatLng point = new LatLng(record.getLatitude(), record.getLongitude());
            // contains relies on LatLng equality, so only exact repeats are dropped and the order
            // of first appearance is kept.
            if (!points.contains(point)) points.add(point);
        }
        return points;
    }

    private static List<LatLng> toLatLngsFromPoints(List<MyPlace> p) {
        List<LatLng> points = new ArrayList<>();
        if (p == null || p.isEmpty()) return points;
        for (MyPlace record : p) {
            LatLng point = new LatLng(record.getLatitude(), record.getLongitude());
            if (!points.contains(point)) points.add(point);
        }

        return points;
    }

    private static Bitmap stackBitmaps(Bitmap topBitmap, Bitmap bottomBitmap) {
        Bitmap resultBitmap = Bitmap.createBitmap(
                topBitmap.getWidth(), topBitmap.getHeight() + bottomBitmap.getHeight() + 15,
                topBitmap.getConfig());
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(topBitmap, new Matrix(), null);

        //Левый верхний угол нижнего битмапа ставим в центр результата
        int width = resultBitmap.getWidth() / 2;
        int height = resultBitmap.getHeight() / 2;
        // Height is both bitmaps plus 15 px, and width is the top bitmap's only; e.g. top 100x40
        // and bottom 40x40 give 100x95, with the bottom bitmap drawn from (50, 47).
        canvas.drawBitmap(bottomBitmap, width, height, null);

        return resultBitmap;
    }

    /**
     * Sets the camera target at once, without animation; the map and the point must not be null.
     */
    public static void moveCameraToTrackPoint(MapboxMap mapboxMap, DepthPoint point) {
        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(new LatLng(point.getLatitude(), point.getLongitude()));
        mapboxMap.setCameraPosition(builder.build());
    }

    public static void moveCameraToPoint(MapboxMap mapboxMap, MyPlace point) {
        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(new LatLng(point.getLatitude(), point.getLongitude()));
        mapboxMap.setCameraPosition(builder.build());
    }

    public static void setupAttribution(Context context, View root) {
        // A missing root or attribution view leaves nothing to do; otherwise the string resource
        // is parsed as HTML, and LinkMovementMethod makes its links clickable.
        if (root == null) return;
        TextView attribution = (TextView) root.findViewById(R.id.fragment_map_attribution);
        if (attribution == null) return;
        attribution.setMovementMethod(LinkMovementMethod.getInstance());
        attribution.setText(Html.fromHtml(context.getString(R.string.map_attribution)));
    }

    public static void resetBearing(MapboxMap mapboxMap) {
        if (mapboxMap == null) return;
        // Bearing 0 turns the map so north is up, immediately rather than animated.
        mapboxMap.moveCamera(CameraUpdateFactory.bearingTo(0.0));
    }

    private static int spToPx(Context context, float sp) {
        // The cast truncates toward zero, e.g. 15 sp at a scale of 1.5 gives 22.5 and then 22 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static Bitmap createLabelBitmap(Context context, String text, float textSizeSp, int textColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(spToPx(context,textSizeSp));
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.LEFT);
        //Костыль для обводки. Вторым переходом рисуем основной цвет.
        paint.setStyle(Paint.Style.STROKE);
        // The first pass strokes the glyphs 10 px wide in black, extending 5 px past each glyph
        // edge.
        paint.setStrokeWidth(10);

        float baseline = -paint.ascent(); // ascent() is negative
        // Width is the text width plus 20, and height is ascent plus descent plus 20, so text 100
        // px wide with ascent 30 and descent 8 gives a 120x58 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(
                (int) (paint.measureText(text) + 20 ), // 2 x 10px padding
                (int) (baseline + paint.descent() + 20),

                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawText(text, 10, baseline,  paint);

        // The second, filled pass in textColor covers the inner half of the stroke, leaving a
        // black outline around the colored text.
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        canvas.drawText(text, 10, baseline,  paint);
        return bitmap;
    }

    public static void animateCamera(MapboxMap mapboxMap, CameraUpdate cameraUpdate) {
        if (mapboxMap == null || cameraUpdate == null) return;
        // Animates over 1000 ms; a null map or update is ignored, so a null from
        // boundsCameraUpdate is simply skipped.
        mapboxMap.animateCamera(cameraUpdate, 1000);
    }

    public static void moveCamera(MapboxMap mapboxMap, CameraUpdate cameraUpdate) {
        if (mapboxMap == null || cameraUpdate == null) return;
        mapboxMap.moveCamera(cameraUpdate);
    }
}
