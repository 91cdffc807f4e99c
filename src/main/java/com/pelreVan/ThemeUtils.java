/*
 * Resolves attributes of a context's current theme into resource ids and colour ints. References
 * are followed (resolveRefs is true), so an attribute that points at another attribute ends at the
 * final value. resolveColor handles both an inline colour and a reference to a colour or colour
 * state list, and the other colour helpers build on it.
 */
package com.pelreVan;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from theme attributes.
 */
public class ThemeUtils {
    /**
     * @return the resource id that the theme attribute {@code attr} refers to, or 0 when it does not resolve
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The wrapper layers themeRes over the context's theme, for example to inflate views with a
     * different theme.
     */
    public static Context wrapTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * @return the theme's primary text colour, for controls that are on
     */
    public static int getActiveColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * @return the theme's secondary text colour, for controls that are off, or {@code activeColor} at
     * half its alpha when the theme has none
     */
    public static int getInactiveColor(Context context, int activeColor) {
        TypedValue value = new TypedValue();
        // The attribute is resolved once here to test whether it exists, then again inside
        // resolveColor.
        if (context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)) {
            return resolveColor(context, android.R.attr.textColorSecondary);
        }
        // Keeps the RGB and halves the alpha: 0xFF202020 has alpha 255, which becomes 127 (0x7F),
        // giving 0x7F202020.
        return (activeColor & 0x00ffffff) | ((Color.alpha(activeColor) / 2) << 24);
    }

    /**
     * @return the colour of the theme attribute {@code attr} (a colour or a colour state list's default), or 0
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            // 0 is also transparent black, so a caller cannot tell a missing attribute from a
            // resolved transparent colour.
            return 0;
        }
        // A non-zero resourceId means the value refers to a resource. Going through
        // getColorStateList covers both a plain colour and a state list, taking its default;
        // otherwise data holds the inline colour.
        if (value.resourceId != 0) {
            return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
        }
        return value.data;
    }
}
