/*
 * Converts metres per second to km/h; 10 m/s gives 36.
 */
package ru.telvevan.androidclient.maps.util;

public class SpeedUtils {

    public static final float KMH_COEFFICIENT = 3.6f;

    public static float msToKmh(float msSpeed) {
        return msSpeed * KMH_COEFFICIENT;
    }
}
