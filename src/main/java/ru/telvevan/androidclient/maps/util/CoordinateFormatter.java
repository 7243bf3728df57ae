/*
 * Formats coordinates as unsigned degrees with five decimals plus a hemisphere letter, e.g.
 * (-33.5, 151.25) gives 33.50000° S, 151.25000° E.
 */
package ru.telvevan.androidclient.maps.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class CoordinateFormatter {

    public static String formatCoordinates(double lat, double lon) {
        NumberFormat df = new DecimalFormat("#0.00000");
        return df.format(Math.abs(lat)) + "° " + latitudeHemisphere(lat) + ", " +
                df.format(Math.abs(lon)) + "° " + longitudeHemisphere(lon);
    }

    /**
     * Zero longitude yields W, and zero latitude likewise yields S.
     */
    private static char longitudeHemisphere(final double longitude) {
        return longitude > 0d ? 'E' : 'W';
    }

    private static char latitudeHemisphere(final double latitude) {
        return latitude > 0d ? 'N' : 'S';
    }
}
