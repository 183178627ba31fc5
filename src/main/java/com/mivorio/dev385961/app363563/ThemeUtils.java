package com.mivorio.dev385961.app363563;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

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
}
