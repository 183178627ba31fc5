package com.mivorio.dev385961.app363563;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Colours of the app's theme, as the screens use them.
 */
public final class AppColors {
    private AppColors() {
    }

    /** The style resource of the app's theme. */
    public static int getStyleId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The window colour of the context's theme. */
    public static int getColor(Context context) {
        TypedArray colors = context.obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
        int color = colors.getColor(0, Color.WHITE);
        colors.recycle();
        return color;
    }

    /** The theme's primary colour. */
    public static int resolve(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.colorPrimary });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
