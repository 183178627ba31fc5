package com.mivorio.dev385961.app363563;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;

/**
 * Intents that open links and the checks made on them.
 */
public final class UrlIntents {
    private UrlIntents() {
    }

    /** Whether setting the wallpaper is not allowed on this device (a user restriction). */
    public static boolean isWallpaperDisabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            UserManager userManager = (UserManager) MivorioApplication.getAppContext().getSystemService(Context.USER_SERVICE);
            return userManager.hasUserRestriction(UserManager.DISALLOW_SET_WALLPAPER);
        }
        return false;
    }
}
