/*
 * Stand-in for the analytics service: writes each event to the log instead of sending it.
 */
package com.mivorio.dev385961.app363563;

import android.util.Log;

public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + (label == null ? "" : " / " + label));
    }
}
