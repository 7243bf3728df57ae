/*
 * Transfer object for one depth-mapping session serialised with Gson, carrying its metadata and
 * the list of SessionPoint readings. The DepthMap constructor copies only the metadata fields,
 * leaving id at 0 and points null until setId and setPoints are called, so a caller building a
 * full payload needs all three steps.
 */
package ru.telvevan.androidclient.maps.repository.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;

public class Session {

    @SerializedName("fileName")
    private String fileName;
    @SerializedName("id")
    private long id;
    @SerializedName("sessionId")
    private String sessionId;
    @SerializedName("name")
    private String name;
    @SerializedName("date")
    private String date;
    @SerializedName("parentSessionId")
    private String parentSessionId;
    @SerializedName("correctionValue")
    private float correctionValue;
    @SerializedName("paletteId")
    private int paletteId;
    @SerializedName("points")
    private List<SessionPoint> points;

    /**
     * No-argument constructor used when Gson deserialises, with every field then filled from the
     * JSON.
     */
    public Session() {
    }

    /**
     * fileName and paletteId are copied too, alongside the name, date, identifiers and correction
     * value.
     */
    public Session(DepthMap map) {
        this.sessionId = map.getSessionId();
        this.name = map.getName();
        this.date = map.getDate();
        this.parentSessionId = map.getParentSessionId();
        this.correctionValue = map.getCorrectionValue();
        this.fileName = map.getFileName();
        this.paletteId = map.getPaletteId();
    }

    public String getDate() {
        return date;
    }

    public float getCorrectionValue() {
        return correctionValue;
    }

    public String getFileName() {
        return fileName;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPaletteId() {
        return paletteId;
    }

    public String getParentSessionId() {
        return parentSessionId;
    }

    public List<SessionPoint> getPoints() {
        return points;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPoints(List<SessionPoint> points) {
        this.points = points;
    }

}
