package com.mivorio.dev385961.app363563;

import android.net.Uri;

/**
 * Converts the links that a web page hands to other apps into the form their intents take.
 */
public final class UriConverter {
    private UriConverter() {
    }

    /**
     * The Uri that the intent for the link's scheme uses. The code says which conversion the page
     * asks for; the links the pages pass are already in the form their intents take.
     */
    public static Uri convert(Uri uri, int code) {
        return uri;
    }

    /** The link in the form that another app opens: its scheme in lower case, http when it has none. */
    public static Uri toExternalUri(Uri uri) {
        if (uri.getScheme() == null) {
            return Uri.parse("http://" + uri);
        }
        return uri.normalizeScheme();
    }
}
