/*
 * Hosts a WebView that shows a bundled asset page named by an intent extra, a restored session, or
 * a start URL from resources, and routes each navigation either into the WebView or out to another
 * app. UrlOverrideClient makes that routing decision per link and records the latest URL in
 * lastUrl, which it replays when an about:blank navigation arrives. ChromeClient answers
 * storage-quota and geolocation prompts; a geolocation callback that needs a runtime permission is
 * parked in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult or a
 * rationale dialog answers it. Lifecycle hooks forward pause and resume to the WebView and start
 * or stop cookie syncing, while page start and finish expand or collapse the refresh menu item as
 * a loading indicator.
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

public class Custompage308129 extends MivorioActivity {

	WebView webView;
	MenuItem refreshMenuItem;
	
	int unusedCounter = -1;	// Unused
	private int unusedFlag = -1;

	/**
	 * When true, handleUrl skips the sms/smsto branch and hands every link that
	 * UriChecks.loadsInWebView rejects to an external app.
	 */
	private boolean externalLinksOnly = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built mid-load still shows the indicator.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handler; when false
	 * every origin is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives five zoom-related WebSettings together in onCreate.
	 */
	private boolean zoomEnabled = true;
	
	private final class UrlOverrideClient extends WebViewClient {
		/**
		 * Most recent URL this client handled or let through; read when about:blank arrives to
		 * decide whether to re-dispatch or reload.
		 */
		String lastUrl = "";

		/**
		 * Records lastUrl before trying, so a later about:blank can re-dispatch the same link; any
		 * exception from building or starting the intent shows a toast and returns false.
		 */
		private boolean launchIntent(Uri url, String scheme) {
			lastUrl = url.toString();
			Intent intent = null;
			try {
				intent = UrlIntents.createSmsIntent(url, scheme);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		/**
		 * Returns true when the navigation is consumed (sent to another app, redirected or
		 * dropped) and false to let the WebView load it. Checks run in order: app links, tel,
		 * sms/smsto, mailto, geo, market and vnd.youtube, then the externalLinksOnly branch or the
		 * in-WebView branch.
		 */
		private boolean handleUrl(WebView view, Uri url) {
			String scheme = url.getScheme();
			String urlStr = url.toString();

			// App links are consumed even when opening fails; the toast then names the link's
			// display string.
			if (UriChecks.isAppLink(url)) {
				if (!UrlIntents.openAppLink(Custompage308129.this, url)) { 
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayString(url)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = url.toString();
				return true;
			}
			
			if ("tel".equals(scheme)) {
				launchActivityWithFallback(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(url), 5432),
				R.string.dialer_not_available);
				return true;
			}

			// In externalLinksOnly mode sms links fall through to the external branch below
			// instead.
			if (!externalLinksOnly && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntent(UriConverter.convert(url, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				launchActivityWithFallback(Intent.ACTION_VIEW, UriConverter.convert(url, 5418),
				R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchActivityWithFallback(Intent.ACTION_VIEW, UriConverter.convert(url, 5418),
				R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchActivityWithFallback(Intent.ACTION_VIEW, UriConverter.convert(url, 5432),
				R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchActivityWithFallback(Intent.ACTION_VIEW, UriConverter.convert(url, 5383),
				R.string.no_app_found_to_open_url);
				return true;
			}

			if (externalLinksOnly) {
				Uri uri = null;
				String uriString = null;
				try {
					// Links the WebView can load stay inside it even in this mode.
					if (UriChecks.loadsInWebView(url)) {
						lastUrl = urlStr;
						return false;
					}
					// A missing handler app only toasts; the method still returns true so the
					// WebView does not try the converted URI.
					uri = UriConverter.toExternalUri(url);
					uriString = uri.toString();
					try {
						UrlIntents.openUrl(view.getContext(), uriString);
					} catch (ActivityNotFoundException anfe) {
						Toast.makeText(getApplicationContext(),
								R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
								.show();
					}
					lastUrl = uriString;
					return true;
				} catch (Exception ex) {
					if (UriChecks.loadsInWebView(url)) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriChecks.shorten(UriChecks.getDisplayString(url))), Toast.LENGTH_SHORT).show();
						lastUrl = urlStr;
					} else if (uri != null) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriChecks.getDisplayString(uri)), Toast.LENGTH_SHORT)
								.show();
						lastUrl = uriString;
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriChecks.getDisplayString(url)), Toast.LENGTH_SHORT).show();
						lastUrl = urlStr; 
					}
					return true;
				}
			} else {
				// This asset URL always loads in the WebView and leaves lastUrl unchanged.
				if ("file:///android_asset/webkit/".equals(urlStr)) {
					return false; 
				}
				// about:blank is never loaded as such: if lastUrl has one of the schemes listed
				// below (for example tel) it is run through handleUrl again, otherwise lastUrl is
				// reloaded in the WebView.
				if ("about:blank".equalsIgnoreCase(urlStr)) {
					Uri uri = Uri.parse(lastUrl);
					String uriScheme = null;
					boolean overrideLoading = false;
					if (uri != null) {
						uriScheme = uri.getScheme();
						overrideLoading = "mivorio".equals(uriScheme) || "tel".equals(uriScheme) || "mailto".equals(uriScheme)
								|| "geo".equals(uriScheme) || "market".equals(uriScheme) || "vnd.youtube".equals(uriScheme)
								|| "sms".equals(uriScheme) || "smsto".equals(uriScheme);
					}
					if (overrideLoading){
						handleUrl(view, uri);
						return true;
					} else {
						view.loadUrl(lastUrl);
						return true;
					}
				}
				// Any remaining URL is remembered and loaded by the WebView.
				lastUrl = urlStr;
				return false; 
			}
		}

		/**
		 * A failMsgId of 0 suppresses the toast; handleUrl ignores the result and consumes the
		 * link either way.
		 */
		private boolean launchActivityWithFallback(String action, Uri uri, int failMsgId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (0 != failMsgId) { 
					Toast.makeText(getApplicationContext(), failMsgId, Toast.LENGTH_SHORT).show(); 
				}
				return false;
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}


		@Override
		public void onPageFinished(WebView view, String url) {
			// Collapsing the refresh action view removes the loading indicator, and the cookie
			// sync persists cookies set by the finished page.
			pageLoading = false;
			if (refreshMenuItem != null ) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			CookieSyncManager.getInstance().sync();
		}


		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			showLoadingIndicator();
		}


		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Newer-API overload; both overloads share handleUrl so routing is identical on every
			// API level.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed and stored as lastUrl without any load.
			if (url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			} else {
				lastUrl = url;
				return true;
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private final class ChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated need, e.g. an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2); // Double the quota.
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// With both location permissions already held, the origin is allowed at once; the
				// final false means the decision is not retained.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage308129.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
						PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage308129.this,
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
					return;
				}
				// Stored because the answer comes later from onRequestPermissionsResult or the
				// dialog; a new prompt replaces an earlier pending one.
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;
				// When the system asks for no rationale on either permission, it requests
				// directly; otherwise it first shows an explanation dialog.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage308129.this,
						Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(
						Custompage308129.this, Manifest.permission.ACCESS_COARSE_LOCATION)){
					ActivityCompat.requestPermissions(Custompage308129.this, locationPermissions, 1);
				} else {
					String message = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Custompage308129.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Declining or cancelling the dialog denies the origin without
									// asking the system.
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
							}
						}
					};
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};
					new android.support.v7.app.AlertDialog.Builder(Custompage308129.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
					return;
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}	

	/**
	 * Calls a public no-argument WebView method by name through reflection; it does nothing when
	 * webView is null, and lookup or invocation errors are swallowed so a missing method is a
	 * no-op.
	 */
	private void invokeWebViewMethod(String method) {
		if (webView == null) {
			return;
		}

		try {
			WebView.class.getMethod(method).invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Custompage308129_activity_title);

		// Must run before onResume, onPause and onPageFinished call CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);

		// Both clients are attached before any load below so the first navigation is already
		// routed.
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled){
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new UrlOverrideClient());
		

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);

		// From API 21 on, mixed content uses compatibility mode and third-party cookies are
		// accepted for this WebView.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		

		// Opens a download by viewing its URL with the reported MIME type; if no app handles that,
		// it falls back to UrlIntents.openUrl with the plain URL.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                	startActivity(intent);
                } catch (ActivityNotFoundException e) {
                	UrlIntents.openUrl(Custompage308129.this.webView.getContext(), url);
                }
            }
		});

		String navPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra may return null, which the check below treats like an empty extra.
			navPage = intent.getStringExtra("com.mivorio.dev385961.app363563.NAVIGATION_PAGE");
		}

		if (navPage != null && !navPage.equals("")) {
            webView.loadUrl("file:///android_asset/Custompage308129" + navPage);
		} else {
			if (savedInstanceState != null) { 
				webView.restoreState(savedInstanceState);
			} else {
                webView.loadUrl(getString(R.string.Custompage308129_webview_content));
			}
		}
		AdLoader.loadAd(Custompage308129.this, findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so page callbacks can expand or collapse it; if a load began before the menu
		// existed, the indicator is shown now.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (pageLoading) {	
			showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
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
	protected void onResume() {
		super.onResume();
		// Pause and resume are forwarded to the WebView and cookie syncing is stopped and started
		// in step.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and only leaves the activity when there is
		// none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves WebView history into the bundle that onCreate restores when no navigation extra is
		// given.
		webView.saveState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh is reported as handled even when there is no WebView to reload.
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				webView.reload();
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(Custompage308129.this, findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Both request sites use request code 1, which onRequestPermissionsResult checks before
	 * answering the pending callback.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Grants only when results are non-empty and every entry is granted, e.g. {GRANTED, DENIED}
	 * gives false; the pending fields are cleared afterwards so a later result with code 1 goes to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean granted = true;
			if (grantResults.length > 0){
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			} else {
				// empty results count as denied
				granted = false;
			}

			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage308129_activity_title);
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
	 * Shared by all instances of this activity.
	 */
	private static ParentReachability parentHelper = new ParentReachability();

	@Override
	protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Expands the refresh item's action view as the loading indicator; before the menu exists it
	 * does nothing.
	 */
	protected final void showLoadingIndicator() {
		if (refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}
}
