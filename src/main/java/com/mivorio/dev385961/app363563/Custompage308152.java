/*
 * Shows one web page in a WebView with a toolbar, refresh menu item and ad area, and decides which
 * links stay in the view and which go to other apps. onCreate configures the view, then loads a
 * page named by an intent extra from the app's assets, restores saved history, or loads a default
 * URL from resources. PageWebViewClient sends every navigation through handleUrl and drives the
 * refresh indicator through the shared pageLoading flag. PageChromeClient answers storage-quota
 * and location prompts, parking a location callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it. CookieSyncManager.createInstance in onCreate must come
 * before the getInstance calls in onPause, onResume and onPageFinished.
 */
package com.mivorio.dev385961.app363563;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage308152 extends MivorioActivity {
    /**
     * Requested together under request code 1; onRequestPermissionsResult allows location only if
     * every entry comes back granted.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Static, so one instance is shared by every instance of this activity and consulted by
     * isParentReachable.
     */
    private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();
    WebView webView;
    int pageIndex;
    /**
     * Null until onCreateOptionsMenu runs; each use checks for null because page callbacks can
     * arrive before the menu exists.
     */
    MenuItem refreshItem;
    private int savedIndex;
    /**
     * True from the constructor; in handleUrl it keeps sms and smsto links away from
     * launchSmsIntent and sends links that UriChecks.loadsInWebView rejects to other apps.
     */
    private boolean handleExternally;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can restore the
     * refreshing state when the menu is built during a load.
     */
    private boolean pageLoading;
    /**
     * Read in onCreate to turn on WebView geolocation, and in onGeolocationPermissionsShowPrompt,
     * which refuses every origin while it is false.
     */
    private boolean geolocationEnabled;
    /**
     * Drives four zoom and viewport settings in onCreate together, so pinch zoom and wide-viewport
     * layout are on or off as a unit.
     */
    private boolean zoomEnabled;
    /**
     * Pending location answer held between a permission request and onRequestPermissionsResult,
     * which answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;

    public Custompage308152() {
        this.pageIndex = -1;
        this.savedIndex = -1;
        this.handleExternally = true;
        this.pageLoading = false;
        this.geolocationEnabled = false;
        this.zoomEnabled = true;
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    // Calls a no-argument WebView method by name, ignoring it if unavailable.
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                Method webViewMethod = WebView.class.getMethod(methodName, new Class[0]);
                webViewMethod.invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e) {
                ;
            } catch (IllegalAccessException e) {
                ;
            } catch (InvocationTargetException e) {
                ;
            }

        }
    }

    protected final void showRefreshing() {
        if (this.refreshItem != null) {
            // Expanding the action view shows the loading state; onPageFinished collapses it
            // again.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }

    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Custompage308152_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String navigationPage = "";
        this.setToolbarTitle(R.string.Custompage308152_activity_title);
        // Must run before any CookieSyncManager.getInstance call, which the lifecycle and page
        // callbacks make later.
        CookieSyncManager.createInstance(this);
        this.webView = this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new Custompage308152.PageChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new PageWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // Both calls exist only from API 21, hence the version check; older versions keep
            // their defaults.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // On-screen zoom buttons stay hidden even when built-in zoom is on, so zooming is by pinch
        // only.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are handed to any app that can view the URL with its MIME type; if
                // none exists, UrlIntents.openUrl gets the plain URL instead.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    Custompage308152.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    UrlIntents.openUrl(Custompage308152.this.webView.getContext(), url);
                }

            }
        });
        Intent intent = this.getIntent();
        if (intent != null) {
            // getStringExtra can return null, which the next check handles along with the empty
            // string.
            navigationPage = intent.getStringExtra("com.mivorio.dev385961.app363563.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("") && isAssetPage(navigationPage)) {
            String baseUrl = "file:///android_asset/Custompage308152";
            baseUrl = baseUrl + navigationPage;
            this.webView.loadUrl(baseUrl);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(this.getString(R.string.Custompage308152_webview_content));
        }

        AdLoader.loadAd(this, this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE);
    }

    // Accepts a page suffix only if it does not step out of the page's asset folder.
    private static boolean isAssetPage(String page) {
        // Decoding first means an encoded "%2E%2E/x" becomes "../x", and backslashes are folded to
        // slashes, so "a\..\b" is also caught; trim() catches " .. " as well.
        String decoded = Uri.decode(page).replace('\\', '/');
        for (String segment : decoded.split("/")) {
            if ("..".equals(segment.trim())) {
                return false;
            }
        }
        return true;
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history in the same bundle that onCreate passes to restoreState when
        // no intent page is given.
        this.webView.saveState(outState);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // The page may have started loading before the menu existed, so the spinner is shown
        // retroactively.
        if (this.pageLoading) {
            this.showRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    // Returns true even with no WebView, so the refresh item is never passed on to
                    // the parent class.
                    this.webView.reload();
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onStart() {
        super.onStart();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only with no earlier page does the activity handle
        // the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    protected void onPause() {
        super.onPause();
        // Pauses and resumes the WebView along with the activity; cookie syncing is stopped and
        // started in the same pairs.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    protected void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE);
    }

    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the one used by both location requests; without a stored callback and
        // origin the result belongs to the parent class.
        if (permsRequestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
            boolean allowed = true;
            // An empty array, as when the request is interrupted, counts as refused; with results
            // {granted, denied} the loop stops at the second entry and allowed becomes false.
            if (grantResults.length > 0) {
                int count = grantResults.length;

                for (int index = 0; index < count; ++index) {
                    int result = grantResults[index];
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            } else {
                allowed = false;
            }

            // The last argument false asks WebView not to retain the decision, so the page is
            // asked about again later.
            this.geoCallback.invoke(this.geoOrigin, allowed, false);
            this.geoCallback = null;
            this.geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        }

    }

    private final class PageChromeClient extends WebChromeClient {
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB gives a 10 MB quota whatever
            // the current quota is.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Three paths: refuse outright while geolocation is off, allow at once when both
            // location permissions are held, otherwise store the callback and ask the user.
            if (!Custompage308152.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage308152.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage308152.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                Custompage308152.this.geoCallback = callback;
                Custompage308152.this.geoOrigin = origin;
                // With no rationale needed the system dialog is shown directly; otherwise an
                // explanation dialog comes first and only its OK button triggers the request.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage308152.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage308152.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    ActivityCompat.requestPermissions(Custompage308152.this, Custompage308152.locationPermissions, 1);
                } else {
                    String message = Custompage308152.this.getString(R.string.location_permission_request);
                    // One listener serves both buttons: negative refuses the stored origin,
                    // positive starts the permission request whose result arrives in
                    // onRequestPermissionsResult.
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int option) {
                            switch (option) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Custompage308152.this.geoCallback.invoke(Custompage308152.this.geoOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage308152.this, Custompage308152.locationPermissions, 1);
                            }

                        }
                    };
                    // Dismissing the dialog without a button refuses the origin the same way as
                    // the negative button.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            Custompage308152.this.geoCallback.invoke(Custompage308152.this.geoOrigin, false, false);
                        }
                    };
                    (new android.support.v7.app.AlertDialog.Builder(Custompage308152.this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                }
            }

        }
    }

    private final class PageWebViewClient extends WebViewClient {
        /**
         * Last URL routed by handleUrl; read only when an about:blank load arrives, to decide what
         * to retry.
         */
        String lastUrl;

        private PageWebViewClient() {
            this.lastUrl = "";
        }

        public final void onLoadResource(WebView view, String url) {
        }

        public final void onPageFinished(WebView view, String url) {
            Custompage308152.this.pageLoading = false;
            if (Custompage308152.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Custompage308152.this.refreshItem);
            }

            // Flushes cookies to persistent storage once each page finishes.
            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            Custompage308152.this.pageLoading = true;
            Custompage308152.this.showRefreshing();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Newer WebViews call this overload; older ones call the String overload, and both reach
         * handleUrl.
         */
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return this.handleUrl(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // A null or empty URL is blocked by returning true, so the WebView loads nothing.
            if (urlString != null && !urlString.equals("")) {
                return this.handleUrl(view, Uri.parse(urlString));
            } else {
                this.lastUrl = urlString;
                return true;
            }
        }

        /**
         * Any failure, including building the intent, shows a toast; handleUrl returns true for
         * SMS links whatever this returns.
         */
        private boolean launchSmsIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = UrlIntents.createSmsIntent(uri, scheme);
                Custompage308152.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Custompage308152.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * A failMessageId of 0 suppresses the toast; the link counts as handled by handleUrl
         * either way.
         */
        private boolean launchIntent(String action, Uri uri, int failMessageId) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                Custompage308152.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (failMessageId != 0) {
                    Toast.makeText(Custompage308152.this.getApplicationContext(), failMessageId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Returns true when the link is handled here or blocked, false when the WebView should
         * load it itself; checks run in order, so app links are tested before any scheme.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            if (UriChecks.isAppLink(uri)) {
                if (!UrlIntents.openAppLink(Custompage308152.this, uri)) {
                    Toast.makeText(Custompage308152.this.getApplicationContext(), Custompage308152.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.getDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The DIAL action opens the dialer with the number filled in rather than placing
                // the call.
                this.launchIntent("android.intent.action.DIAL", UriConverter.convert(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Custompage308152.this.handleExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.launchSmsIntent(UriConverter.convert(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Custompage308152.this.handleExternally) {
                String fullUrl = null;
                Uri fullUri = null;
                try {
                    if (UriChecks.loadsInWebView(uri)) {
                        this.lastUrl = urlString;
                        return false;
                    }
                    fullUri = UriConverter.toExternalUri(uri);
                    fullUrl = fullUri.toString();

                    try {
                        UrlIntents.openUrl(view.getContext(), fullUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Custompage308152.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = fullUrl;
                    return true;
                } catch (Exception e) {
                    // The WebView-loadable case only shows a toast and still returns true below,
                    // so that URL is not loaded.
                    if (UriChecks.loadsInWebView(uri)) {
                        Toast.makeText(Custompage308152.this.getApplicationContext(), Custompage308152.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.shorten(UriChecks.getDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                    } else if (fullUri != null) {
                        Toast.makeText(Custompage308152.this.getApplicationContext(), Custompage308152.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.getDisplayString(fullUri)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = fullUrl;
                        return true;
                    } else {
                        Toast.makeText(Custompage308152.this.getApplicationContext(), Custompage308152.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.getDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = urlString;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else {
                if (!"about:blank".equalsIgnoreCase(urlString)) {
                    this.lastUrl = urlString;
                    return false;
                } else {
                    // A blank page follows a special link: retry that link instead of showing the blank page.
                    Uri previousUri = Uri.parse(this.lastUrl);
                    boolean isSpecialScheme = false;
                    if (previousUri != null) {
                        String previousScheme = previousUri.getScheme();
                        // These schemes mean the previous link was meant for another app, so it is
                        // routed through handleUrl again rather than reloaded as a page.
                        if ("mivorio".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                            isSpecialScheme = true;
                        }
                    }

                    if (isSpecialScheme) {
                        this.handleUrl(view, previousUri);
                        return true;
                    } else {
                        // For an ordinary previous page, the WebView reloads it, and returning
                        // true stops about:blank from being shown.
                        view.loadUrl(this.lastUrl);
                        return true;
                    }
                }
            }
        }
    }
}
