package com.mivorio.dev385961.app363563;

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
    public static boolean openAppLink(android.app.Activity activity, android.net.Uri uri) {
        android.content.Intent intent = new android.content.Intent();
        intent.setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        String page = uri.getPath();
        if (page != null && !page.equals("")) {
            intent.putExtra(NAVIGATION_PAGE, page);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (android.content.ActivityNotFoundException e) {
            return false;
        }
    }

    /** The intent that writes a text message to the number of an sms: or smsto: link. */
    public static android.content.Intent createSmsIntent(android.net.Uri uri, String scheme) {
        return new android.content.Intent("smsto".equals(scheme)
                ? android.content.Intent.ACTION_SENDTO : android.content.Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the address in the app that shows it, the browser for a web address.
     * Throws ActivityNotFoundException when no app can.
     */
    public static void openUrl(android.content.Context context, String url) {
        context.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)));
    }
}
