package com.mivorio.dev385961.app363563;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Colours of the app's theme, as the screens use them.
 */
public final class AppColors {
    private AppColors() {
    }

    /** The theme's primary colour. */
    public static int resolve(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.colorPrimary });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
