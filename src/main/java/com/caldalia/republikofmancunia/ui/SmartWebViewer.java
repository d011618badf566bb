/*
 * Shows one web page for an EncappItemLocalWeb in a WebView, themed through ThemeHelper, with
 * optional refresh, day/night and text-size actions. start() packs the item, URL and optional
 * section id into an Intent. onCreate reads them back from saved state or extras, configures the
 * WebView and hands the URL to loadHTML. loadHTML sends file: URLs straight to the WebView and
 * fetches other URLs through AQuery, passing the HTML through the configured preprocessor and
 * ImageCacher before display. Menu actions and page callbacks share mWebView and mRefreshAnimator,
 * and the animator only exists once onCreateOptionsMenu has run, hence the null checks.
 */
package com.caldalia.republikofmancunia.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.caldalia.ads.Avertising;
import com.caldalia.animation.RefreshAnimator;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappItemLocalWeb;
import com.caldalia.fonts.LocalFont;
import com.caldalia.fragment.SlideMenuFragment;
import com.caldalia.image.ImageCacher;
import com.caldalia.republikofmancunia.R;
import com.caldalia.theme.ThemeHelper;
import com.caldalia.util.NetworkUtil;

/**
 * A webviewer activity designed to show a html page. This activity is highly
 * themed and uses java script to control styles.
 * 
 * The page must supply a function in the js called setActiveStyleSheet which
 * takes a string argument ("light" or "dark").
 * 
 */
public class SmartWebViewer extends SherlockActivity {

	/**
	 * These keys serve as both the Intent extras written by start() and the saved-state keys
	 * written by onSaveInstanceState, so onCreate reads either bundle the same way.
	 */
	private static final String BUNDLE_URL = "com.caldalia.extras.url";
	private static final String BUNDLE_SELECT_TAB = "com.caldalia.extras.select_tab";
	private static final String BUNDLE_ENCAPP_ITEM = "com.caldalia.extras.encappitem";
	private AdView adView;
	private EncappItemLocalWeb mItem;

	private WebView mWebView;

	private String mUrl;

	// the home lets us select a section
	private String mSectionId = null;

	// text size menu ids
	private final static int MENU_ITEM_TS_SMALL = R.string.text_size_small;
	private final static int MENU_ITEM_TS_LARGE = R.string.text_size_large;
	private final static int MENU_ITEM_TS_XLARGE = R.string.text_size_xlarge;
	private final static int MENU_ITEM_TS_MEDIUM = R.string.text_size_medium;
	/**
	 * String resource ids double as menu item ids, so each id is unique and the same value both
	 * adds an item and matches it in onOptionsItemSelected; TEXT_SIZE_GROUP is also reused as the
	 * submenu's title and group id.
	 */
	private final static int TEXT_SIZE_GROUP = R.string.text_size;

	private int MENU_ITEM_REFRESH = R.string.refresh;
	private int MENU_ITEM_DAYNIGHT = R.string.day_night;

	private RefreshAnimator mRefreshAnimator = null;
	/**
	 * Starts from the app theme in onCreate and is flipped by toggleDayNight, so it tracks which
	 * stylesheet the page was last told to use.
	 */
	private boolean mShowingInLightMode;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme is set before super.onCreate and setContentView so the inflated layout picks
		// it up.
		ThemeHelper.setTheme(this);

		mShowingInLightMode = ThemeHelper.isLightTheme(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_viewer);
		bindViews();
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Check whether we're recreating a previously destroyed instance
		Bundle b = savedInstanceState;

		if (b == null) {
			b = getIntent().getExtras();
		}

