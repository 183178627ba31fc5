/*
 * Shows a web page inside a toolbar activity with an ad area. It loads one of three things: an
 * asset path passed in the launching intent, a saved WebView state, or a URL from a string
 * resource. PageNavigationClient decides for each link whether the WebView loads it or an outside
 * app takes it through an intent, showing toasts when that fails. It records lastUrl so an
 * about:blank navigation can replay the last target. ChromeEventClient grants database quota and
 * runs a geolocation flow that holds the WebView callback in two activity fields until
 * onRequestPermissionsResult answers request code 1. Lifecycle methods pause and resume the
 * WebView and cookie syncing, and the refresh menu item shows an expanded action view while a page
 * loads.
 */
package com.mivorio.dev385961.app363563;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage308131 extends MivorioActivity {
/**
 * Assigned in onCreate; onSaveInstanceState and onKeyDown use it without a null check, so they
 * rely on onCreate having run first.
 */
WebView webView;

    int lastAction = -1;
    private int savedIndex = -1;

    /**
     * Both location permissions are requested together with request code 1, the code that
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * When true, handleUrl hands any link not caught by the scheme checks, and not loadable in the
     * WebView, to an outside app; the sms/smsto branch runs only when it is false.
     */
    private boolean externalSchemesEnabled = true;

    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built after loading began
     * still shows the loading indicator.
     */
    private boolean pageLoading = false;
    /**
     * Never assigned true in this class, so onCreate skips enabling geolocation and the prompt
     * handler takes its denial branch.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives the built-in zoom, zoom support, overview mode and wide viewport settings
     * together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Null until onCreateOptionsMenu runs; showRefreshIndicator and onPageFinished both check for
     * that before touching it.
     */
    MenuItem refreshItem;

    /**
     * Hold the WebView's geolocation callback and origin between the permission request and its
     * result; both must be non-null for onRequestPermissionsResult to apply the result here.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage308131_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static ParentReachability instance declared below, which every instance
        // of this activity shares.
        return parentReachability.isReachable(this, "material");
    }


@Override
public String[] getParentClassNamesArray() {
    // Parent activity class names come from a string array resource rather than from code.
    return getResources().getStringArray(R.array.activity_000_classes);
}


    private static MivorioActivity.ParentReachability parentReachability =
            new MivorioActivity.ParentReachability();
    @Override
public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        setToolbarTitle(R.string.Custompage308131_activity_title);



        // Created before onPause, onResume and onPageFinished call CookieSyncManager.getInstance,
        // which needs an existing instance.
        CookieSyncManager.createInstance(this);
webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeEventClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageNavigationClient());
webView.getSettings().setJavaScriptEnabled(true);
webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
webView.getSettings().setLightTouchEnabled(true);
webView.getSettings().setDatabaseEnabled(true);
// Web SQL databases go under the app's own data directory, built from the package name.
webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie acceptance exist only from API 21, so older
        // devices skip both.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays on through the built-in controls while the on-screen zoom buttons stay
        // hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to any app that can view the URL with the server's MIME type; if no
        // activity matches, UrlIntents.openUrl receives the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(android.net.Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    UrlIntents.openUrl(webView.getContext(), url);
                }
            }
        });

        String target = "";
        Intent intent = getIntent();
        if (intent != null) {
            target = intent
                    .getStringExtra("com.mivorio.dev385961.app363563.NAVIGATION_PAGE");
        }
        if (target != null && !target.equals("") && !hasParentSegment(target)) {
            webView.loadUrl("file:///android_asset/Custompage308131" + target);
        } else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Custompage308131_webview_content));
            }
        }

        // The same ad load runs again from onDelayedAdLoad.
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.NONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so page-load callbacks can expand and collapse this item as a loading indicator.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showRefreshIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Percent-decodes first so an encoded form such as "%2e%2e" is caught too, then splits on both
     * slash and backslash and trims each piece. For example, "/a/%2e%2e/b" decodes to "/a/../b"
     * and returns true, while "/a..b/c" returns false because no whole segment equals "..".
     */
    private static boolean hasParentSegment(String path) {
        String decoded = Uri.decode(path);
        for (String segment : decoded.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored refreshItem, so page callbacks may call it
     * before the menu exists.
     */
    protected final void showRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on the current WebView. A
     * missing method, an access failure or an exception thrown inside the method is swallowed, so
     * lifecycle forwarding continues; nothing happens while webView is null.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Ignore if method not found
            } catch (IllegalAccessException e) {
                // Ignore if method not accessible
            } catch (InvocationTargetException e) {
                // Ignore if exception in method
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // onCreate restores this state only when no navigation extra was supplied.
        webView.saveState(bundle);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first; only when there is no page to go back to
        // does the activity handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Reports the item handled even when webView is null and nothing reloads.
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView along with the activity, and stops cookie syncing until onResume
        // starts it again.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onStop() {
        super.onStop();


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending geolocation callback is handled here; every other
        // result goes to the superclass.
        if (requestCode != 1 || pendingLocationCallback == null || pendingLocationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Granting needs a non-empty result array with every entry granted; an empty array, as
        // Android returns for an interrupted request, counts as a denial.
        boolean granted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        // The false third argument asks the WebView not to remember the decision. The fields are
        // then cleared, so a later code-1 result with nothing pending goes to the superclass.
        pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
        pendingLocationCallback = null;
        pendingLocationOrigin = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.NONE);
    }

    /**
     * Its handlers share lastUrl, which records the most recent target so an about:blank
     * navigation can redo it.
     */
    private final class PageNavigationClient extends WebViewClient {

        String lastUrl = "";

        /**
         * Records the URI as lastUrl before trying, then starts an activity for the action. Any
         * exception shows the given message unless its id is 0. The boolean says whether an
         * activity started, though handleUrl ignores it and reports the link consumed either way.
         */
        private boolean startIntentOrToast(String action, Uri uri, int failureResId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (failureResId != 0) {
                    Toast.makeText(getApplicationContext(), failureResId,
                            Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Builds the intent through UrlIntents.createSmsIntent with the original scheme as
         * fallback, and shows a generic toast if starting it throws.
         */
        private boolean openUriExternally(Uri uri, String fallbackScheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = UrlIntents.createSmsIntent(uri, fallbackScheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                        .show();
            }
            return false;
        }

        /**
         * Returns true when the link is consumed here and false to let the WebView load it. Checks
         * run in a fixed order: app links, then tel, sms/smsto, mailto, geo, market and
         * vnd.youtube, then the external handoff block, then the webkit asset URL and about:blank.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // An app link counts as consumed even when opening it fails, and lastUrl records it in
            // both cases.
            if (UriChecks.isAppLink(uri)) {
                if (!UrlIntents.openAppLink(Custompage308131.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.getDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
            if ("tel".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_DIAL,
                        UriConverter.convert(UriChecks.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }

            if (!externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openUriExternally(UriConverter.convert(uri, 5432), scheme);
                return true;
            }

            // The mailto, geo, market and vnd.youtube branches each send ACTION_VIEW with their
            // own failure message.
            if ("mailto".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW,
                        UriConverter.convert(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW,
                        UriConverter.convert(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW,
                        UriConverter.convert(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW,
                        UriConverter.convert(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // With external schemes on, the WebView keeps only URIs that UriChecks.loadsInWebView
            // accepts and everything else is converted and opened outside. Every path through this
            // block returns, so the checks after it run only when the flag is false.
            if (externalSchemesEnabled) {
                String convertedUrl = null;
                Uri convertedUri = null;

                try {
                    if (UriChecks.loadsInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    // If conversion throws, convertedUri stays null. If openUrl throws anything
                    // other than ActivityNotFoundException, convertedUri is set. The catch below
                    // relies on that difference to choose its message.
                    convertedUri = UriConverter.toExternalUri(uri);
                    convertedUrl = convertedUri.toString();
                    try {
                        UrlIntents.openUrl(view.getContext(), convertedUrl);
                    } catch (ActivityNotFoundException notFound) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = convertedUrl;
                    return true;
                } catch (Exception convertFailed) {
                }

                // Chooses which URI the failure toast names: a shortened display string when the
                // URI is WebView-loadable, the converted URI when conversion succeeded, otherwise
                // the original.
                if (UriChecks.loadsInWebView(uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriChecks.shorten(UriChecks.getDisplayString(uri))),
                            Toast.LENGTH_SHORT).show();
                } else if (convertedUri != null) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriChecks.getDisplayString(convertedUri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = convertedUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriChecks.getDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = url;
                return true;
            }

            // The WebView loads the webkit asset directory URL itself.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // An about:blank navigation is replaced by the last recorded target. Schemes from the
            // list go back through handleUrl, so a lastUrl of "tel:123" reopens the dialer;
            // anything else loads straight into the WebView.
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean isSpecialScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme)) {
                        isSpecialScheme = true;
                    }
                }
                if (isSpecialScheme) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Any other URL is remembered and left to the WebView.
            lastUrl = url;

            return false;
        }

        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The menu may not exist yet, so pageLoading lets onCreateOptionsMenu show the
            // indicator later.
            pageLoading = true;
            showRefreshIndicator();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears loading state, collapses the indicator and flushes cookies so those set by
            // the page are stored.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }
    }

    private final class ChromeEventClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long quota, long estimatedDatabaseSize,
                                            long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; an estimate of 1,048,576 bytes yields a quota of
            // 2,097,152.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(
                final String origin,
                final GeolocationPermissions.Callback callback) {
            // Grants at once only when both fine and coarse location are held. Otherwise it parks
            // the callback and origin in the activity fields and asks, first showing an
            // explanation dialog when the system says a rationale is due.
            if (geolocationEnabled) {
                boolean fineLocationGranted = android.support.v4.content.ContextCompat.checkSelfPermission(
                        Custompage308131.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED;
                boolean coarseLocationGranted = android.support.v4.content.ContextCompat.checkSelfPermission(
                        Custompage308131.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED;
                boolean locationGranted = fineLocationGranted
                        && coarseLocationGranted;

                if (locationGranted) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            Custompage308131.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(
                                    Custompage308131.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        android.content.DialogInterface.OnClickListener listener =
                                new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                switch (which) {
                                    // Confirming requests both permissions with code 1; declining
                                    // or cancelling the dialog answers the WebView with a denial
                                    // without asking the system.
                                    case android.content.DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Custompage308131.this,
                                                locationPermissions, 1);
                                        break;
                                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                                        pendingLocationCallback.invoke(
                                                pendingLocationOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage308131.this);
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(android.content.DialogInterface dialog) {
                                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                    }
                                }).create().show();
                    } else {
                        ActivityCompat.requestPermissions(
                                Custompage308131.this,
                                locationPermissions, 1);
                    }
                }
            } else {
                // With geolocation off, every origin is denied and the decision is not retained.
                callback.invoke(origin, false, false);
            }
        }
    }
}
