package com.mivorio.dev385961.app363563;

/**
 * Values read from the app's theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }
}
