/*
 * Hosts a WebView page and decides, link by link, whether a URL loads in the WebView or goes to
 * another app through an Intent. The inner WebViewClient sends every navigation through one
 * handler that matches the scheme, remembers the last URL it handled, and shows a refresh action
 * view while a page loads. The WebChromeClient answers geolocation prompts from pages; when a
 * runtime permission is needed, it parks the callback in activity fields until
 * onRequestPermissionsResult or a dialog button answers it. onCreate configures the WebView and
 * then picks the start page from an Intent extra, saved state or a string resource. The lifecycle
 * methods pause and resume the WebView and cookie syncing.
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage308228 extends MivorioActivity {
	
	/**
	 * Static, so every instance shares it; isParentReachable queries it with this activity and the
	 * "material" key.
	 */
	private static ParentReachability parentReachability = new ParentReachability();

	private static String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	int pendingIndex = -1;
	private int savedIndex = -1;
	
	WebView webView;
	/**
	 * When true, URIs that match none of the fixed schemes go through the external-handling branch
	 * of handleUrlOverride. When false, sms and smsto go to an SMS intent, and about:blank replays
	 * the last URL.
	 */
	private boolean openExternally = true;
	private boolean pageLoading = false;
	/**
	 * Gates both setGeolocationEnabled in onCreate and onGeolocationPermissionsShowPrompt; while
	 * false, every page prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Feeds the five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * Null until onCreateOptionsMenu runs; startRefreshIndicator and onPageFinished check for
	 * null, so page callbacks that arrive earlier skip the indicator.
	 */
	MenuItem refreshMenuItem;

	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this,"material");	
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE);
	}

	public String[] getParentClassNamesArray() {
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

    
    private final class CustomWebViewClient extends WebViewClient {
    	
    	/**
    	 * Most recent URL that was handled, launched or allowed to load; the about:blank branch
    	 * reads it to relaunch or reload.
    	 */
    	String lastUrl = "";
    	
		@TargetApi(Build.VERSION_CODES.N)  
		@Override  
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {  
			 // On API 24 and later the request's Uri goes straight to the shared handler.
			 return handleUrlOverride(view,request.getUrl());  
		}

		/**
		 * Older string overload; a null or empty URL is stored as lastUrl and the load is
		 * cancelled by returning true.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null && !url.equals("")) {
		        return handleUrlOverride(view,Uri.parse(url));
			} else {
				lastUrl = url;
				return true;
			}
        }

        /**
         * Returns true when the WebView must not load the URI itself because it was handled
         * elsewhere or cancelled, and false to let it load. Checks run in order: app links, fixed
         * schemes, then the openExternally split. For example, a tel:123 link dials whatever
         * openExternally is, because tel is tested first.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			// App links are checked before any scheme; a failed open only shows a toast, and the
			// load is still cancelled.
			if (UriChecks.isAppLink(uri)) {
				if (!UrlIntents.openAppLink(Custompage308228.this, uri)) {
					Toast.makeText(getApplicationContext(),getString(R.string.failed_to_open_url, UriChecks.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			
			if ("tel".equals(scheme)) {
				launchIntent(Intent.ACTION_DIAL,UriConverter.convert(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntentForUri(UriConverter.convert(uri, 5432),scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,UriConverter.convert(uri, 5418),R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,UriConverter.convert(uri, 5432),R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,UriConverter.convert(uri, 5383),R.string.no_app_found_to_open_url);
				return true;
			} else if (openExternally) {
				String fallbackUrl = null;
				Uri fallbackUri = null;
				
				try {
					// URIs that UriChecks says load in the WebView return false, so the WebView
					// navigates itself; anything else is converted and opened outside.
					if (UriChecks.loadsInWebView(uri)) {
						lastUrl = url;
						return false;
					}

					fallbackUri = UriConverter.toExternalUri(uri);
					fallbackUrl = fallbackUri.toString();
					
					// Only ActivityNotFoundException is caught here, so a missing handler gives a
					// toast but the link still counts as handled, with lastUrl set to the
					// fallback.
					try {
						UrlIntents.openUrl(view.getContext(), fallbackUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = fallbackUrl;
					return true;
				} catch (Exception e) {
					if (UriChecks.loadsInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shorten(UriChecks.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
					} else if (fallbackUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
						lastUrl = fallbackUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
				}
				lastUrl = url;
				return true;
			} else {
				// This exact asset URL string loads without updating lastUrl.
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(url)) {
					Uri lastUri = Uri.parse(lastUrl);
					boolean external = (lastUri != null 
							&& ("mivorio".equals(lastUri.getScheme()) 
								|| "tel".equals(lastUri.getScheme())
								|| "mailto".equals(lastUri.getScheme())
								|| "geo".equals(lastUri.getScheme())
								|| "market".equals(lastUri.getScheme())
								|| "vnd.youtube".equals(lastUri.getScheme())
								|| "sms".equals(lastUri.getScheme())
								|| "smsto".equals(lastUri.getScheme())
								));
					if (external) {
						handleUrlOverride(view, lastUri);
						return true;
					} else {
						view.loadUrl(lastUrl);
						return true;
					}
				} else {
					lastUrl = url;
					return false;
				}
			}
		}

		/**
		 * Records the converted URI as lastUrl before starting, so a following about:blank can
		 * replay it. Any exception shows the toast unless the id is 0 and returns false; the shown
		 * callers return true regardless.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Same pattern as launchIntent, but UrlIntents builds the intent from the URI and its
		 * scheme, and failure always shows the generic toast.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = UrlIntents.createSmsIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}

		}
        
        @Override
        public void onLoadResource (WebView view, String url) {

        }
        
        @Override
        public void onPageStarted (WebView view, String url, Bitmap favicon) {
			// Lets onCreateOptionsMenu restart the indicator if the menu is created while a page
			// is still loading.
			pageLoading = true;
        	startRefreshIndicator();
        }
        
        @Override
        public void onPageFinished (WebView view, String url) {
			pageLoading = false;
        	// Collapsing the action view ends the indicator that startRefreshIndicator expanded.
        	if (refreshMenuItem != null) {
        		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        	}
        	
            // Relies on CookieSyncManager.createInstance having run in onCreate.
            CookieSyncManager.getInstance().sync();
        }

        
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        	return super.shouldInterceptRequest(view, url);
        }
        
        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
        }
        
    } 

    private final class CustomWebChromeClient extends WebChromeClient {
    	@Override
    	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the size the page asked for; for example, an estimatedSize of 5 MB
            // yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
       }	 	
    	
    	
    	@Override  
    	public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
    		if (geolocationEnabled) {
    			
    			if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage308228.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    					&& android.support.v4.content.ContextCompat.checkSelfPermission(Custompage308228.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
    				
	    			// Passing false for retain means the WebView asks again on the next request
	    			// from this origin.
	    			callback.invoke(origin, true, false);
	    		} else {
    				
    				// Stored before asking, so the dialog listeners and onRequestPermissionsResult
    				// can answer later; a second prompt before then replaces the first.
    				Custompage308228.this.pendingGeoCallback = callback;
	    			Custompage308228.this.pendingGeoOrigin = origin;
	    			
	    			if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage308228.this, Manifest.permission.ACCESS_FINE_LOCATION)
    						|| ActivityCompat.shouldShowRequestPermissionRationale(Custompage308228.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Show an explanation to the user *asynchronously* -- don't block
						// this thread waiting for the user's response! After the user
						// sees the explanation, try again to request the permission.
						
    					String message = getString(R.string.location_permission_request);
    					DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
    						
    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							switch (which){
    							case DialogInterface.BUTTON_POSITIVE:
    								// Request code 1 must match case 1 in
    								// onRequestPermissionsResult, or the stored callback is never
    								// answered.
    								ActivityCompat.requestPermissions(Custompage308228.this, LOCATION_PERMISSIONS, 1);
    								break;
    							case DialogInterface.BUTTON_NEGATIVE:
    								// Cancel and back-dismiss both deny, so the page always gets
    								// an answer when the user declines the dialog.
    								Custompage308228.this.pendingGeoCallback.invoke(Custompage308228.this.pendingGeoOrigin, false, false);
    								break;
    							}
    						}
    					};
    					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage308228.this)
    							.setMessage(message)
    							.setPositiveButton(android.R.string.ok, buttonListener)
    							.setNegativeButton(android.R.string.cancel, buttonListener) 
    							.setOnCancelListener(new DialogInterface.OnCancelListener() {
    								
    								@Override
    								public void onCancel(DialogInterface dialog) {
    									Custompage308228.this.pendingGeoCallback.invoke(Custompage308228.this.pendingGeoOrigin, false, false);
    								}
    							});
    					builder.create().show();
    				} else {
						// No explanation needed; request the permission
	    	            ActivityCompat.requestPermissions(Custompage308228.this, LOCATION_PERMISSIONS, 1);
					}
    			}
    			
    		} else {
    			callback.invoke(origin, false, false);
    		}
        }  
    }
    
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Custompage308228_activity_title);
		
		// Must run before any CookieSyncManager.getInstance call in onPageFinished, onPause or
		// onResume.
		CookieSyncManager.createInstance(this);
		
		this.webView = findViewById (R.id.webView1);

        this.webView.setWebChromeClient(new CustomWebChromeClient());
        
        if (geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

		this.webView.setWebViewClient(new CustomWebViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies exist only from API 21 on.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
	        CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT > 7) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
    	// The on-screen zoom buttons are always hidden, so zoomEnabled controls pinch zoom and
    	// wide-viewport layout only.
    	this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
    	this.webView.getSettings().setSupportZoom(zoomEnabled);
    	this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    	this.webView.getSettings().setUseWideViewPort(zoomEnabled);
    	
		// A download first tries to view the URL with its MIME type; if no activity accepts it,
		// the raw URL goes to UrlIntents.openUrl.
		this.webView.setDownloadListener(new DownloadListener() {
			
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					UrlIntents.openUrl(webView.getContext(), url);
				}
				
			}

		});


		String startPageLocation = "";
		Intent intent = getIntent();
		if (intent != null) {
			startPageLocation = intent.getStringExtra("com.mivorio.dev385961.app363563.NAVIGATION_PAGE");
		}
			
		if (startPageLocation != null && !startPageLocation.equals("")) {
			this.webView.loadUrl("file:///android_asset/Custompage308228" + startPageLocation);
		} else 	if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString (R.string.Custompage308228_webview_content));
		}


		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPosition.NONE);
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
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}
	

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage308228_activity_title);
	}
	
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);	
	}
	
	
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        
        // If a page started loading before the menu existed, the indicator starts here, because
        // onPageStarted had nothing to expand then.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
        	startRefreshIndicator();
        }
        
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Uses the refresh item's expanded action view as a busy indicator; onPageFinished collapses
	 * it.
	 */
	protected final void startRefreshIndicator() {
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    	}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
            	if (webView != null) {
            		// Reloading fires onPageStarted again, which restarts the indicator.
            		webView.reload();
            	}
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; default handling runs only when there is no page
        // to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
    		if (this.webView.canGoBack()) {
            	this.webView.goBack();	
            	return true;
    		} else {
    			return super.onKeyDown(keyCode, event);
    		}
        }
		return super.onKeyDown(keyCode, event);
    }
    
	/**
	 * Calls a public no-argument WebView method by name through reflection. Lookup and invocation
	 * failures are swallowed, so if the method is missing the call does nothing.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
		// Pauses WebView processing and cookie syncing while the activity is hidden; onResume
		// reverses both in the same order.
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved history is read back by restoreState in onCreate when no start-page extra is
        // present.
        webView.saveState(outState);
    }
	
	/**
	 * Set by the prompt handler, and cleared once onRequestPermissionsResult answers the callback.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Answers the stored callback only for request code 1 with a callback pending; every other
        // result goes to the base class.
        switch (requestCode) {
	        case 1: {
	            // If request is cancelled, the result arrays are empty.
	        	if (pendingGeoCallback != null && pendingGeoOrigin != null) {
		            // An empty result array means the request was cancelled, so the page is
		            // denied. Otherwise one denial is enough to refuse: for example, fine granted
		            // but coarse denied gives false.
		            if (grantResults.length > 0) {
		            	boolean granted = true;
		            	for (int permissionIndex=0; permissionIndex < grantResults.length; permissionIndex++) {
		            		if (grantResults[permissionIndex] != PackageManager.PERMISSION_GRANTED) {
		            			granted = false;
		            			break;
		            		}
		            	}
	                    // Location is allowed only if every requested permission was granted.
	                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
	                    pendingGeoCallback = null;
	                    pendingGeoOrigin = null;
	                } else {
	                    // The user denied the location permission.
	                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
	                    pendingGeoCallback = null;
	                    pendingGeoOrigin = null;
	                }
	        	} else {
	        		super.onRequestPermissionsResult(requestCode,permissions,grantResults);
	        	}
	        	break;
	        }

	        default: {
	            super.onRequestPermissionsResult(requestCode,permissions,grantResults);
	        }
        }
    }

}
