package com.mivorio.dev385961.app363563;

import android.content.Context;

/**
 * Colours of the app's theme, as the screens use them.
 */
public final class AppColors {
    private AppColors() {
    }

    /** The colour of the app's theme: its primary colour. */
    static int getThemeColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }

    /** The app's name, for the texts that name the app (the screens pass their theme colour along). */
    static String getLabel(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
