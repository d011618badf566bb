/*
 * Shows the IntenseDebate comment thread for one feed item inside a WebView. onCreate takes the
 * EncappItem, the RssItemExtended and the ads flag from saved state or from the extras written by
 * start, and sets up the WebView. It then calls loadIntenseDebate, which fills the placeholders of
 * the html/intensedebate.html asset and loads it against the item's link. mSpinState carries the
 * loading state between the load methods, the page callbacks and onCreateOptionsMenu, which is
 * built later and replays any spin already requested.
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

/**
 * Activity for viewing IntenseDebate
 **/
@SuppressLint("SetJavaScriptEnabled")
public class IntenseDebateViewer extends SherlockActivity {

	/**
	 * Keys shared by start, onCreate and onSaveInstanceState, so a launch and a restore are read
	 * the same way.
	 */
	private static final String BUNDLE_RSS_ITEM = "com.caldalia.extras.rssitem";
	private static final String BUNDLE_ENCAPP_ITEM = "com.caldalia.extras.encappitem";
	private static final String BUNDLE_SHOW_ADS = "com.caldalia.extras.showads";
	private WebView mWebView;
	private EncappItem mItem;
	private RssItemExtended mRssItem;
	/**
	 * Holds a string resource id used as the menu item id; the refresh item is later looked up by
	 * the same R.string.refresh value.
	 */
	private int MENU_ITEM_REFRESH = R.string.refresh;
	private RefreshAnimator mRefreshAnimator;
	/**
	 * True while a load is under way; it lets the spinner start once the menu and its animator
	 * exist.
	 */
	private boolean mSpinState = false;
	
