/*
 * Holds one depth sounding: a position, a depth value and a time position, tied to a map by its
 * map id, with a store key that stays 0 until set. Its getters feed the insert binding and the
 * query fills it back through the setters, so fields and accessor pairs must stay in step with the
 * table's columns.
 */
package ru.telvevan.androidclient.maps.repository.depth;

import com.mapbox.mapboxsdk.geometry.LatLng;

import ru.telvevan.androidclient.maps.repository.dto.SessionPoint;

public class DepthPoint {
    /**
     * Store key; 0 means not yet stored, and the insert sends 0 as NULL.
     */
    private long id;

    private long depthMapId;

    private double latitude;
    private double longitude;
    private double depth;

    public DepthPoint() {
    }

    /**
     * Leaves timePosition at 0.
     */
    public DepthPoint(long depthMapId, double latitude, double longitude, double depth) {
        this.depthMapId = depthMapId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.depth = depth;
    }

    private long timePosition;

    public DepthPoint(long depthMapId, double latitude, double longitude, double depth, long timePosition) {
        this.depthMapId = depthMapId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.depth = depth;
        this.timePosition = timePosition;
    }

    /**
     * The session point's own id is not copied: the id stays 0, so the insert adds a new row
     * instead of replacing another map's point with that id.
     */
    public DepthPoint(long depthMapId, SessionPoint sessionPoint) {
        this.depthMapId = depthMapId;
        this.latitude = sessionPoint.getLatitude();
        this.longitude = sessionPoint.getLongitude();
        this.depth = sessionPoint.getDepth();
        this.timePosition = sessionPoint.getTimePosition();
    }

    /**
     * Distance between the two positions as computed by the Mapbox LatLng type, in meters; depth
     * and time are ignored, so two soundings at one spot give 0.
     */
    public double distanceTo(DepthPoint depthPoint) {
        return new LatLng(this.getLatitude(), this.getLongitude()).distanceTo(new LatLng(depthPoint.getLatitude(), depthPoint.getLongitude()));
    }

    public double getDepth() {
        return depth;
    }

    public long getMapId() {
        return depthMapId;
    }

    public long getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getTimePosition() {
        return timePosition;
    }


    public void setDepth(double depth) {
        this.depth = depth;
    }

    public void setMapId(long depthMapId) {
        this.depthMapId = depthMapId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setTimePosition(long timePosition) {
        this.timePosition = timePosition;
    }

    @Override
    public String toString() {
        // Uses the default locale, so the decimal separator can differ; a depth of 3.456 prints as
        // 3.46. timePosition is left out.
        return String.format("ID: %d, Map ID: %d, Lat: %.6f, Lng: %.6f, Depth: %.2f",
                this.getId(), this.getMapId(), this.getLatitude(), this.getLongitude(), this.getDepth());
    }
}
