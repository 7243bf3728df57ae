/*
 * Describes a map region read from JSON: an id, Russian and English names, minimum and maximum
 * latitude and longitude, and a nested list of subregions of the same type. It is Parcelable so a
 * whole tree can be passed between Android components, writing and reading its fields in one fixed
 * order. sortSubregions orders the direct children by the name for the current locale, using
 * RegionNameComparator.
 */
package ru.telvevan.androidclient.maps.repository.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.telvevan.androidclient.maps.util.LocaleUtils;

public class Region implements Parcelable {

    /**
     * Used both to restore a Region from a Parcel and, in the Parcel constructor, to rebuild each
     * subregion.
     */
    public static final Creator<Region> CREATOR = new Creator<Region>() {
        @Override
        public Region createFromParcel(Parcel parcel) {
            return new Region(parcel);
        }

        @Override
        public Region[] newArray(int size) {
            return new Region[size];
        }
    };

    @SerializedName("id")
    private String id;
    /**
     * The JSON keys contain hyphens, so they cannot match Java field names and need explicit
     * SerializedName values.
     */
    @SerializedName("name-ru")
    private String nameRu;
    @SerializedName("name-en")
    private String nameEn;
    @SerializedName("lat_min")
    private double latMin;
    @SerializedName("lat_max")
    private double latMax;
    @SerializedName("lon_min")
    private double lonMin;
    @SerializedName("lon_max")
    private double lonMax;
    @SerializedName("subregions")
    private ArrayList<Region> subregions;

    public Region() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    protected Region(Parcel parcel) {
        this.id = parcel.readString();
        this.nameRu = parcel.readString();
        this.nameEn = parcel.readString();
        this.latMin = parcel.readDouble();
        this.latMax = parcel.readDouble();
        this.lonMin = parcel.readDouble();
        this.lonMax = parcel.readDouble();
        // Goes through CREATOR for each child, so nested subregions at any depth are restored.
        this.subregions = parcel.createTypedArrayList(CREATOR);
    }

    public double getLatMax() {
        return this.latMax;
    }

    public double getLatMin() {
        return this.latMin;
    }

    public double getLonMax() {
        return this.lonMax;
    }

    public double getLonMin() {
        return this.lonMin;
    }

    @Override
    public int describeContents() {
        // Zero because the parcel holds only strings, doubles and nested regions, no file
        // descriptors.
        return 0;
    }

    public String getNameEn() {
        return this.nameEn;
    }

    public String getNameRu() {
        return this.nameRu;
    }

    public String getId() {
        return this.id;
    }

    public ArrayList<Region> getSubregions() {
        return this.subregions;
    }

    public void setLatMax(double latMax) {
        this.latMax = latMax;
    }

    public void setLatMin(double latMin) {
        this.latMin = latMin;
    }

    public void setLonMax(double lonMax) {
        this.lonMax = lonMax;
    }

    public void setLonMin(double lonMin) {
        this.lonMin = lonMin;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public void setNameRu(String nameRu) {
        this.nameRu = nameRu;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Sorts only the direct children in place, not their own subregions; a null or empty list is
     * left untouched.
     */
    public void sortSubregions() {
        if (this.subregions != null && !this.subregions.isEmpty()) {
            Collections.sort(this.subregions, new RegionNameComparator());
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.id);
        parcel.writeString(this.nameRu);
        parcel.writeString(this.nameEn);
        parcel.writeDouble(this.latMin);
        parcel.writeDouble(this.latMax);
        parcel.writeDouble(this.lonMin);
        parcel.writeDouble(this.lonMax);
        parcel.writeTypedList(this.subregions);
    }

    /**
     * Chooses the name field on each comparison from the current locale: Russian names when
     * LocaleUtils reports a Russian locale, otherwise English. String.compareTo is case-sensitive
     * and compares UTF-16 code units, so "b" sorts after "Z".
     */
    public static class RegionNameComparator implements Comparator<Region> {
        @Override
        public int compare(Region region, Region region2) {
            if (LocaleUtils.isRussianLocale()) {
                return region.getNameRu().compareTo(region2.getNameRu());
            }
            return region.getNameEn().compareTo(region2.getNameEn());
        }
    }
}
