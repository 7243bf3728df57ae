/*
 * Blends two colors channel by channel over fifteen steps: step 0 gives fromColor's RGB and step
 * 15 gives toColor's, and the result is always opaque.
 */
package ru.telvevan.androidclient.maps.util;

import android.graphics.Color;

public class ColorBlender {

  public static int blend(int fromColor, int toColor, int step) {
    // Integer math truncates, e.g. red going from 0 to 150 at step 5 gives 0 + 150*5/15 = 50.
    int red = Color.red(fromColor) + (Color.red(toColor) - Color.red(fromColor)) * step / 15;
    int green = Color.green(fromColor) + (Color.green(toColor) - Color.green(fromColor)) * step / 15;
    int blue = Color.blue(fromColor) + (Color.blue(toColor) - Color.blue(fromColor)) * step / 15;
    return Color.rgb(red, green, blue);
  }
}
