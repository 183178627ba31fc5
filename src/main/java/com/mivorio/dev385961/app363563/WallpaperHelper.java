package com.mivorio.dev385961.app363563;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * The platform's ways to set a wallpaper other than writing it directly: an app that takes an
 * image to "set as", or the wallpaper picker.
 */
public final class WallpaperHelper {
    private WallpaperHelper() {
    }

    /** Whether an app takes an image to set it as something (ACTION_ATTACH_DATA). */
    public static boolean isSupported() {
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.setType("image/*");
        return isHandled(intent);
    }

    /** Whether the platform's wallpaper picker is there. */
    public static boolean isPickerAvailable() {
        return isHandled(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    public static void openPicker(Activity activity) {
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
                activity.getString(R.string.set_as_chooser_title)));
    }

    private static boolean isHandled(Intent intent) {
        PackageManager packageManager = MivorioApplication.getAppContext().getPackageManager();
        return !packageManager.queryIntentActivities(intent, 0).isEmpty();
    }
}
