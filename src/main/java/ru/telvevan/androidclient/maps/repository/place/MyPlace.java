/*
 * A saved place: an external place id, a name, coordinates, an icon drawable id and a location id,
 * plus a store key. It is Parcelable so it can travel in Android bundles, and the parcel
 * constructor must read fields in exactly the order writeToParcel writes them. The icon falls back
 * to a default drawable when it is 0.
 */
package ru.telvevan.androidclient.maps.repository.place;

import android.os.Parcel;
import android.os.Parcelable;

import ru.telvevan.praktik.R;

public class MyPlace implements Parcelable {

    /**
     * Store key; 0 until set, so an insert lets the table choose it.
     */
    private long id;

    private String placeId;
    private String name;
    private double latitude;
    private double longitude;

    private int iconId;

    private String locationId;

    public MyPlace(String placeId, String name, double latitude, double longitude) {
        this.placeId = placeId;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        // New places start with the default blue location icon.
        this.iconId = R.drawable.ic_location_blue;
    }

    /**
     * Reads id, place id, name, latitude, longitude, icon and location id in writeToParcel's
     * order; reordering one side alone shifts every later field.
     */
    protected MyPlace(Parcel in) {
        id = in.readLong();
        placeId = in.readString();
        name = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        iconId = in.readInt();
        locationId = in.readString();
    }

    public static final Creator<MyPlace> CREATOR = new Creator<MyPlace>() {
        @Override
        public MyPlace createFromParcel(Parcel in) {
            return new MyPlace(in);
        }

        @Override
        public MyPlace[] newArray(int size) {
            return new MyPlace[size];
        }
    };

    public int getIconId() {
        // A stored or parceled 0 reads as the default drawable, so the DAO binds the default
        // instead of 0.
        return iconId == 0 ? R.drawable.ic_location_blue : iconId;
    }

    public long getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getLocationId() {
        return locationId;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(placeId);
        dest.writeString(name);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        // The raw field is written, so a 0 icon stays 0 across the parcel and getIconId maps it on
        // read.
        dest.writeInt(iconId);
        dest.writeString(locationId);
    }
}
