/*
 * An activity that shows web content in a WebView and sends links with special schemes to other
 * apps. onCreate sets up the WebView and attaches two clients: ChromeClient handles geolocation
 * prompts and storage quota, and PageClient routes URLs and tracks page loading. It then loads a
 * page from the intent extra, from saved state or from a string resource, in that order of
 * preference. While a page loads, the pageLoading flag and the refreshItem menu entry keep the
 * refresh action view expanded. A geolocation prompt is held in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it for request code 1.
 */
package com.mivorio.dev385961.app363563;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

public class Custompage308127 extends MivorioActivity 
{
	/**
	 * Requested together under request code 1; onRequestPermissionsResult grants location only if
	 * every entry of this array comes back granted.
	 */
	private static String[] locationPermissions = { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * Holds the pending WebView geolocation answer between the prompt and the permission result;
	 * it is set together with geoOrigin and cleared after onRequestPermissionsResult invokes it.
	 */
	private android.webkit.GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	/**
	 * When true, handleUrl skips its sms branch and sends any link not matched by an earlier
	 * scheme through its external-open branch.
	 */
	private boolean openExternally = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
	 * created mid-load still shows the refresh view expanded.
	 */
	private boolean pageLoading = false;
	/**
	 * When false, geolocation stays off in the WebView settings and every prompt is denied at
	 * once.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	WebView webView;
	/**
	 * Color.WHITE here means not yet chosen; onCreate swaps it for AppColors.getColor(this).
	 */
	int customWindowColor = Color.WHITE;

	/**
	 * Static, so every instance of this activity shares one reachability object.
	 */
	private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();
	
	private class ChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize*2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			// Denies without asking; the third argument false tells the WebView not to keep this
			// answer for the origin.
			if (geolocationEnabled == false) {
				callback.invoke(origin, false, false);
				return;
			}
			
			// Both fine and coarse location must already be granted; if either is missing, the
			// code falls through to a permission request.
			if (ContextCompat.checkSelfPermission(Custompage308127.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && 
					ContextCompat.checkSelfPermission(Custompage308127.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// We've already been granted permission to use location services.
				callback.invoke(origin, true, false);
				return;
			}
			
			// Stored so that the dialog listeners below, or onRequestPermissionsResult, can answer
			// the WebView later.
			geoCallback = callback;
			geoOrigin = origin;
			
			if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage308127.this, Manifest.permission.ACCESS_FINE_LOCATION) || 
					ActivityCompat.shouldShowRequestPermissionRationale(Custompage308127.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// Explain why we're asking for permission
				
				String label = getString(R.string.location_permission_request);
				
				DialogInterface.OnClickListener okLaunchListener = new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// One listener serves both buttons. Positive starts the system request,
						// whose result arrives in onRequestPermissionsResult; negative denies at
						// once.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Request permission
							ActivityCompat.requestPermissions(Custompage308127.this, locationPermissions, 1);
							break;
	
						case DialogInterface.BUTTON_NEGATIVE:
							geoCallback.invoke(geoOrigin, false, false);
							break;
						}
					}
				};
				