		// With neither saved state nor extras there is nothing to show, so the activity closes
		// without configuring the WebView or loading anything.
		if (b == null) {
			finish();
		} else {
			mItem = b.getParcelable(BUNDLE_ENCAPP_ITEM);

			// set the url we want to use
			mUrl = b.getString(BUNDLE_URL);
			mSectionId = b.getString(BUNDLE_SELECT_TAB);

			getSupportActionBar().setLogo(
					mItem.getLogoId(ThemeHelper.isLightTitleBar(this)));

			mWebView.getSettings().setJavaScriptEnabled(true);

			mWebView.getSettings().setAllowFileAccess(true);
			mWebView.setWebViewClient(new MyWebClient());

			// Offline, the WebView uses cached copies even when they are expired rather than
			// failing outright; online it follows normal cache rules.
			if (NetworkUtil.isNetworkAvailable(this)) {
				mWebView.getSettings().setCacheMode(
						WebSettings.LOAD_DEFAULT);
			} else {
				mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			}

			// A null user agent from the item leaves the WebView's default in place.
			if (mItem.getUserAgent() != null) {
				mWebView.getSettings().setUserAgentString(mItem.getUserAgent());
			}

			// load html for this item
			loadHTML(mUrl, false);

			// load the ad. We work out whether its ours or theirs
			String whichAdId = Avertising.getAdvertiserId(
					EncappConfig.getADS_THEIR_ID(),
					EncappConfig.getOurAdThreshold(),
					EncappConfig.getADS_OUR_ID());

			// A null id from Avertising means no banner is added; otherwise the AdView is appended
			// to the root LinearLayout and destroyed again in onDestroy.
			if (whichAdId != null) {
				adView = new AdView(this, AdSize.SMART_BANNER, whichAdId);
				LinearLayout layout = (LinearLayout) findViewById(R.id.llRootView);
				layout.addView(adView);

				AdRequest adRequest = new AdRequest();

				try {
					adView.loadAd(adRequest);
				} catch (AndroidRuntimeException e) {
					// Any failure from loadAd is replaced by a new AndroidRuntimeException
					// carrying only this fixed message.
					throw new AndroidRuntimeException("Failed to start activity "
							+ "com.caldalia.republikofmancunia.ui."
							+ "onCreate");
				}
			}
		}
	}

	/**
	 * Writes back the same three values onCreate reads, so a recreated activity reloads the same
	 * item, URL and section.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(BUNDLE_ENCAPP_ITEM, mItem);
		outState.putString(BUNDLE_URL, mUrl);
		outState.putString(BUNDLE_SELECT_TAB, mSectionId);
	}

	/**
	 * Overload with no section to select; the null stored under BUNDLE_SELECT_TAB makes home and
	 * back skip setting a section result.
	 */
	public static void start(Activity activity, EncappItemLocalWeb encItem,
			String url) {
		start(activity, encItem, url, null);
	}

	/**
	 * Builds the Intent with URL, item and selectTab and launches it with startActivityForResult
	 * and request code 0; a failing launch is rethrown as a new AndroidRuntimeException with a
	 * fixed message.
	 */
	public static void start(Activity activity, EncappItemLocalWeb encItem,
			String url, String selectTab) {
		Intent i = new Intent(activity, SmartWebViewer.class);
		i.putExtra(BUNDLE_URL, url);
		i.putExtra(BUNDLE_ENCAPP_ITEM, encItem);
		i.putExtra(BUNDLE_SELECT_TAB, selectTab);
		
		try {
			activity.startActivityForResult(i, 0);
		} catch (AndroidRuntimeException e) {
			throw new AndroidRuntimeException("Failed to start activity "
					+ "com.caldalia.republikofmancunia.ui."
					+ "start");
		}
	}

	private void bindViews() {
		mWebView = (WebView) findViewById(R.id.wvWebView);
	}

	@Override
	public void onDestroy() {
		if (adView != null)
		{
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean isLight = ThemeHelper.isLightTitleBar(this);

		// Day/night and text size appear only when the item supports custom features, and refresh
		// only when it is refreshable, so any combination of the three can show.
		if (mItem.supportsCustomFeatures()) {
			// day/night
			menu.add(0, MENU_ITEM_DAYNIGHT, 0, R.string.day_night)
					.setIcon(
							isLight ? R.drawable.ab_light_daynight
									: R.drawable.ab_dark_daynight)
					.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		
		if (mItem.isRefreshable()) {
			// refresh
			menu.add(0, MENU_ITEM_REFRESH, 0, R.string.null_string)
					.setIcon(
							isLight ? R.drawable.ab_light_refresh
									: R.drawable.ab_dark_refresh)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		}

		if (mItem.supportsCustomFeatures()) {
			// Create a new sub menu
			SubMenu textSize = menu.addSubMenu(TEXT_SIZE_GROUP);

			// Add our menu choices to the submenu
			textSize.add(TEXT_SIZE_GROUP, MENU_ITEM_TS_SMALL, 0,
					MENU_ITEM_TS_SMALL);
			textSize.add(TEXT_SIZE_GROUP, MENU_ITEM_TS_MEDIUM, 0,
					MENU_ITEM_TS_MEDIUM);
			textSize.add(TEXT_SIZE_GROUP, MENU_ITEM_TS_LARGE, 0,
					MENU_ITEM_TS_LARGE);
			textSize.add(TEXT_SIZE_GROUP, MENU_ITEM_TS_XLARGE, 0,
					MENU_ITEM_TS_XLARGE);
		}

		// findItem returns null when the refresh item was not added; until this line runs,
		// mRefreshAnimator stays null and loadHTML and MyWebClient skip the animation.
		mRefreshAnimator = new RefreshAnimator(this,
				menu.findItem(MENU_ITEM_REFRESH));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Home stores mSectionId as the result through SlideMenuFragment before finishing,
		// matching what onBackPressed does once the web history is exhausted.
		if (id == android.R.id.home) {
			if (mSectionId != null) {
				SlideMenuFragment.setResultSectionId(this, mSectionId);
			}
			finish();
		} else if (item.getItemId() == MENU_ITEM_REFRESH) {
			loadHTML(mUrl, true);
		} else if (item.getItemId() == MENU_ITEM_DAYNIGHT) {
			// switch day and night
			toggleDayNight(mWebView);
			// Returns here. Refresh, home and text size fall through to super.
			return true;
		} else if (id == MENU_ITEM_TS_SMALL) {
			// Each size passes its own value string, e.g. the small entry passes
			// text_size_small_val, which setWebViewFontSize turns into an em size.
			setWebViewFontSize(mWebView, getString(R.string.text_size_small_val));
		} else if (id == MENU_ITEM_TS_MEDIUM) {
			setWebViewFontSize(mWebView, getString(R.string.text_size_medium_val));
		} else if (id == MENU_ITEM_TS_LARGE) {
			setWebViewFontSize(mWebView, getString(R.string.text_size_large_val));
		} else if (id == MENU_ITEM_TS_XLARGE) {
			setWebViewFontSize(mWebView, getString(R.string.text_size_xlarge_val));
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Changes the page's text size through utility.js's setFontSize, as ArticleViewer does.
	 */
	private void setWebViewFontSize(WebView webView, String textSize) {
		// LocalFont converts the value string into a string resource id, and that resource's text
		// is quoted into the page's setFontSize call, so the page must already define that
		// function.
		webView.loadUrl("javascript:setFontSize('" + getString(LocalFont.getFontSizeAsEm(textSize)) + "');");
	}

	private void toggleDayNight(WebView webView) {
		// Flipping before building the script means the first tap sends the opposite of the
		// starting theme, e.g. a light app theme sends 'dark'.
		mShowingInLightMode = !mShowingInLightMode;
		webView.loadUrl("javascript:setActiveStyleSheet('"
				+ (mShowingInLightMode ? "light" : "dark") + "');");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		EasyTracker.getInstance().setContext(this);

		RateMe.show(this);
	}

	private void loadHTML(String url, boolean cacheBust) {

		// Starting the animation here covers the AQuery fetch, which runs before the WebView
		// itself reports onPageStarted.
		if (mRefreshAnimator != null) {
			mRefreshAnimator.animateRefresh(true);
		}

		// local files are loaded directly
		if (url.startsWith("file:")) {
			// file: URLs skip AQuery and its cache and are loaded by the WebView directly, relying
			// on the file access enabled in onCreate.
			mWebView.loadUrl(url);
		}

		else

		{
			// set an expire based on cacheBust (0 means refresh)
			long expire = 50065408L;

			// A refresh from the menu passes cacheBust true and so fetches with expiry 0, while
			// the first load from onCreate keeps the default expiry.
			if (cacheBust) {
				expire = 0;
			}

			EncappConfig
					.getAquery(this)
					.ajax(url, String.class, expire,
							new AjaxCallback<String>() {
								@Override
								public void callback(final String url,
										String html, AjaxStatus status) {

									// Any status other than 200 shows the error page with code and
									// message, e.g. a 404 status shows 404 followed by the status
									// message.
									if (status.getCode() != 200) {
										showWebError(status.getCode() + " " + status.getMessage());
									} else {

										// allow shenanigans with html before it
										// is displayed
										if (EncappConfig.getHtmlPreprocessor() != null) {
											// When configured, the preprocessor receives the item
											// and may rewrite the HTML before image substitution
											// runs on the result.
											html = EncappConfig
													.getHtmlPreprocessor()
													.reformat(mItem, html);
										}

										// add our images
										html = ImageCacher
												.substituteImagesForCache(
														SmartWebViewer.this,
														html);

										// The page is loaded with the requested URL as its base so
										// relative links and resources in the fetched HTML resolve
										// against it.
										WebView wv = EncappConfig
												.getAquery(SmartWebViewer.this)
												.id(mWebView).getWebView();

										// load the document
										wv.loadDataWithBaseURL(url, html,
												"text/html", "utf-8", null);
									}
								}
							});
		}
	}

	@Override
	public void onBackPressed() {
		// Back first walks the WebView's own history; only when it is empty does it store the
		// section result and leave the activity.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			if (mSectionId != null) {
				SlideMenuFragment.setResultSectionId(this, mSectionId);
			}
			super.onBackPressed();
		}
	}

	protected void showWebError(String message) {
		// Loading this page also goes through MyWebClient, so its onPageFinished stops the refresh
		// animation that loadHTML started.
		mWebView.loadData(
				"<p>Unable to show you the page you expected."
						+ " Please press refresh and try again</p>"
						+ "<p><em>" + message + "</em></p>",
				null, null);
	}

	/**
	 * Web client that drives the refresh animation while pages load.
	 */
	private class MyWebClient extends WebViewClient {
		/**
		 * Page start and finish switch the refresh animation on and off; both are skipped until
		 * the menu has created the animator.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (mRefreshAnimator != null) {
				mRefreshAnimator.animateRefresh(true);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (mRefreshAnimator != null) {
				mRefreshAnimator.animateRefresh(false);
			}

		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			return super.shouldOverrideUrlLoading(view, url);
		}

	}

	private class EmptyAdListener implements AdListener {

		@Override
		public void onDismissScreen(Ad ad) {
			
		}

		@Override
		public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
			
		}

		@Override
		public void onLeaveApplication(Ad ad) {
			
		}

		@Override
		public void onPresentScreen(Ad ad) {
			
		}

		@Override
		public void onReceiveAd(Ad ad) {
			
		}
	}
	
	/**
	 * Analytics activity tracking is paired, started in onStart and stopped in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
