package com.mivorio.dev385961.app363563;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.UserManager;

/**
 * Intents that open links and the checks made on them.
 */
public final class UrlIntents {
    private UrlIntents() {
    }

    /** The extra naming the page that a web page screen opens, under its asset folder. */
    private static final String NAVIGATION_PAGE = "com.mivorio.dev385961.app363563.NAVIGATION_PAGE";

    /**
     * Opens a deep link mivorio://Screen/page: the app's screen named by the host, on the page
     * named by the path. Returns false when the app has no such screen.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        Intent intent = new Intent();
        intent.setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        String page = uri.getPath();
        if (page != null && !page.equals("")) {
            intent.putExtra(NAVIGATION_PAGE, page);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** The intent that writes a text message to the number of an sms: or smsto: link. */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme)
                ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the address in the app that shows it, the browser for a web address.
     * Throws ActivityNotFoundException when no app can.
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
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
