package com.mivorio.dev385961.app363563;

import android.net.Uri;

/**
 * Checks made on the links that a web page follows, and the forms in which they are shown.
 */
public final class UriChecks {
    /** The scheme of the app's own deep links. */
    private static final String APP_LINK_SCHEME = "mivorio";

    /** Longest text of a link shown in a message. */
    private static final int MAX_DISPLAY_LENGTH = 50;

    private UriChecks() {
    }

    /** Whether the link is one of the app's deep links (mivorio://Screen/page). */
    public static boolean isAppLink(Uri uri) {
        return APP_LINK_SCHEME.equals(uri.getScheme());
    }

    /** Whether the WebView loads the link itself: a web page, an asset page, about: or data:. */
    public static boolean loadsInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme)
                || "https".equalsIgnoreCase(scheme)
                || "file".equalsIgnoreCase(scheme)
                || "about".equalsIgnoreCase(scheme)
                || "data".equalsIgnoreCase(scheme);
    }

    /** The tel: link that the dialer takes: the number alone, without a "//" after the scheme. */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.fromParts("tel", number, null);
    }

    /** The link as a person reads it, without its escapes. */
    public static String getDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Cuts a long text down to a length that fits in a message. */
    public static String shorten(String text) {
        if (text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        return text.substring(0, MAX_DISPLAY_LENGTH - 3) + "...";
    }
}
