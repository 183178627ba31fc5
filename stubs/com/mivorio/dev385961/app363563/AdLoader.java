/*
 * Stand-in for the ad service: no ads are served, so the ad container is left empty.
 */
package com.mivorio.dev385961.app363563;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {
    private AdLoader() {
    }

    /** Loads the screen's ad into its container: here the container stays empty. */
    public static void loadAd(Activity activity, LinearLayout container, AdConfig.AdPosition position) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /** Forgets the ads shown so far, so that the next load asks anew. */
    public static void reset() {
    }
}
