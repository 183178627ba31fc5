package com.mivorio.dev385961.app363563;

import android.content.Context;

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
}
