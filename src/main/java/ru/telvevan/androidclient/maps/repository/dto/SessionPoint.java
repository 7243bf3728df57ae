package ru.telvevan.androidclient.maps.repository.dto;

import com.google.gson.annotations.SerializedName;

import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;

public class SessionPoint {

    @SerializedName("depth")
    private double depth;
    @SerializedName("id")
    private long id;
    @SerializedName("latitude")
    private double latitude;
    @SerializedName("longitude")
    private double longitude;
    @SerializedName("timePosition")
    private long timePosition;

    /**
     * Copies the five serialised values from the DepthPoint; any session id the DepthPoint holds
     * is not kept here.
     */
    public SessionPoint(DepthPoint depthPoint) {
        this.id = depthPoint.getId();
        this.depth = depthPoint.getDepth();
        this.latitude = depthPoint.getLatitude();
        this.longitude = depthPoint.getLongitude();
        this.timePosition = depthPoint.getTimePosition();
    }

    public double getDepth() {
        return depth;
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

}
