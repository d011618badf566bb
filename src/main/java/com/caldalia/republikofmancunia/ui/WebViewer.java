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
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.caldalia.ads.Avertising;
import com.caldalia.animation.RefreshAnimator;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappItem;
import com.caldalia.image.ImageCacher;
import com.caldalia.republikofmancunia.R;
import com.caldalia.theme.ThemeHelper;
import com.caldalia.util.NetworkUtil;

/**
 * Shows a web page, such as an article's web comments, for an item.
 * 
 * With reformat set, the page is fetched first and passed through the html preprocessor and the
 * image cache before it is shown, as SmartWebViewer does; without it the WebView loads the page
 * itself, so the live page (and its forms) are shown as the site serves them.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewer extends SherlockActivity {

	/**
	 * start() and onSaveInstanceState() write the same keys, so onCreate reads either bundle.
	 */
	private static final String BUNDLE_URL = "com.caldalia.extras.url";
	private static final String BUNDLE_ENCAPP_ITEM = "com.caldalia.extras.encappitem";
	private static final String BUNDLE_REFORMAT = "com.caldalia.extras.reformat";
	private static final String BUNDLE_SHOW_ADS = "com.caldalia.extras.showads";

	private int MENU_ITEM_REFRESH = R.string.refresh;

	private AdView adView;
	private EncappItem mItem;
	private WebView mWebView;
	private String mUrl;
	private boolean mReformat;
	private boolean mShowAds;
	private RefreshAnimator mRefreshAnimator = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate() and setContentView().
		ThemeHelper.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_viewer);
		mWebView = (WebView) findViewById(R.id.wvWebView);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		Bundle b = savedInstanceState;
		if (b == null) {
			b = getIntent().getExtras();
		}

		if (b == null) {
			finish();
		} else {
			mItem = b.getParcelable(BUNDLE_ENCAPP_ITEM);
			mUrl = b.getString(BUNDLE_URL);
			mReformat = b.getBoolean(BUNDLE_REFORMAT);
			mShowAds = b.getBoolean(BUNDLE_SHOW_ADS);

			getSupportActionBar().setLogo(mItem.getLogoId(ThemeHelper.isLightTitleBar(this)));

			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setAllowFileAccess(true);
			mWebView.setWebViewClient(new MyWebClient());

			// Offline, cached copies are used even when stale.
			if (NetworkUtil.isNetworkAvailable(this)) {
				mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			} else {
				mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			}

			if (mItem.getUserAgent() != null) {
				mWebView.getSettings().setUserAgentString(mItem.getUserAgent());
			}

			loadHTML(false);

			if (mShowAds) {
				// A null id means no banner is added, and adView stays null for onDestroy.
				String whichAdId = Avertising.getAdvertiserId(
						EncappConfig.getADS_THEIR_ID(),
						EncappConfig.getOurAdThreshold(),
						EncappConfig.getADS_OUR_ID());
				if (whichAdId != null) {
					adView = new AdView(this, AdSize.SMART_BANNER, whichAdId);
					LinearLayout layout = (LinearLayout) findViewById(R.id.llRootView);
					layout.addView(adView);
					try {
						adView.loadAd(new AdRequest());
					} catch (AndroidRuntimeException e) {
						throw new AndroidRuntimeException("Failed to start activity "
								+ "com.caldalia.republikofmancunia.ui."
								+ "onCreate");
					}
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(BUNDLE_ENCAPP_ITEM, mItem);
		outState.putString(BUNDLE_URL, mUrl);
		outState.putBoolean(BUNDLE_REFORMAT, mReformat);
		outState.putBoolean(BUNDLE_SHOW_ADS, mShowAds);
	}

	/**
	 * Show a web page for an item.
	 * 
	 * @param activity the caller
	 * @param encItem the item the page belongs to (logo, user agent, refreshable)
	 * @param url the page
	 * @param reformat fetch the page and run it through the html preprocessor and image cache
	 *            first, rather than letting the WebView load it
	 * @param showAds show a banner
	 */
	public static void start(Activity activity, EncappItem encItem, String url,
			boolean reformat, boolean showAds) {
		Intent i = new Intent(activity, WebViewer.class);
		i.putExtra(BUNDLE_URL, url);
		i.putExtra(BUNDLE_ENCAPP_ITEM, encItem);
		i.putExtra(BUNDLE_REFORMAT, reformat);
		i.putExtra(BUNDLE_SHOW_ADS, showAds);
		try {
			activity.startActivity(i);
		} catch (AndroidRuntimeException e) {
			throw new AndroidRuntimeException("Failed to start activity "
					+ "com.caldalia.republikofmancunia.ui."
					+ "start");
		}
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean isLight = ThemeHelper.isLightTitleBar(this);

		if (mItem.isRefreshable()) {
			menu.add(0, MENU_ITEM_REFRESH, 0, R.string.null_string)
					.setIcon(isLight ? R.drawable.ab_light_refresh : R.drawable.ab_dark_refresh)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		mRefreshAnimator = new RefreshAnimator(this, menu.findItem(R.string.refresh));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == MENU_ITEM_REFRESH) {
			loadHTML(true);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back steps through the WebView's history first.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	private void loadHTML(boolean cacheBust) {
		if (mRefreshAnimator != null) {
			mRefreshAnimator.animateRefresh(true);
		}

		if (!mReformat) {
			mWebView.loadUrl(mUrl);
		} else {
			// An expire of 0 forces a fresh fetch.
			long expire = 50065408L;
			if (cacheBust) {
				expire = 0;
			}

			EncappConfig.getAquery(this).ajax(mUrl, String.class, expire,
					new AjaxCallback<String>() {
						@Override
						public void callback(final String url, String html, AjaxStatus status) {
							if (status.getCode() != 200) {
								showWebError(status.getCode() + " " + status.getMessage());
							} else {
								if (EncappConfig.getHtmlPreprocessor() != null) {
									html = EncappConfig.getHtmlPreprocessor().reformat(mItem, html);
								}
								html = ImageCacher.substituteImagesForCache(WebViewer.this, html);
								mWebView.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
							}
						}
					});
		}
	}

	protected void showWebError(String message) {
		mWebView.loadData("<p>Unable to show you the page you expected."
				+ " Please press refresh and try again</p>"
				+ "<p><em>" + message + "</em></p>", null, null);
	}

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

	/**
	 * Drives the refresh animation while pages load.
	 */
	private class MyWebClient extends WebViewClient {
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
	}
}
