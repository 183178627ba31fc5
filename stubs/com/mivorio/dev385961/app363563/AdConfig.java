/*
 * Stand-in for the ad service's settings: where an ad is placed in its container.
 */
package com.mivorio.dev385961.app363563;

public final class AdConfig {
    private AdConfig() {
    }

    public enum AdPosition { NONE, UP }
}
