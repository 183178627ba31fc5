package com.mivorio.dev385961.app363563;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the screens of the app.
 */
public final class IntentLauncher {
    private IntentLauncher() {
    }

    public static void start(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
