/*
 * Resolves attributes of a Context's theme into colours or resource ids. Passing a resource id
 * from resolveThemeAttr to getThemedContext gives a wrapped context, and the text-colour getters
 * then read from it. All colour reads go through getColor; the public colour methods differ only
 * in the attribute they read and the fallback they return.
 */
package com.mivorio.dev674155.app689954;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and themes read from the current theme: the screens tint their music controls with the
 * text colours of the toolbar's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour that a colour attribute of the context's theme holds, or 0 when it has none. */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /** The resource (a theme or style) that an attribute of the context's theme names, or 0. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute yields
        // the final resource id. resolveAttribute returns false when the theme lacks the
        // attribute, which gives 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the theme resource laid over its own theme. */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour, black when the theme has none. */
    public static int getPrimaryTextColor(Context themedContext) {
        return getColor(themedContext, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text colour, or defaultColor when the theme has none. */
    public static int getSecondaryTextColor(Context themedContext, int defaultColor) {
        return getColor(themedContext, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        // A colour state list gives its default colour.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            // Index 0 is the single attribute requested above. defaultColor is returned when the
            // theme doesn't define that attribute.
            return array.getColor(0, defaultColor);
        } finally {
            // Recycling in finally returns the TypedArray even when getColor throws.
            array.recycle();
        }
    }
}
