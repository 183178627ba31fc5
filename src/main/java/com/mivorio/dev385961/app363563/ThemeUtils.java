package com.mivorio.dev385961.app363563;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Values read from the app's theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Whether grids pick their number of columns from the screen width (true unless the theme says no). */
    public static boolean useAutomaticColumns(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.useAutomaticColumns });
        boolean automatic = a.getBoolean(0, true);
        a.recycle();
        return automatic;
    }

    /** The screen width, in pixels, that a grid's initial number of columns is meant for (360dp unless the theme says otherwise). */
    public static int getReferenceWidth(Context context) {
        int defaultWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 360,
                context.getResources().getDisplayMetrics());
        TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.referenceWidth });
        int width = a.getDimensionPixelSize(0, defaultWidth);
        a.recycle();
        return width;
    }

    /** The colour that a colour attribute of the context's theme names, or 0. */
    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /** The style resource that a reference attribute of the context's theme names, or 0 when it names none. */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The context with the given theme laid over it. */
    static Context getThemeContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    static int getPrimaryColor(Context themeContext) {
        return getTextColor(themeContext, android.R.attr.textColorPrimary, -1);
    }

    /** The theme's secondary text colour, or the primary colour when the theme has none. */
    static int getSecondaryColor(Context themeContext, int primaryColor) {
        return getTextColor(themeContext, android.R.attr.textColorSecondary, primaryColor);
    }

    private static int getTextColor(Context themeContext, int attr, int defaultColor) {
        TypedArray colors = themeContext.obtainStyledAttributes(new int[] { attr });
        int color = colors.getColor(0, defaultColor);
        colors.recycle();
        return color;
    }
}
