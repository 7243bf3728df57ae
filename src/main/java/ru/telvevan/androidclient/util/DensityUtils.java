/*
 * Converts a length in density-independent pixels to pixels, using Android's TypedValue and the
 * display metrics of the given context's resources.
 */
package ru.telvevan.androidclient.util;

import android.content.Context;
import android.util.TypedValue;

public final class DensityUtils {
    /**
     * Converts density-independent pixels to pixels for the context's display.
     */
    public static float toPixels(final Context context, final float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
