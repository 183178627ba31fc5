/*
 * Hosts a single WebView page screen: onCreate configures the WebView (JavaScript, storage, zoom,
 * cookies, downloads) and picks the start page from an intent extra, saved state or a string
 * resource. PageWebViewClient decides for each navigation whether the WebView loads it or another
 * app or the browser handles it. It records the last handled address in lastUrl so that a later
 * about:blank can replay it. PageChromeClient answers geolocation prompts, parking the WebView
 * callback and origin in geoCallback and geoOrigin until onRequestPermissionsResult delivers the
 * answer for request code 1. Lifecycle hooks pause and resume the WebView and cookie syncing, and
 * the loading flag plus refreshItem tie page progress to the options menu.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Custompage308154 extends MivorioActivity
{
	/**
	 * Requested together under request code 1; onRequestPermissionsResult allows geolocation only
	 * when every entry comes back granted.
	 */
	static private String[] locationPermissions = new String[]{ "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };

	/**
	 * Set only while a permission request or rationale dialog is pending and cleared once
	 * onRequestPermissionsResult answers it; the dialog listeners read these fields rather than
	 * the prompt method's parameters.
	 */
	private GeolocationPermissions.Callback geoCallback;
	private String geoOrigin;
	/**
	 * Private and never assigned in this class, so it stays false: onCreate leaves WebView
	 * geolocation off and every prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;

	WebView webView;
	MenuItem refreshItem;
	int menuState = -1;

	private int requestCode = -1;
	/**
	 * Chooses between two routing modes in handleUrl: true sends non-internal addresses to the
	 * browser, while false lets the WebView load them and enables the sms branch and the
	 * about:blank replay.
	 */
	private boolean useExternalHandler = true;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
	 * created mid-load still gets showRefreshIndicator.
	 */
	private boolean loading = false;
	/**
	 * Feeds all the zoom and viewport settings in onCreate at once.
	 */
	private boolean zoomEnabled = true;
	static private ParentReachability reachabilityChecker = new ParentReachability();

	public Custompage308154()
	{
		geoCallback = null;
		geoOrigin = null;
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it, silently ignoring a
	 * missing method or a failure; it does nothing before onCreate has set webView.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				Method webviewMethod = WebView.class.getMethod(methodName);
				webviewMethod.invoke(webView);
			}
			catch (InvocationTargetException e){}
			catch (NoSuchMethodException e){}
			catch (IllegalAccessException e){}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The saved history is what onCreate hands to restoreState when no navigation page extra
		// is present.
		webView.saveState(savedInstanceState);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Custompage308154_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Custom Page";
	}

	private final class PageWebViewClient extends WebViewClient
	{
		/**
		 * Starts empty so that Uri.parse on the about:blank path has something to parse before any
		 * navigation has been recorded.
		 */
		String lastUrl = "";

		/**
		 * Returns true when the navigation was dealt with here (another app, the browser, a toast
		 * or a reload) and false to let the WebView load it itself. Special URLs and the tel,
		 * mailto, geo, market and vnd.youtube schemes always go to other apps first. sms and smsto
		 * are handled here only when useExternalHandler is off; otherwise they fall into the
		 * browser branch.
		 */
		private boolean handleUrl(WebView view, Uri url)
		{
			String scheme = url.getScheme();
			String urlStr = url.toString();

			if (UriChecks.isAppLink(url))
			{
				if (!UrlIntents.openAppLink(Custompage308154.this, url))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayString(url)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = url.toString();
				return true;
			}
			else if ("tel".equals(scheme))
			{
				// The dial URI from toDialUri is converted before the intent is built; a missing
				// dialer shows dialer_not_available instead of throwing.
				launchActionIntent(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(url), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				startExternalIntent(UriConverter.convert(url, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				launchActionIntent(Intent.ACTION_VIEW, UriConverter.convert(url, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				launchActionIntent(Intent.ACTION_VIEW, UriConverter.convert(url, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				launchActionIntent(Intent.ACTION_VIEW, UriConverter.convert(url, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				launchActionIntent(Intent.ACTION_VIEW, UriConverter.convert(url, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Example: with useExternalHandler true, a link that loadsInWebView rejects (a spotify: link, say) is
			// converted with toExternalUri and opened in the browser, and the WebView stays on its
			// current page because true is returned.
			if (useExternalHandler)
			{
				Uri externalUrl = null;
				String externalUrlStr = null;

				try
				{
					// Internal URLs stay inside the WebView: returning false lets it load the page
					// normally.
					if (UriChecks.loadsInWebView(url))
					{
						lastUrl = urlStr;
						return false;
					}

					externalUrl = UriConverter.toExternalUri(url);
					externalUrlStr = externalUrl.toString();

					try
					{
						UrlIntents.openUrl(view.getContext(), externalUrlStr);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = externalUrlStr;

					return true;
				}
				catch (Exception ex)
				{
					// Any failure in conversion or launch still returns true, so the WebView never
					// loads the address. The toast shows the most specific address known at the
					// point of failure, which is the external form if conversion got that far.
					if (UriChecks.loadsInWebView(url))
					{
						// A url that can't be opened. Swallow it and show an error.
						Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.getDisplayString(url))),
							Toast.LENGTH_SHORT).show();
						lastUrl = urlStr;
					}
					else if (externalUrl != null)
					{
						Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url, UriChecks.getDisplayString(externalUrl)),
							Toast.LENGTH_SHORT).show();
						lastUrl = externalUrlStr;
					}
					else
					{
						Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url, UriChecks.getDisplayString(url)),
							Toast.LENGTH_SHORT).show();
						lastUrl = urlStr;
					}

					return true;
				}
			}
			else
			{
				// This asset folder address is always left to the WebView to load.
				if ("file:///android_asset/webkit/".equals(urlStr))
				{
					return false;
				}

				// A blank page after a handed-off link is answered by replaying lastUrl. A stored
				// address that still carries one of the listed schemes goes back through
				// handleUrl; anything else is reloaded in the WebView.
				if ("about:blank".equalsIgnoreCase(urlStr))
				{
					Uri lastUri = Uri.parse(lastUrl);
					boolean retryWithScheme = false;

					if (lastUri != null)
					{
						String lastUriScheme = lastUri.getScheme();
						retryWithScheme = (
							"mivorio".equals(lastUriScheme) ||
							"tel".equals(lastUriScheme) ||
							"mailto".equals(lastUriScheme) ||
							"geo".equals(lastUriScheme) ||
							"market".equals(lastUriScheme) ||
							"vnd.youtube".equals(lastUriScheme) ||
							"sms".equals(lastUriScheme) ||
							"smsto".equals(lastUriScheme));
					}

					if (retryWithScheme)
					{
						handleUrl(view, lastUri);
						return true;
					}
					else
					{
						view.loadUrl(lastUrl);
						return true;
					}
				}

				lastUrl = urlStr;
				return false;
			}
		}

		/**
		 * Records the URL in lastUrl before launching so the about:blank replay can find it. It
		 * returns false and shows a toast when creating or starting the intent throws.
		 */
		private boolean startExternalIntent(Uri url, String scheme)
		{
			lastUrl = url.toString();

			try
			{
				Intent intent = UrlIntents.createSmsIntent(url, scheme);
				startActivity(intent);

				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		/**
		 * An errorMsgId of 0 suppresses the failure toast, and lastUrl is set even when the launch
		 * fails.
		 */
		private boolean launchActionIntent(String action, Uri uri, int errorMsgId)
		{
			lastUrl = uri.toString();

			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);

				return true;
			}
			catch (Exception e)
			{
				if (errorMsgId != 0)
					Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		public void onPageFinished(WebView view, String url)
		{
			// Clearing the flag stops a menu created later from calling showRefreshIndicator; the
			// sync flushes cookies the page set.
			loading = false;
			if (refreshItem != null)
				MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			loading = true;
			showRefreshIndicator();
		}

		public void onLoadResource(WebView view, String url) {}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{

		}

		/**
		 * The request-based overload is used on Android N and later; older releases call the
		 * String overload below, and both end in handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrl(view, request.getUrl());
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Null or empty addresses are swallowed by returning true, so the WebView does not try
			// to load them.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}

		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}
	}

	private final class PageChromeClient extends WebChromeClient
	{
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size whenever a page's database outgrows its quota; for
			// example, an estimated 5 MB raises the quota to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback)
		{
			// With geolocation disabled, the origin is denied and nothing is remembered, since
			// retain is false.
			if (geolocationEnabled)
			{
				if (ContextCompat.checkSelfPermission(Custompage308154.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Custompage308154.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					// Both location permissions are already held, so this request is allowed for
					// this prompt only, with retain false.
					callback.invoke(origin, true, false);
				}
				else
				{
					// Saved so that onRequestPermissionsResult or the dialog listeners can answer
					// the WebView later.
					geoCallback = callback;
					geoOrigin = origin;

					// When Android says a rationale should be shown, a dialog explains first. Its
					// positive case issues the same request as the else branch, while the negative
					// case or cancelling denies the origin straight away.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage308154.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Custompage308154.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage308154.this, locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						new AlertDialog.Builder(Custompage308154.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					}
					else
					{
						ActivityCompat.requestPermissions(Custompage308154.this, locationPermissions, 1);
					}
				}
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Does nothing until onCreateOptionsMenu has found the refresh item.
	 */
	protected final void showRefreshIndicator()
	{
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setToolbarTitle(R.string.Custompage308154_activity_title);
		// The manager must exist before onPageFinished, onResume and onPause call getInstance, so
		// it is created before any page loads.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);

		// Both clients are attached before any loadUrl call below, so the first navigation already
		// passes through them.
		webView.setWebChromeClient(new PageChromeClient());

		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name; for example, a package x.y gives
		// /data/data/x.y/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookies are set only on Lollipop (API 21) and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download goes to any app that can view the URL with its MIME type; if none exists, the
		// URL is opened in the browser through UrlIntents.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
			{
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setDataAndType(Uri.parse(url), mimeType);

				try
				{
					startActivity(viewIntent);
				}
				catch (ActivityNotFoundException ex)
				{
					UrlIntents.openUrl(webView.getContext(), url);
				}
			}
		});

		String page = "";

		Intent intent = getIntent();
		if (intent != null)
			page = intent.getStringExtra("com.mivorio.dev385961.app363563.NAVIGATION_PAGE");

		if (page != null && !page.equals(""))
		{
			webView.loadUrl("file:///android_asset/Custompage308154" + page);
		}
		else if (savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Custompage308154_webview_content));
		}

		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Kept so that page callbacks can act on the refresh item; if a load is already running
		// when the menu appears, showRefreshIndicator is applied at once.
		refreshItem = menu.findItem((R.id.refresh));

		if (loading)
			showRefreshIndicator();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the WebView history first and leaves the activity only when there is no
		// earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.refresh:
				// The reload is skipped if there is no WebView, but the item still counts as
				// handled.
				if (webView != null)
					webView.reload();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Paired with onPause below, so the WebView and cookie syncing resume and pause together
		// with the activity.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Repeats the ad placement from onCreate when the base class triggers a delayed ad load.
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Only results for request code 1 with a pending callback and origin are handled here;
		// everything else goes to the superclass.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null)
		{
			boolean allowed = false;
			// An empty result array counts as denial; otherwise a single non-granted entry denies.
			// For example, {GRANTED, DENIED} gives allowed false.
			if (grantResults.length > 0)
			{
				allowed = true;
				for (int permissionState : grantResults)
				{
					if (permissionState != PackageManager.PERMISSION_GRANTED)
					{
						allowed = false;
						break;
					}
				}
			}

			geoCallback.invoke(geoOrigin, allowed, false);
			// Clearing the pending pair means a repeated result for code 1 falls through to the
			// superclass.
			geoCallback = null;
			geoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the one static ParentReachability instance shared by every instance of this
		// activity.
		return reachabilityChecker.isReachable(this, "material");
	}
}
