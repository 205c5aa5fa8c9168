/*
 * Converts density-independent pixels to screen pixels for the current display.
 */
package com.calmezo.airapp.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayManager {

    /**
     * Converts dp to pixels for the display's density; at density 2.0 (320 dpi), 90dp is 180px.
     */
    public static float convertDpToPixel(float dp, Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // 160 dpi is the baseline where 1dp is 1px, so densityDpi / 160 is the scale factor.
        return dp * (metrics.densityDpi / 160f);
    }
}
