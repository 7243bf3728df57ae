package ru.telvevan.androidclient.maps.view.navigation;

import android.graphics.Color;
import android.location.Location;

import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Шлейф. Показывает след в виде тающих отрезочков прямых
 */
public class RouteTrail {
    private List<Segment> segments = new ArrayList<>();
    private LatLng lastPoint;

    /**
     * Trail length cap in the units of LatLng.distanceTo. Older segments are dropped once the sum
     * passes it.
     */
    private final static int LIMIT = 1000;

    private class Segment {
        private LatLng start;
        private LatLng end;
        private double length;
        private Polyline polyline;

        public Segment(LatLng start, LatLng end) {
            this.start = start;
            this.end = end;
            // Length is computed once, because the endpoints never change after construction.
            this.length = start.distanceTo(end);
        }

        public LatLng getEnd() {
            return this.end;
        }

        public double getLength() {
            return this.length;
        }

        public Polyline getPolyline() {
            return this.polyline;
        }

        public LatLng getStart() {
            return this.start;
        }

        public void setPolyline(Polyline polyline) {
            this.polyline = polyline;
        }
    }

    /**
     * если длина маршрута больше лимита - обрезаем
     */
    private void trimToLimit(MapboxMap map) {
        // A single segment is never trimmed, however long it is.
        if (segments.size() < 2) {
            return;
        }

        double length = segments.get(segments.size() - 1).getLength(); // начинаем с размера последнего отрезка

        // идем от конца к началу, пока суммарная длина не превысит лимит
        for (int i = segments.size() - 2; i >= 0; i--) {
            length += segments.get(i).getLength();                  // добавляем к нему для сравнения размеры отрезков-звеньев цепи

            if (length > LIMIT) {
                // The sublist is copied because removeSegments removes from the list that the view
                // is backed by. Example: lengths 500, 400, 300, 200, 150 reach 1050 at i = 1, so
                // only the 500 segment goes.
                removeSegments(map, new ArrayList<>(segments.subList(0, i)));
                break;
            }
        }
    }

    // создание полилинии - опции
    private PolylineOptions createOptions(LatLng start, LatLng end, int color) {
        List<LatLng> points = new ArrayList<>();
        points.add(start);
        points.add(end);

        // настраиваем параметры линии
        PolylineOptions options = new PolylineOptions();
        options.addAll(points);
        options.color(color);
        options.width(2.0f);
        return options;
    }

    /**
     * The parameter shadows the field, so removal goes through this.segments.
     */
    private void removeSegments(MapboxMap mapbox, List<Segment> segments) { // удаление всего начиная с 0-го до обреза
        for (Segment segment : segments) {
            mapbox.removePolyline(segment.getPolyline());
            this.segments.remove(segment);
        }
    }

    private void drawSegments(MapboxMap mapbox) {
        if (segments.isEmpty()) {
            return;
        }
        // Integer division: 4 segments give 63, so the alphas are 63, 126, 189 and 252, with the
        // newest darkest. Above 255 segments it becomes 0 and every line is transparent.
        int fractionAlpha = 255 / segments.size(); // дробный Альфа-канал

        // добавление отрезков на трек
        for (int i = segments.size() - 1; i >= 0; i--) {
            Segment segment = segments.get(i);
            Polyline polyline = segment.getPolyline();
            PolylineOptions options;
            int color = Color.argb(fractionAlpha * (i + 1), 0, 0, 0);
            // Every call recolors all existing lines, because each alpha depends on the current
            // segment count.
            if (polyline == null) {
                options = createOptions(segment.getStart(), segment.getEnd(), color);
                segment.setPolyline(mapbox.addPolyline(options));
            } else {
                // Изменяем опции
                polyline.setColor(color);
                mapbox.updatePolyline(polyline);
            }
        }
    }

    public void addLocation(MapboxMap mapbox, Location location) {
        if (location == null) {
            return;
        }

        LatLng point = new LatLng(location.getLatitude(), location.getLongitude()); // преобразование координаты
        addPoint(mapbox, point);
    }

    public void addPoint(MapboxMap mapbox, LatLng point) {
        if (mapbox == null || point == null) {
            return;
        }

        // первая точка
        if (lastPoint == null) {
            // The first point only starts the trail. Segments begin with the second point.
            lastPoint = point;
            return;
        }

        Segment segment = new Segment(lastPoint, point);
        segments.add(segment);
        trimToLimit(mapbox);
        drawSegments(mapbox);
        lastPoint = point;
    }
}