	/**
	 * Non-null only when ads are on and an advertiser id was returned.
	 */
	private AdView adView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Applied before super.onCreate and setContentView so the layout is inflated with this
		// theme.
		ThemeHelper.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_viewer);
		bindViews();
		
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		// Saved state takes priority over the extras.
		final Bundle b = savedInstanceState != null ? savedInstanceState
				: getIntent().getExtras();
		if (b == null) {
			// No state and no extras leaves nothing to show; the else branch reading the items is
			// skipped.
			finish();
		} else {
			// Missing flag counts as true, so ads appear unless the caller turned them off.
			final boolean showingAds = b.getBoolean(BUNDLE_SHOW_ADS, true);
			mItem = b.getParcelable(BUNDLE_ENCAPP_ITEM);
			mRssItem = b.getParcelable(BUNDLE_RSS_ITEM);
			
			// Requires mItem in the bundle; the logo matches a light or dark title bar.
			getSupportActionBar().setLogo(mItem.getLogoId(ThemeHelper.isLightTitleBar(this)));
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setAllowFileAccess(true);
			// Page start and finish events on this client start and stop the refresh spinner.
			mWebView.setWebViewClient(new MyWebClient());
			
			mWebView.getSettings().setUserAgentString("Mozilla/5.0 (iPhone; U; CPU iPhone OS 4_3_2 like Mac OS X; en-us) AppleWebKit/533.17.9 (KHTML, like Gecko) Version/5.0.2 Mobile/8H7 Safari/6533.18.5");

			// With a connection the normal cache rules apply; offline, cached copies are used
			// where present even if stale.
			if (isNetworkAvailable()) {
				mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);				
			}
			else {
				mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			}
			
			mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.0.4; en-gb; GT-I9300 Build/IMM76D) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");

			// Runs after the cache mode and user agent are set, so the first load uses them.
			loadIntenseDebate();
			
			if (showingAds) {
				final String whichAdId = Avertising.getAdvertiserId(EncappConfig.getADS_THEIR_ID(),  EncappConfig.getOurAdThreshold(), EncappConfig.getADS_OUR_ID());
				// No advertiser id means no banner.
				if (whichAdId != null) {
					// Create an ad.
				    adView = new AdView(this, AdSize.SMART_BANNER, whichAdId);
	
				    // Add the adView to it
				    LinearLayout layout = (LinearLayout)findViewById(R.id.llRootView);
				    // The banner goes after the root layout's existing children.
				    layout.addView(adView);
	
				    // Initiate a generic request to load it with an ad
				    AdRequest adRequest = new AdRequest();
					try {
				    	adView.loadAd(adRequest);
					} catch(AndroidRuntimeException e) {
						// Rethrown as a new exception whose fixed message names onCreate.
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
		  // A null result means no default network and is treated as offline.
		  NetworkInfo ni = cm.getActiveNetworkInfo();
		  if (ni != null && ni.isConnected()) {
		    return true;
		  }
		  return false;
		}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(BUNDLE_ENCAPP_ITEM, mItem);
		outState.putParcelable(BUNDLE_RSS_ITEM, mRssItem);
		// Read from the original intent, not from any restored bundle, defaulting to true.
		outState.putBoolean(BUNDLE_SHOW_ADS, getIntent().getBooleanExtra(BUNDLE_SHOW_ADS, true));
	}

	/**
	 * Launches the viewer with the items and ads flag under the keys onCreate expects; a start
	 * failure is rethrown with a fixed message naming this method.
	 */
	public static void start(Context context, EncappItem encItem, RssItemExtended rssItem, boolean showAds) {
		final Intent intent = new Intent(context, IntenseDebateViewer.class);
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
		// Frees the banner if one was created.
		if (adView != null) {
			adView.destroy();
		}

		super.onDestroy();
	    
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final boolean isLight = ThemeHelper.isLightTitleBar(this); 

		// Without a refreshable item no refresh entry is added, and the lookup below comes back
		// empty.
		if (mItem.isRefreshable()) {
			menu.add(0, MENU_ITEM_REFRESH, 0, R.string.null_string)
					.setIcon(isLight ? R.drawable.ab_light_refresh : R.drawable.ab_dark_refresh)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
			MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			
		}

		// A new animator on each menu build, bound to the item whose id equals MENU_ITEM_REFRESH.
		mRefreshAnimator = new RefreshAnimator(this, menu.findItem(R.string.refresh));
		
		// The first load began in onCreate before the menu existed, so an earlier spin request is
		// honoured here.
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
			// Reloads the template; loadIntenseDebate starts the spinner itself.
			loadIntenseDebate();
		}
		// The superclass result is returned even when one of these branches has already handled
		// the item.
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
		// Recorded even without an animator, so the spin can begin once the menu is built.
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
	 * Turns the html/intensedebate.html asset into a page for this item and loads it; mItem and
	 * mRssItem must already be set, and each replace swaps every occurrence of its placeholder.
	 */
	private void loadIntenseDebate() {
		startRefreshSpin();

		final boolean isLightTheme = ThemeHelper.isLightTheme(this);
		String html = AssetHelper.readAsset(this, "html/intensedebate.html");
		// The configured processor supplies the IntenseDebate settings for this item, inserted
		// into %VARS% without escaping.
		final String intenseDebateConfig = EncappConfig.getIntenseDebateProcessor().getIntenseDebateVars(mItem, mRssItem);
		html = html.replace("%VARS%", intenseDebateConfig);
		// The title is HTML-escaped first, so a title such as Q&A is inserted as Q&amp;A.
		html = html.replace("%TITLE%", TextUtils.htmlEncode(mRssItem.title));
		// A light theme yields disabled for %DARKTHEME% and an empty string for %LIGHTTHEME%; a
		// dark theme swaps them.
		html = html.replace("%DARKTHEME%", isLightTheme ? "disabled" : "");
		html = html.replace("%LIGHTTHEME%", isLightTheme ? "" : "disabled");
		
		// The item's link serves as base URL, so relative URLs in the template resolve against it.
		mWebView.loadDataWithBaseURL(mRssItem.link, html, "text/html", "UTF-8", null);
		
	}
	
	/**
	 * Stops the spinner and shows a short message carrying the given description in place of the
	 * page.
	 */
	protected void showWebError(String errorDesc) {
		stopRefreshSpin();
		mWebView.loadData("<p>Unable to show you the page you expected. " +
				"Please press refresh and try again</p><p><em>" + errorDesc +
				"</em></p>", null, null);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop to report when the activity is visible.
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
			// Logs the error code, the description and the failing URL before the default
			// handling.
			LogIt.logE("ONRECEIVERERROR: "+errorCode + " - "+description);
			LogIt.logE("... "+failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Every page start, including later navigations, turns the spinner on until
			// onPageFinished.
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
		 * Returning false lets this WebView load every navigated URL itself instead of handing it
		 * to another app.
		 */
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return false; 
		}
	}
}
