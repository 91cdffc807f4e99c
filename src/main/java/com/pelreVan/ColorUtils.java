/*
 * Reads the accent colour from the theme and formats a colour as a hex string.
 */
package com.pelreVan;

import android.content.Context;

import java.util.Locale;

/**
 * The theme's accent colour, and its name.
 */
public class ColorUtils {
    /**
     * @return the theme's accent colour
     */
    public static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * @return the colour as "#RRGGBB"
     */
    public static String getColorName(Context context, int color) {
        // The mask drops alpha and %06X pads to six digits: 0xFF00FF80 becomes "#00FF80".
        // Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "#%06X", color & 0xffffff);
    }
}
