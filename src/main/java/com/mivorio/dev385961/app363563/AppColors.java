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

    /** The colour of the app's theme: its primary colour. */
    public static int getThemeColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }

    /** The app's name, for the texts that name the app (the screens pass their theme colour along). */
    public static String getLabel(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
