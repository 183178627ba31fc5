/*
 * Shows a page in a WebView inside a toolbar activity. The start page comes from an intent extra
 * pointing into bundled assets, otherwise from saved state, otherwise from a string resource. A
 * private WebViewClient routes each navigation: web URLs stay in the view, while internal links,
 * dial, mail, map, store and other schemes go to outside apps through intents, with a toast when
 * no app answers. A private WebChromeClient grants database quota and handles geolocation prompts,
 * keeping the callback and origin in fields until the runtime permission result arrives in
 * onRequestPermissionsResult. The loading flag and the refresh menu item are shared between the
 * page callbacks and the options menu.
 */
package com.mivorio.dev385961.app363563;

import android.Manifest;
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

public class Custompage308157 extends MivorioActivity
{
    int pendingState = -1;

    /** Called when the activity is first created. */
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Custompage308157_activity_title);

		// CookieSyncManager.getInstance() is called in onPageFinished, onResume and onPause, and
		// it fails unless createInstance has run first, so this must come before any of them.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);		
		// Routes database quota requests and geolocation prompts to PageChromeClient.
		webView.setWebChromeClient(new PageChromeClient());

		// geolocationEnabled is declared false and nothing shown here changes it, so as declared
		// this branch is skipped and the prompt handler denies every origin.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);

		if (android.os.Build.VERSION.SDK_INT >= 21) {
			// Allow mixed content HTTP/HTTPS resources.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON); 
		}

		// zoomEnabled drives pinch zoom, zoom support, overview mode and the wide viewport
		// together, while the on-screen zoom buttons are always hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// The WebView saves no downloads itself; the URL and MIME type are offered to any app that
		// can view them, and if none is found the bare URL goes to UrlIntents.openUrl.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);

				intent.setDataAndType(Uri.parse(url), mimeType);

				try
				{
					startActivity(intent);
				}
				catch(ActivityNotFoundException ex)
				{
					// Pass the URL off 
					UrlIntents.openUrl(webView.getContext(), url);
				}
			}
		});

		// Load the page
		String pageToLoad = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			pageToLoad = intent.getStringExtra("com.mivorio.dev385961.app363563.NAVIGATION_PAGE");
		}

		// A non-empty extra wins over saved state, so a navigation intent replaces any restored
		// history; null and "" both fall through.
		if ((pageToLoad != null) && !pageToLoad.equals(""))
		{
			// Load the page passed in the intent
            webView.loadUrl("file:///android_asset/Custompage308157" + pageToLoad);
		}
		else if (savedInstanceState != null)  
		{ 
			/* Restore the previous URL and history stack */ 
			webView.restoreState(savedInstanceState); 
		} 
		else
		{
			webView.loadUrl(getString(R.string.Custompage308157_webview_content));
		} 

        // Ads load into the contentAdLayout container with no ad style; onDelayedAdLoad repeats
        // the same call.
        AdLoader.loadAd(
                this,
                findViewById(R.id.contentAdLayout),
                AdConfig.AdPosition.NONE);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage308157_activity_title);
	}
	
	/**
	 * lastUrl holds the most recent URL this client let load or sent to another app, so an
	 * about:blank navigation can replay it.
	 */
	private final class PageWebViewClient extends WebViewClient
	{
		String lastUrl = "";

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
        	// loading is set before the indicator is shown so onCreateOptionsMenu, if it runs
        	// later, can show it again.
        	loading = true;
        	showLoadingIndicator();
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
        	loading = false;
            // refreshItem stays null until onCreateOptionsMenu runs, so a page that finishes
            // before the menu exists skips this step.
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
			// Cookies are flushed at the end of each page load so cookies the page set are saved.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Records the target as lastUrl before trying, and returns true only if startActivity did
		 * not throw. An errorMsg of 0 suppresses the toast. Callers in handleUrl ignore the result
		 * and always report the navigation as handled.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMsg)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch(Exception e)
			{
				// No app, can't perform the action
				if (errorMsg != 0)
				{
					Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		/**
		 * Works like launchIntent, but UrlIntents.createSmsIntent builds the intent from the URI and
		 * its scheme, and the failure toast is fixed.
		 */
		private boolean launchUri(Uri uri, String scheme)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = UrlIntents.createSmsIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch(Exception e)
			{
				// No app, can't perform the action
				Toast.makeText(
						getApplicationContext(),
						R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Returns true when the navigation is handled here and the WebView must not load it, and
		 * false to let the WebView load it. Checks run in order and the first match wins. Because
		 * handleUnknownSchemes is declared true, the unknown-scheme branch takes every URI left
		 * after vnd.youtube, so the asset and about:blank cases below run only when the flag is
		 * false.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String url = uri.toString();

			// Internal links are always reported as handled, even when UrlIntents.openAppLink
			// fails; the toast is the only sign of failure.
			if (UriChecks.isAppLink(uri))
			{
				if (!UrlIntents.openAppLink(Custompage308157.this, uri))
				{
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url, UriChecks.getDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
				}
				
				lastUrl = uri.toString();
				return true;
			}
			else if("tel".equals(scheme))
			{
				// The tel URI is rewritten by UriChecks.toDialUri, then converted, and opened with
				// ACTION_DIAL, which shows the number in the dialer instead of calling it.
				launchIntent(
						Intent.ACTION_DIAL,
						UriConverter.convert(UriChecks.toDialUri(uri), 5432),
						R.string.dialer_not_available);
				return true;
			}
			else if (!handleUnknownSchemes && (
					"sms".equals((scheme)) ||
					"smsto".equals(scheme)) )
			{
				// sms and smsto reach this branch only when handleUnknownSchemes is false;
				// otherwise they fall through to the unknown-scheme branch below.
				launchUri(UriConverter.convert(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				launchIntent(
						Intent.ACTION_VIEW,
						UriConverter.convert(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				launchIntent(
						Intent.ACTION_VIEW,
						UriConverter.convert(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				launchIntent(
						Intent.ACTION_VIEW,
						UriConverter.convert(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				launchIntent(
						Intent.ACTION_VIEW,
						UriConverter.convert(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			}
			else if (handleUnknownSchemes)
			{
				Uri convertedUri = null;
				String convertedUrl = null;
				try
				{
					// Web URIs are left for the WebView to load, and the URL is remembered.
					if (UriChecks.loadsInWebView(uri))
					{
                        lastUrl = url;
						return false;						
					}

					// Unknown schemes.
					convertedUri = UriConverter.toExternalUri(uri);
					convertedUrl = convertedUri.toString();
					
					try
					{
						UrlIntents.openUrl(view.getContext(), convertedUrl);
					}
					catch(ActivityNotFoundException e)
					{
						// No app found to display the page
						Toast.makeText(
								getApplicationContext(),
								R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}

					lastUrl = convertedUrl;
					return true;
				}
				catch (Exception e)
				{
					// Which toast appears depends on how far the try got. Web URIs get a
					// description formatted for display. A URI that was already normalized is
					// described, and remembered, by its converted form. Any other URI is described
					// as it stands. Every path returns true, so the failed target never loads in
					// the view.
					if (UriChecks.loadsInWebView(uri))
					{
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.getDisplayString(uri))),
								Toast.LENGTH_SHORT).show();
					}
					else if (convertedUri != null)
					{
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.failed_to_open_url, UriChecks.getDisplayString(convertedUri)),
								Toast.LENGTH_SHORT).show();
						
						lastUrl = convertedUrl;
						return true;
					}
					else
					{
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.failed_to_open_url, UriChecks.getDisplayString(uri)),
								Toast.LENGTH_SHORT).show();
					}

					lastUrl = url;
					return true;
				}
			}
			else if ("file:///android_asset/webkit/".equals(url))
			{
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url))
			{
				// Re-handle or reload the last URL
				uri = Uri.parse(this.lastUrl);
				if (uri != null)
				{
					boolean rehandle = false;
					scheme = uri.getScheme();
					if ("mivorio".equals(scheme) ||
							"tel".equals(scheme) ||
							"mailto".equals(scheme) ||
							"geo".equals(scheme) ||
							"market".equals(scheme) ||
							"vnd.youtube".equals(scheme) ||
							"sms".equals(scheme) ||
							"smsto".equals(scheme))
					{
						rehandle = true;
					}

					if (rehandle)
					{
						// This recursion cannot come back to this branch, because the URI has one
						// of the listed schemes and so is never about:blank.
						handleUrl(view, uri);
						return true;
					}
				}

				view.loadUrl(lastUrl);
				return true;
			}

			// A URL that matched no branch loads in the view and becomes the URL to replay.
			lastUrl = url;
			return false;
		}
		
		/**
		 * WebView versions from API 24 on call this overload instead of the string form; both send
		 * the URL to handleUrl.
		 */
		@Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());

        }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is reported as handled and stored as lastUrl without going
			// through handleUrl.
			if (url != null && !url.equals(""))
			{
				return handleUrl(view, Uri.parse(url));
			}
			
			lastUrl = url;
            return true;
        }

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}
	}
		
	/**
	 * Looks up a public WebView method with no arguments by name through reflection and calls it
	 * on webView. A missing method, a null webView or a failed call is silently ignored, so on
	 * platforms without the method nothing happens.
	 */
	private void invokeWebViewMethod(String methodName) { 
	    Method webViewMethod = null; 
	    try { 
	        webViewMethod = WebView.class.getMethod(methodName); 
	    } catch (NoSuchMethodException e) { 
	        // Ignore
	    }

	    try {
			if (webViewMethod != null && webView != null) {
                webViewMethod.invoke(webView);
			}
		} catch (IllegalAccessException e) {
			// Ignore
		} catch (InvocationTargetException e) {
			// Ignore
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		invokeWebViewMethod("onResume");

		// Cookie syncing runs only while the activity is in the foreground; onPause stops it.
		CookieSyncManager.getInstance().startSync();
	}
	
	/**
	 * Saves the back/forward list that onCreate restores when the intent carries no page extra.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) { 
		super.onSaveInstanceState(outState);
	    /* Save the internal state of the WebView */ 
		webView.saveState(outState); 
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
	}
	
	private final class PageChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Each request grants twice the estimated size: an estimate of 5 MB sets the quota to
			// 10 MB.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

    	@Override
    	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
    	{
    		if (geolocationEnabled)
    		{
    			// The origin is allowed at once only if both fine and coarse location are granted;
    			// the third argument, false, stops the WebView from remembering the decision.
    			if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage308157.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
    					android.support.v4.content.ContextCompat.checkSelfPermission(Custompage308157.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    			{
    				callback.invoke(origin, true, false);
    			}
    			else
    			{
    				// The answer arrives later, in the dialog listeners or in
    				// onRequestPermissionsResult, so the callback and origin are kept in fields; a
    				// second prompt before that answer overwrites them.
    				geoCallback = callback;
    				geoOrigin = origin;
    				
    				// If a rationale should be shown for either permission, a dialog explains
    				// first; its positive button requests the permissions, and the negative button
    				// or a cancel denies the origin.
    				if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage308157.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) || 
    						ActivityCompat.shouldShowRequestPermissionRationale(Custompage308157.this,
    	                            Manifest.permission.ACCESS_COARSE_LOCATION))
    				{
                		String message = getString(R.string.location_permission_request);

                		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							switch (which){
    							case DialogInterface.BUTTON_POSITIVE:
    								// Request code 1 matches case 1 in onRequestPermissionsResult.
    								ActivityCompat.requestPermissions(Custompage308157.this,
    			                            locationPermissions,
    			                            1);
    								break;

    							case DialogInterface.BUTTON_NEGATIVE:
    								geoCallback.invoke(geoOrigin, false, false);
    								break;
    							}
    						}			
                		};
                		
                		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
    						@Override
    						public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
    						}
                		};
                		
                		new android.support.v7.app.AlertDialog.Builder(Custompage308157.this)
				        	.setMessage(message)
				        	.setPositiveButton(android.R.string.ok, listener)
				        	.setNegativeButton(android.R.string.cancel, listener)
				        	.setOnCancelListener(cancelListener)
				        	.create()
				        	.show();
    				}
    				else
    				{
                        ActivityCompat.requestPermissions(Custompage308157.this,
                                locationPermissions,
                                1);
    				}
    			}
    		}
    		else
    		{
    			callback.invoke(origin, false, false);
    		}
    	}
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The item is captured here; if a load already started before the menu existed, the
        // indicator is shown now.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Does nothing until the menu has created refreshItem.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
	{
    	super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Navigate back in the WebView history before leaving the page
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(
                this,
                findViewById(R.id.contentAdLayout),
                AdConfig.AdPosition.NONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
        // The refresh item counts as handled even when there is no WebView to reload.
        case R.id.refresh:
            if (webView != null) {
                webView.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The same two permissions are checked in the prompt handler and requested together.
     */
    private static String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:

			// We only care about set callbacks.
			if (geoCallback == null || geoOrigin == null) {
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
			}

			// Access is granted only if at least one result came back and every result is a grant;
			// an empty result array counts as denied.
			boolean granted = false;
			if (grantResults.length > 0) {
				granted = true;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}

			// Report the result without retaining the decision.
			geoCallback.invoke(geoOrigin, granted, false);

			// Clearing the fields means a later result with no new prompt goes to super, so a used
			// callback is never answered twice.
			geoCallback = null;
			geoOrigin = null;

			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}
	
	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    /**
     * Controls routing in handleUrl: when true, every non-web URI without its own branch, sms and
     * smsto included, is normalized and sent to an outside app.
     */
    private boolean handleUnknownSchemes = true;
    private boolean loading = false;
    MenuItem refreshItem;
    WebView webView;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Set by the geolocation prompt handler and cleared after the permission result; both must be
     * non-null for case 1 to report a decision.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    private int pendingIndex = -1;
}
