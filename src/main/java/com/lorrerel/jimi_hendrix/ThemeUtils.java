/*
 * Static helpers over a context's theme. resolveThemeId turns an attribute into a style resource
 * id, and getThemeContext layers such a style onto a context. resolveColor reads colour attributes
 * and falls back when an attribute gives no colour.
 */
package com.lorrerel.jimi_hendrix;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and theme overlays from the current theme.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The style an attribute points at, or 0 when it does not resolve.
     */
    static int resolveThemeId(final Context context, final int attr)
    {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
        {
            // With resolveRefs true, attribute references are followed to the final resource.
            // resourceId is 0 when the attribute holds a raw value rather than a resource.
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the given theme overlay applied on top.
     */
    static Context getThemeContext(final Context context, final int themeId)
    {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The toolbar theme's foreground colour, which the music controls are drawn in.
     */
    static int getToolbarColor(final Context context)
    {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    static int getInactiveColor(final Context context, final int activeColor)
    {
        // Falls back to the active colour, so a theme without textColorSecondary draws inactive
        // controls the same as active ones.
        return resolveColor(context, android.R.attr.textColorSecondary, activeColor);
    }

    /**
     * The colour an attribute gives, or -1 when it does not resolve.
     */
    static int resolveColor(final Context context, final int attr)
    {
        // -1 is also opaque white (0xFFFFFFFF), so a caller cannot tell a missing attribute from a
        // white colour.
        return resolveColor(context, attr, -1);
    }

    private static int resolveColor(final Context context, final int attr, final int fallback)
    {
        // Reads through the context's theme. recycle in finally returns the array even when
        // getColorStateList throws.
        final TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        try
        {
            final ColorStateList colors = array.getColorStateList(0);
            // getDefaultColor takes the colour for the default state and ignores pressed or
            // disabled variants. A plain colour value also arrives here as a one-state list.
            return colors != null ? colors.getDefaultColor() : fallback;
        }
        finally
        {
            array.recycle();
        }
    }
}