				// Dismissing the dialog without a button counts as a denial, so the WebView prompt
				// is still answered.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						geoCallback.invoke(geoOrigin, false, false);
					}
				};
				
				new android.support.v7.app.AlertDialog.Builder(Custompage308127.this)
				.setMessage(label)
				.setPositiveButton(android.R.string.ok, okLaunchListener)
				.setNegativeButton(android.R.string.cancel, okLaunchListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
				return;
			}
			
			// No explanation needed. Request permission directly.
			ActivityCompat.requestPermissions(Custompage308127.this, locationPermissions, 1);
		}
	}
	
	/**
	 * Calls a public no-argument WebView method by its name through reflection. A missing method
	 * or a failing call is ignored. onPause and onResume call this with "onPause" and "onResume".
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// Do nothing.
			}
		}
	}
	
	private final class PageClient extends WebViewClient
	{
		/**
		 * Most recent URL handled or attempted; the about:blank branch of handleUrl parses it to
		 * replay or reload that navigation.
		 */
		String lastUrl = "";
		
		/**
		 * Records the URI before launching so that a later about:blank can replay it. Returns
		 * false after a toast if building or starting the intent throws.
		 */
		private boolean launchUriIntent(Uri uri, String scheme)
		{
			lastUrl = uri.toString();
			try {
				Intent intent = UrlIntents.createSmsIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		
		/**
		 * A messageId of 0 suppresses the toast on failure.
		 */
		private boolean launchIntent(String action, Uri uri, int messageId)
		{
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception ex) {
				if (messageId != 0) {
					Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}
		
		/**
		 * Returns true if URL handled.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			// Branch order matters: app links first, then the fixed schemes, then the
			// openExternally branch, then the webkit and about:blank cases. Returning true stops
			// the WebView from loading the URL.
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			// Check if this is an Mivorio Deep Link.
			if (UriChecks.isAppLink(uri)) {
				// A failed app link only shows a toast; the URL is still consumed.
				if (UrlIntents.openAppLink(Custompage308127.this, uri) == false) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme))
			{
				// The result of launchIntent is ignored, so tel links are consumed even when no
				// dialer exists.
				launchIntent(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (openExternally == false && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				// Launch sms intent.
				launchUriIntent(UriConverter.convert(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link); 
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (openExternally)
			{
				// Web links stay in the WebView; other links are converted to http and opened in a browser.
				Uri httpUri = null;
				String httpUrl = null;
				try {
					// URLs the WebView can load return false and stay in the app; any other URL is
					// converted and handed to an external app.
					if (UriChecks.loadsInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					// httpUri is assigned before httpUrl so that the catch block can tell whether
					// the conversion succeeded.
					httpUri = UriConverter.toExternalUri(uri);
					httpUrl = httpUri.toString();
					try {
						UrlIntents.openUrl(view.getContext(), httpUrl);
					}
					catch (ActivityNotFoundException ex) {
						// A missing browser still counts as handled, and lastUrl becomes the
						// converted URL.
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = httpUrl;
					return true;
				} catch (Exception ex1) {
					// Conversion or launch failed.
					if (UriChecks.loadsInWebView(uri)) {
						// Three failure cases: a WebView-loadable URI (shown shortened), a URI
						// whose conversion succeeded (shown as the converted form) and a URI whose
						// conversion failed (shown as is). All of them return true.
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.getDisplayString(uri))),
								Toast.LENGTH_SHORT).show();
					}
					else if (httpUri != null) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.failed_to_open_url, UriChecks.getDisplayString(httpUri)),
								Toast.LENGTH_SHORT).show();
						lastUrl = httpUrl;
						return true;
					}
					else {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.failed_to_open_url, UriChecks.getDisplayString(uri)),
								Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				}
			}

			// Let WebView handle this url.
			if ("file:///android_asset/webkit/".equals(url))
			{
				// The webkit asset URL passes straight through and leaves lastUrl unchanged.
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url))
			{
				// Re-dispatch the last special link, otherwise load the last url again.
				boolean redirect = false;
				// Example: if lastUrl is "tel:123", its scheme matches the list, so handleUrl runs
				// again and reopens the dialer instead of showing a blank page. For an ordinary
				// http lastUrl, the WebView reloads that URL instead.
				uri = Uri.parse(lastUrl);
				if (uri != null) {
					scheme = uri.getScheme();
					// Schemes handled above
					if ("mivorio".equals(scheme)
							|| "tel".equals(scheme)
							|| "mailto".equals(scheme)
							|| "geo".equals(scheme)
							|| "market".equals(scheme)
							|| "vnd.youtube".equals(scheme)
							|| "sms".equals(scheme)
							|| "smsto".equals(scheme))
					{
						redirect = true;
					}
				}
				if (redirect) {
					handleUrl(view, uri);
					return true;
				}
				// Don't allow changing to this url. Just reload.
				view.loadUrl(lastUrl);
				return true;
			}

			// Let WebView handle this url.
			lastUrl = url;
			return false;
		}
		
		@Override
		public void onLoadResource(WebView view, String url) 
		{			
		}
		
		@Override
		public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
		{
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) 
		{
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) 
		{
			pageLoading = false;
			// refreshItem is null until onCreateOptionsMenu has run.
			if (refreshItem != null) {
				// No longer refreshing
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Writes cookies to storage after each finished page.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favIcon) 
		{
			pageLoading = true;
			startRefreshing();
		}
		
		/**
		 * For SDK before 24
		 */
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is consumed, so the WebView does not navigate.
			if (url == null || url.equals(""))
			{
				// Empty urls are ignored.
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}
		
		/**
		 * For SDK 24+
		 */
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// On API 24+ the request form replaces the string form, and both go through handleUrl.
			return handleUrl(view, request.getUrl());
		}		
	}
	
	private static final String WEBVIEW_PREFIX = "file:///android_asset/Custompage308127";

	/**
	 * The expanded action view acts as the loading indicator; onPageFinished collapses it.
	 */
	protected final void startRefreshing()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage308127_activity_title);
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
	public String[] getParentClassNamesArray() 
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() 
	{
		// Reachability is checked against the "material" argument using the shared static
		// instance.
		return parentReachability.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
        if (customWindowColor == Color.WHITE) {
			customWindowColor = AppColors.getColor(this);
		}

		setToolbarTitle(R.string.Custompage308127_activity_title);

		// Must run before onPause, onResume or onPageFinished call
		// CookieSyncManager.getInstance(), which needs the instance to exist.
		CookieSyncManager.createInstance(this);

		webView = this.findViewById(R.id.webView1);
		
		webView.setWebChromeClient(new ChromeClient());
		// Geolocation is switched on only when the flag allows it; ChromeClient checks the same
		// flag.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);

		// Enable database and DOM storage.
		webView.getSettings().setDatabaseEnabled(true);
		// Builds the app's private databases directory from the package name.
		String databasePath = "/data/data/" +
    			getPackageName() +
    			"/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);

		// Allow third-party cookies and mixed content
		if (Build.VERSION.SDK_INT >= 21) {
			// Mixed content and third-party cookies are set only on API 21+, where these calls
			// exist.
			webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
	
		if (Build.VERSION.SDK_INT > 7) {
			// Enable plugins.
			webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
		}
		
		// Add zoom controls
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// A download first tries an ACTION_VIEW intent with the URL and MIME type; if no app
		// accepts it, the URL goes to UrlIntents.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {
	           public void onDownloadStart(String url, String userAgent,
	                                       String contentDisposition, String mimetype,
	                                       long contentLength) {
	               Intent intent = new Intent(Intent.ACTION_VIEW);
	               intent.setDataAndType(Uri.parse(url), mimetype); 
	               try {
	            	   startActivity(intent);
	               }
	               catch (ActivityNotFoundException ex) {
	            	   UrlIntents.openUrl(webView.getContext(), url); 
	               }
	           }
		});


  		// See if we know what file to open.
 		String navigationPage = "";
 		// The intent extra wins over saved state, and saved state wins over the default content
 		// string.
 		Intent intent = getIntent(); 		
 		if (intent != null) {
 	   		navigationPage = intent.getStringExtra("com.mivorio.dev385961.app363563.NAVIGATION_PAGE");
 		}
		if (navigationPage != null && !navigationPage.equals("")) {
			webView.loadUrl(WEBVIEW_PREFIX + navigationPage);
		}
		else {
			// If not, are we restoring the previous instance
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else {
				webView.loadUrl(getString(R.string.Custompage308127_webview_content));
			}
		}
		
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout, AdConfig.AdPosition.NONE);
	}
	
	
	
	/**
	 * Allow the user to hit the back button to return to previous pages in HTML content.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back walks the WebView history first and leaves the activity only when there is no page
		// to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) { 
			webView.goBack(); 
			return true; 
		} 
		return super.onKeyDown(keyCode, event); 
	}

	MenuItem refreshItem;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so that PageClient can expand and collapse it as pages load.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshing();
		}
        return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// Reloading triggers onPageStarted, which expands the refresh item again.
				webView.reload();
			}
            return true;
   		default:
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		// Reloads the ad into the same layout used in onCreate.
		AdLoader.loadAd(this, layout, AdConfig.AdPosition.NONE);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		if (webView != null) {
			invokeWebViewMethod("onPause");
		}
		// Paired with startSync in onResume, so cookies are not synced while the activity is
		// paused.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults) {
		
		// Only a request-code-1 result with a pending prompt is consumed; any other result goes to
		// the superclass.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean granted = false;
			// An empty result array, as from an interrupted request, counts as a denial.
			if (grantResults.length > 0) {
				// Check all the requested permissions are granted
				// (the API guarantees that the length of the result
				// array is equal to the requested permissions).
				granted = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			
			geoCallback.invoke(geoOrigin, granted, false);
			// Cleared so that a later result cannot answer the same prompt a second time.
			geoCallback = null;
			geoOrigin = null;
			return;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		if (webView != null) {
			invokeWebViewMethod("onResume");
		}
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// onCreate restores this state only when no navigation page extra is given.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}
	
    @Override
    protected void setContentView() 
    {
    	// The layout must contain webView1 and contentAdLayout, which onCreate looks up.
    	setContentView(R.layout.webview_main);
    }
}
