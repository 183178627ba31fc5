package com.mivorio.dev385961.app363563;

import android.app.WallpaperManager;
import android.os.Build;

/**
 * Intents that open links and the checks made on them.
 */
public final class UrlIntents {
    private UrlIntents() {
    }

    /** Whether setting the wallpaper is not allowed on this device (a user restriction). */
    public static boolean isWallpaperDisabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return !WallpaperManager.getInstance(MivorioApplication.getAppContext()).isSetWallpaperAllowed();
        }
        return false;
    }
}
