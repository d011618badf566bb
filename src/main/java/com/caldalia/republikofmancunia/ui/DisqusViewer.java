/*
 * Shows the Disqus comment thread for one feed item inside a WebView. onCreate takes the
 * EncappItem, the RssItemExtended and the ads flag from saved state or from the launch extras
 * written by start. It then configures the WebView and calls loadDisqus, which fills the
 * placeholders in the html/disqus.html asset and loads the result with the item's link as base
 * URL. Refresh spinner state is shared through mSpinState: loads and page starts set it and page
 * finishes clear it. onCreateOptionsMenu replays that state, because the menu can appear after
 * loading began.
 */
package com.caldalia.republikofmancunia.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.caldalia.ads.Avertising;
import com.caldalia.animation.RefreshAnimator;
import com.caldalia.assets.AssetHelper;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappItem;
import com.caldalia.logging.LogIt;
import com.caldalia.republikofmancunia.R;
import com.caldalia.rss.RssItemExtended;
import com.caldalia.theme.ThemeHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Activity for viewing Disqus
 **/
@SuppressLint("SetJavaScriptEnabled")
public class DisqusViewer extends SherlockActivity {

	/**
	 * Extra and saved-state keys; start, onCreate and onSaveInstanceState use the same three, so a
	 * fresh launch and a restore are read the same way.
	 */
	private static final String BUNDLE_RSS_ITEM = "com.caldalia.extras.rssitem";
	private static final String BUNDLE_ENCAPP_ITEM = "com.caldalia.extras.encappitem";
	private static final String BUNDLE_SHOW_ADS = "com.caldalia.extras.showads";
	private WebView mWebView;
	private EncappItem mItem;
	private RssItemExtended mRssItem;
	/**
	 * A string resource id reused as the menu item id, so the refresh item can be found with
	 * R.string.refresh and matched in onOptionsItemSelected.
	 */
	private int MENU_ITEM_REFRESH = R.string.refresh;
	private RefreshAnimator mRefreshAnimator;
	/**
	 * Records whether a load is in progress, kept apart from the animator so the spin can still be
	 * shown once the menu exists.
	 */
	private boolean mSpinState = false;
	
