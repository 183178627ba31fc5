/*
 * Hosts a single WebView page and decides where each navigation goes. The first content is an
 * asset page named by an intent extra, else a restored WebView state, else a URL from a string
 * resource. PageWebViewClient sends some URL schemes to outside apps through intents; other URLs
 * either load in the WebView or open externally, depending on handleExternally. Page start and
 * finish expand and collapse the refresh menu item's action view, and pageLoading covers a menu
 * created mid-load. PageChromeClient keeps a geolocation callback and origin in fields across the
 * runtime permission request, and onRequestPermissionsResult answers and clears them.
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

public class Custompage308133 extends MivorioActivity {
    /**
     * Ties the request made in PageChromeClient to onRequestPermissionsResult; results carrying
     * any other code go to the superclass.
     */
    private final static int LOCATION_REQUEST_CODE = 1;
    /**
     * Both location permissions are requested together, and onRequestPermissionsResult grants the
     * origin only if every returned result is granted.
     */
    private static String[] locationPermissions = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Static, so one checker is shared by all instances; isParentReachable queries it with the key
     * "material".
     */
    private static MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();

    WebView webView;
    MenuItem refreshItem;
    int sequence = -1;

    private int lastIndex = -1;
    /**
     * When true, sms and smsto URLs reach the generic external branch of handleUrlOverride. When
     * false, launchUriIntent handles them and other URLs load in the WebView, with special
     * handling for about:blank.
     */
    private boolean handleExternally = true;
    /**
     * The callback and origin are kept from the prompt until onRequestPermissionsResult, which
     * invokes and then clears them. The dialog's Cancel and dismiss paths invoke the callback but
     * leave both fields set.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Set in onPageStarted and cleared in onPageFinished, so that onCreateOptionsMenu can show the
     * loading state when the menu is built after loading began.
     */
    private boolean pageLoading = false;

    /**
     * While false, onCreate leaves the WebView geolocation setting alone and every geolocation
     * prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Feeds all five zoom and viewport settings in onCreate, so one value turns pinch zoom and the
     * wide overview layout on or off together.
     */
    private boolean zoomEnabled = true;

    /**
     * Expanding the refresh item's action view is the loading indicator; onPageFinished collapses
     * it. Before the menu exists this does nothing, which is why onCreateOptionsMenu checks
     * pageLoading again.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage308133_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Custompage308133_activity_title);

        // Creates the sync manager that onPageFinished, onPause and onResume later fetch with
        // getInstance.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new PageChromeClient());

        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new PageWebViewClient());

        // Enable JavaScript support in the 'webView1' WebView view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookies are set only on API 21 and later.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Each download is first offered to any app that views the server's MIME type. If no
        // activity accepts it, the URL goes to UrlIntents.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Check if we can handle the content type
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // We couldn't start an Activity with that mimetype so we will try to open the
                    // url normally.
                    UrlIntents.openUrl(webView.getContext(), url);
                }
            }
        });

        // Picks the first content in priority order: a non-empty navigation extra, then saved
        // state, then the resource URL.
        String navigationPage = null;

        Intent appStartIntent = getIntent();

        if (appStartIntent != null) {
            navigationPage = appStartIntent.getStringExtra("com.mivorio.dev385961.app363563.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            webView.loadUrl("file:///android_asset/Custompage308133" + navigationPage);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Custompage308133_webview_content));
        }

        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Kept so the WebView client callbacks can expand or collapse it later.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading)
            updateRefreshItem();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE);
    }

    /**
     * lastUrl records the last URL this client acted on, so an about:blank navigation can replay
     * it.
     */
    private final class PageWebViewClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Returns true when the activity has dealt with the URL itself and false when the WebView
         * should load it. App links are checked first, then the fixed schemes, and only then the
         * handleExternally branch or the in-WebView path.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String strUrl = uri.toString();

            // App links count as handled even when opening fails; a toast reports the failure.
            if (UriChecks.isAppLink(uri)) {
                if (!UrlIntents.openAppLink(Custompage308133.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The tel URI is converted to a dial URI and opened with ACTION_DIAL, so the
                // dialer opens without placing the call.
                launchIntentWithFallback(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!handleExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(UriConverter.convert(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (handleExternally) {
                String newUrlString = null;
                Uri newUri = null;

                try {
                    // URIs that loadsInWebView accepts stay in the WebView and become lastUrl.
                    if (UriChecks.loadsInWebView(uri)) {
                        lastUrl = strUrl;
                        return false;
                    }

                    // Other URIs are converted and opened outside. A missing handler only shows a
                    // toast, and the navigation is still consumed.
                    newUri = UriConverter.toExternalUri(uri);
                    newUrlString = newUri.toString();

                    try {
                        UrlIntents.openUrl(view.getContext(), newUrlString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = newUrlString;
                    return true;
                } catch (Exception e) {
                }

                // Reached only after an exception in the try block. The toast names the shortened
                // original for web-loadable URIs, the converted URI if conversion succeeded (which
                // then becomes lastUrl), and otherwise the original.
                if (UriChecks.loadsInWebView(uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
                else if (newUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayString(newUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = newUrlString;
                    return true;
                } else
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayString(uri)), Toast.LENGTH_SHORT).show();

                // Even after a failure the navigation is consumed, so the WebView never loads it.
                lastUrl = strUrl;
                return true;
            } else {
                // This asset URL loads as is and, unlike other URLs, leaves lastUrl unchanged.
                if ("file:///android_asset/webkit/".equals(strUrl))
                    return false;

                // about:blank replays lastUrl. If lastUrl's scheme is one of the listed launchable
                // schemes, it runs through this method again; otherwise it reloads in the WebView.
                // For example, a lastUrl of "geo:0,0" yields scheme geo, which is launchable, so
                // the map intent is sent again.
                if ("about:blank".equalsIgnoreCase(strUrl)) {
                    uri = Uri.parse(lastUrl);

                    if (uri != null)
                        scheme = uri.getScheme();
                    else
                        scheme = "";

                    boolean launchable = ("mivorio".equals(scheme) ||
                            "tel".equals(scheme) ||
                            "mailto".equals(scheme) ||
                            "geo".equals(scheme) ||
                            "market".equals(scheme) ||
                            "vnd.youtube".equals(scheme) ||
                            "sms".equals(scheme) ||
                            "smsto".equals(scheme));

                    if (launchable) {
                        handleUrlOverride(view, uri);
                        return true;
                    } else {
                        view.loadUrl(lastUrl);
                        return true;
                    }
                }

                // Any other URL loads normally and is recorded for a later about:blank replay.
                lastUrl = strUrl;
                return false;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String strUrl) {
            // A null or empty URL is consumed so nothing loads, and lastUrl takes that value.
            if (strUrl == null || strUrl.equals("")) {
                lastUrl = strUrl;
                return true;
            }

            // Older string-based callback: parses the URL and shares the same routing.
            return handleUrlOverride(view, Uri.parse(strUrl));
        }

        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24 and later callback: routes the request's URI through the same method.
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String strUrl) {
            return super.shouldInterceptRequest(webView, strUrl);
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag, hides the indicator and flushes cookies to storage once the
            // page is done.
            pageLoading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The loading flag is set before the indicator update, so a menu built during the load
            // also shows it.
            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Records the URI before launching so about:blank can replay it. Any exception from
         * building or starting the SMS intent becomes a toast and a false result;
         * handleUrlOverride returns true either way.
         */
        private boolean launchUriIntent(Uri uri, String schemeName) {
            lastUrl = uri.toString();

            try {
                Intent intent = UrlIntents.createSmsIntent(uri, schemeName);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Records the URI as lastUrl first, then starts the intent. An errorMsgResource of 0 turns
         * off the failure toast, and false is returned whenever startActivity throws.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int errorMsgResource) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMsgResource != 0) {
                    Toast.makeText(getApplicationContext(), errorMsgResource, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }
    }

    private final class PageChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                                  long currentQuota, long estimatedSize, long totalUsedQuota,
                                                  WebStorage.QuotaUpdater quotaUpdater) {
            // The quota grows to twice the estimated need. For example, an estimate of 5 MB gives
            // a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Denied without being retained, so the page is asked again on its next request.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Check if permission has already been given
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage308133.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Custompage308133.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Allowed for this request only, since retain is false.
                callback.invoke(origin, true, false);
                return;
            }

            // Save the callback for now, bring up the permission request to the user
            geoCallback = callback;
            geoOrigin = origin;

            // Check if we should bring up a UI to let the user know why the app is asking for this permission
            if (ActivityCompat.shouldShowRequestPermissionRationale( Custompage308133.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale( Custompage308133.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) ) {
                String message = getString(R.string.location_permission_request);

                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Custompage308133.this, locationPermissions, LOCATION_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };

                android.support.v7.app.AlertDialog alert =
                        new android.support.v7.app.AlertDialog.Builder(Custompage308133.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogListener)
                                .setNegativeButton(android.R.string.cancel, dialogListener)
                                .setOnCancelListener(cancelListener)
                                .create();

                alert.show();
            } else {
                // Go ahead and ask for permission
                ActivityCompat.requestPermissions(Custompage308133.this, locationPermissions, LOCATION_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Handled only when the code matches and a prompt is pending; anything else goes to the
        // superclass.
        if (requestCode == LOCATION_REQUEST_CODE && geoCallback != null && geoOrigin != null) {
            // Check the results
            boolean granted = false;
            // An empty result array, as when the request is interrupted, leaves granted false. Any
            // single non-granted entry also denies: [GRANTED, DENIED] gives false.
            if (grantResults.length > 0) {
                boolean failed = false;

                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        failed = true;
                        break;
                    }
                }

                granted = !failed;
            }

            // Clearing both fields after answering means a later result for the same code falls
            // through to the superclass.
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * If Android's Back key hit and the web history is not empty
     * then go back a page.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history; only at its start does the default key handling
        // run.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Guards against a menu click arriving before onCreate has assigned the WebView.
                if (webView != null) {
                    webView.reload();
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called when the activity loses foreground state, for example while
     * an activity's dialog is displayed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView's own work through reflection, then stops cookie syncing; onResume
        // undoes both in the same order.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    // Calls a no-argument WebView method by name, ignoring failures.
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only a public method with no parameters. The three checked
                // reflection exceptions are caught, so a name the WebView lacks does nothing.
                Method method = WebView.class.getMethod(methodName);

                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
    /* (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the WebView history into the activity bundle; onCreate restores it only when no
        // navigation extra is present.
        webView.saveState(bundle);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // Provides the layout that holds the webView1 and contentAdLayout views looked up by id in
        // onCreate.
        setContentView(R.layout.webview_main);
    }
}
