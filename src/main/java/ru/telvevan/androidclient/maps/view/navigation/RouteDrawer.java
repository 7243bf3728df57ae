/*
 * Draws a dashed straight line on the map from the current position to a fixed destination and
 * replaces it on each update. The destination and the line color are fixed at construction.
 * updateRoute builds a two-point list, and drawLine reuses one GeoJSON source and one line layer
 * held in fields: both are added to the map the first time, and afterwards only the source data is
 * replaced, so repeated calls add no duplicates.
 */
package ru.telvevan.androidclient.maps.view.navigation;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;

import ru.telvevan.praktik.R;

public class RouteDrawer {
    /**
     * Created on the first draw and registered with the map under "line-source"; later draws only
     * replace its data.
     */
    private GeoJsonSource source;
    private Layer layer;
    private Point destination; // конечная точка маршрута
    private int color;

    public RouteDrawer(Context context, Location location) {
        Resources resources = context.getResources();
        this.color = resources.getColor(R.color.blue);
        // Point takes longitude first, the reverse of the latitude and longitude order in
        // Location.
        this.destination = Point.fromLngLat(location.getLongitude(), location.getLatitude());
    }

    // Нарисовать линию
    private void drawLine(MapboxMap mapbox, List<Point> line) {
        FeatureCollection featureCollection = FeatureCollection.fromFeatures(new Feature[] { Feature.fromGeometry( // ключевой объект
                LineString.fromLngLats (
                        line
                )) });

        // Создание источника данных
        if (source == null) {
            source = new GeoJsonSource("line-source", featureCollection);
            mapbox.addSource(source);
        } else {
            source.setGeoJson(featureCollection);
        }

        // Создание слоя линии
        if (layer == null) {
            // Refers to the source by its id, so the source must be added to the map before the
            // layer.
            layer = new LineLayer("linelayer",
                    "line-source");
        }

        layer.setProperties(PropertyFactory.lineDasharray(new Float[] {2f, 3f}), // работа над стилем линии
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round"),
                PropertyFactory.lineWidth(2f),
                PropertyFactory.visibility("visible"),
                PropertyFactory.lineColor(color));

        // Добавление слоя для стилизации
        if (mapbox.getLayer("linelayer") == null) {
            // Inserted below the layer with that id, so that layer draws on top of the route line.
            mapbox.addLayerBelow(layer, "mapbox-location-stroke-layer");
        }
    }

    // обновление маршрута, добавление новой актуальной точки в маршрут
    public void updateRoute(MapboxMap mapbox, Location location) {
        // Nothing is drawn until both a map and a fix exist.
        if (mapbox == null || location == null) {
            return;
        }

        List<Point> line = new ArrayList<>();


        // Наносятся координаты - мы, конечная
        line.add(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
        // Only two points, so the line is straight and does not follow roads.
        line.add(destination);

        drawLine(mapbox, line); // создание линии на карте
    }
}