	/**
	 * Set only when ads are shown and an advertiser id is returned; otherwise it stays null.
	 */
	private AdView adView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the inflated layout
		// picks it up.
		ThemeHelper.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_viewer);
		bindViews();
		
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		// Saved state wins over the intent extras.
		final Bundle b = savedInstanceState != null ? savedInstanceState
				: getIntent().getExtras();
		if (b == null) {
			// With neither saved state nor extras there is nothing to load, so the else branch
			// that reads the items is skipped.
			finish();
		} else {
			// Defaults to true, so ads show unless the caller passed false.
			final boolean showingAds = b.getBoolean(BUNDLE_SHOW_ADS, true);
			mItem = b.getParcelable(BUNDLE_ENCAPP_ITEM);
			mRssItem = b.getParcelable(BUNDLE_RSS_ITEM);
			
			// mItem must be present in the bundle; the logo variant depends on whether the title
			// bar is light.
			getSupportActionBar().setLogo(mItem.getLogoId(ThemeHelper.isLightTitleBar(this)));
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setAllowFileAccess(true);
			// The client drives the refresh spinner from page start and finish events and answers
			// discovery requests itself.
			mWebView.setWebViewClient(new MyWebClient());
			
			mWebView.getSettings().setUserAgentString("Mozilla/5.0 (iPhone; U; CPU iPhone OS 4_3_2 like Mac OS X; en-us) AppleWebKit/533.17.9 (KHTML, like Gecko) Version/5.0.2 Mobile/8H7 Safari/6533.18.5");

			// Without a connected network, cached responses are used where present, even if stale.
			if (isNetworkAvailable()) {
				mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);				
			}
			else {
				mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			}
			
			mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.0.4; en-gb; GT-I9300 Build/IMM76D) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");

			// Called after every WebView setting is applied so the first load already uses them.
			loadDisqus();
			
			if (showingAds) {
				// A null id means no banner is added at all.
				final String whichAdId = Avertising.getAdvertiserId(EncappConfig.getADS_THEIR_ID(),  EncappConfig.getOurAdThreshold(), EncappConfig.getADS_OUR_ID());
				if (whichAdId != null) {
					// Create an ad.
				    adView = new AdView(this, AdSize.SMART_BANNER, whichAdId);
	
				    // Add the adView to it
				    LinearLayout layout = (LinearLayout)findViewById(R.id.llRootView);
				    // The banner is appended after the existing children of the root layout.
				    layout.addView(adView);
	
				    // Initiate a generic request to load it with an ad
				    AdRequest adRequest = new AdRequest();
					try {
				    	adView.loadAd(adRequest);
					} catch(AndroidRuntimeException e) {
						// The caught exception is replaced by one carrying a fixed message that
						// names onCreate.
						throw new AndroidRuntimeException("Failed to start activity com.caldalia.republikofmancunia.ui.onCreate");
					}
				}
			}
		}
	}

	/**
	 * Returns whether there is an active network connection
	 */
	private boolean isNetworkAvailable() {
		  ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		  // getActiveNetworkInfo returns null when there is no default network, which this check
		  // treats as offline.
		  NetworkInfo ni = cm.getActiveNetworkInfo();
		  if (ni != null && ni.isConnected()) {
		    return true;
		  }
		  return false;
		}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The two items and the caller's ads flag are saved.
		outState.putParcelable(BUNDLE_ENCAPP_ITEM, mItem);
		outState.putParcelable(BUNDLE_RSS_ITEM, mRssItem);
		// The ads flag is taken from the launching intent rather than from a restored bundle, with
		// the same default of true.
		outState.putBoolean(BUNDLE_SHOW_ADS, getIntent().getBooleanExtra(BUNDLE_SHOW_ADS, true));
	}

	/**
	 * Launches the viewer with both items and the ads flag under the keys onCreate reads back; a
	 * start failure is rethrown with a fixed message naming this method.
	 */
	public static void start(Context context, EncappItem encItem, RssItemExtended rssItem, boolean showAds) {
		final Intent intent = new Intent(context, DisqusViewer.class);
		intent.putExtra(BUNDLE_SHOW_ADS, showAds);
		intent.putExtra(BUNDLE_RSS_ITEM, rssItem);
		intent.putExtra(BUNDLE_ENCAPP_ITEM, encItem);
		try {
			context.startActivity(intent);
		} catch(AndroidRuntimeException e) {
			throw new AndroidRuntimeException("Failed to start activity com.caldalia.republikofmancunia.ui.start");
		}
	}

	private void bindViews() {
		mWebView = (WebView) findViewById(R.id.wvWebView);
	}

	@Override
	public void onDestroy() {
		// Releases the banner before the activity is torn down; null when no ad was created.
		if (adView != null) {
			adView.destroy();
		}

		super.onDestroy();
	    
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final boolean isLight = ThemeHelper.isLightTitleBar(this); 

		// Items that are not refreshable get no refresh entry, so the findItem lookup below finds
		// nothing.
		if (mItem.isRefreshable()) {
			menu.add(0, MENU_ITEM_REFRESH, 0, R.string.null_string)
					.setIcon(isLight ? R.drawable.ab_light_refresh : R.drawable.ab_dark_refresh)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
			MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			
		}

		// Rebuilt on every menu creation and bound to the refresh item, which shares its id with
		// MENU_ITEM_REFRESH.
		mRefreshAnimator = new RefreshAnimator(this, menu.findItem(R.string.refresh));
		
		// Loading starts in onCreate before the menu exists, so a spin requested earlier starts
		// here.
		if (mSpinState) {
			mRefreshAnimator.animateRefresh(true);
		}
		

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == MENU_ITEM_REFRESH) {
			// Rebuilds and reloads the whole template; the spinner is started inside loadDisqus.
			loadDisqus();
		}
		// The superclass result is returned even for the two items handled above.
		return super.onOptionsItemSelected(item);
	}

	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		EasyTracker.getInstance().setContext(this);

	}

	private void startRefreshSpin() {
		// The flag is set even when no animator exists yet, so onCreateOptionsMenu can start the
		// spin later.
		mSpinState = true;
		if (mRefreshAnimator != null) {
			mRefreshAnimator.animateRefresh(true);
		}
	}

	private void stopRefreshSpin() {
		mSpinState = false;
		if (mRefreshAnimator != null) {
			mRefreshAnimator.animateRefresh(false);
		}
	}
	
	/**
	 * Builds the page from the html/disqus.html asset and loads it; mItem and mRssItem must
	 * already be set. String.replace changes every occurrence of a placeholder, not only the
	 * first.
	 */
	private void loadDisqus() {
		startRefreshSpin();

		final boolean isLightTheme = ThemeHelper.isLightTheme(this);
		String html = AssetHelper.readAsset(this, "html/disqus.html");
		// The per-item Disqus settings come from the configured processor and go into %VARS%
		// without escaping.
		final String disqusConfig = EncappConfig.getDisqusProcessor().getDisqusVars(mItem, mRssItem);
		html = html.replace("%VARS%", disqusConfig);
		// The title is HTML-escaped, so a title such as Tom & Jerry is inserted as Tom &amp;
		// Jerry.
		html = html.replace("%TITLE%", TextUtils.htmlEncode(mRssItem.title));
		// Exactly one theme placeholder gets the word disabled: in a light theme %DARKTHEME%
		// becomes disabled and %LIGHTTHEME% empty, and the reverse in a dark theme.
		html = html.replace("%DARKTHEME%", isLightTheme ? "disabled" : "");
		html = html.replace("%LIGHTTHEME%", isLightTheme ? "" : "disabled");
		
		// With the article link as base URL, relative URLs in the template resolve against that
		// link and the page takes its origin.
		mWebView.loadDataWithBaseURL(mRssItem.link, html, "text/html", "UTF-8", null);
	}

	
	/**
	 * Stops the spinner and replaces the page with a short message that includes the given
	 * description.
	 */
	protected void showWebError(String errorDesc) {
		stopRefreshSpin();
		// A null MIME type makes WebView treat the data as text/html.
		mWebView.loadData("<p>Unable to show you the page you expected. " +
				"Please press refresh and try again</p><p><em>" + errorDesc +
				"</em></p>", null, null);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so analytics covers the span in which the activity
		// is visible.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	private class MyWebClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Logs the code, the description and the failing URL, then leaves the default handling
			// to the superclass.
			LogIt.logE("ONRECEIVERERROR: "+errorCode + " - "+description);
			LogIt.logE("... "+failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Fires for the template load and for any later navigation, so each keeps the spinner
			// going until onPageFinished.
			startRefreshSpin();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			stopRefreshSpin();
		}
		
		public void onLoadResource (WebView view, String url) {
			super.onLoadResource(view, url);
		}
		
		/**
		 * Answers Disqus discovery requests with a bundled asset instead of the network
		 */
		@SuppressLint("NewApi")
		public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
			// Called on a WebView background thread. URLs starting with the Disqus discovery API
			// prefix are answered with the bundled ChangeLog asset as text/html, and every other
			// URL gets the default null response, so WebView fetches it normally.
			WebResourceResponse wrr = null;
			if (url != null & url.startsWith("http://disqus.com/api/3.0/discovery/")) {
				InputStream is = null;
				try {
					is = getAssets().open("ChangeLog");
				} catch (final IOException e) {
				}
				wrr = new WebResourceResponse("text/html", "UTF-8", is);
			}
			else {
				wrr = super.shouldInterceptRequest(view, url);
			}
			return wrr;
		}
		
	}
}
