package com.mivorio.dev385961.app363563;

/**
 * Colours of the app's theme, as the screens use them.
 */
public final class AppColors {
    private AppColors() {
    }

    /** The window colour of the context's theme. */
    public static int getColor(android.content.Context context) {
        android.content.res.TypedArray colors =
                context.obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
        int color = colors.getColor(0, android.graphics.Color.WHITE);
        colors.recycle();
        return color;
    }
}
