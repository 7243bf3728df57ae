/*
 * Formats the current time as minute-level or ISO-style second-level stamps in the default locale
 * and time zone, and formats elapsed milliseconds as HH:MM:SS.
 */
package ru.telvevan.androidclient.maps.util;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TimeUtils {

  public static SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm", Locale.getDefault());

  public static String currentMinuteTimestamp() {
    return minuteFormat.format(GregorianCalendar.getInstance().getTime());
  }

    public static String isoTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        return sdf.format(System.currentTimeMillis());
    }

  public static String formatDuration(long time) {
    // Fractions of a second are dropped: 3725999 ms gives 3725 s, which is 1 h, 2 min and 5 s, so
    // "01:02:05".
    long totalSecs = time / 1000;

    int hours = (int)(totalSecs / 3600);
    int minutes = (int) ((totalSecs - hours * 3600) / 60);
    int seconds = (int) (totalSecs  - hours * 3600 - minutes * 60);

    return String.format("%02d:%02d:%02d", hours, minutes, seconds);
  }
}
