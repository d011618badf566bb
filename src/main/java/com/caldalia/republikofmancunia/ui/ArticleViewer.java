package com.caldalia.republikofmancunia.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.AndroidRuntimeException;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.caldalia.ads.Avertising;
import com.caldalia.data.memprovider.MemoryProvider;
import com.caldalia.database.AsyncGetRssFeedExtendedIntoMemProvider;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappItem;
import com.caldalia.encappsulate.EncappItemComment;
import com.caldalia.encappsulate.EncappItemRSS;
import com.caldalia.fonts.LocalFont;
import com.caldalia.html.AVWebViewClient;
import com.caldalia.html.HtmlReformatter;
import com.caldalia.logging.LogIt;
import com.caldalia.otto.BusProvider;
import com.caldalia.otto.ControlRequestEvent;
import com.caldalia.preferences.AppPreferences;
import com.caldalia.republikofmancunia.R;
import com.caldalia.republikofmancunia.service.UpdateEvent;
import com.caldalia.rss.RssFeedExtended;
import com.caldalia.scrollbar.PageIndicator;
import com.caldalia.theme.ThemeHelper;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.Locale;

/**
 * Shows a feed item's content inside a WebView. Swiping left and right moves between articles; the menu offers
 * sharing, day / night mode, text size, viewing on the web, comments and reading the article aloud.
 */
@SuppressLint("SetJavaScriptEnabled")
public class ArticleViewer extends SherlockActivity implements TextToSpeech.OnInitListener,
    TextToSpeech.OnUtteranceCompletedListener {

  /** Request code used when starting this activity. */
  public final static int ARTICLE_VIEWER_ACTIVITY = 140;

  /** Extra name for requesting a specific tab. */
  public final static String ARTICLE_VIEWER_REQUEST_TAB = "com.caldalia.articleviewer.request_tab";

  /** Detects swipe gestures on the WebView. */
  private GestureDetector gestureDetector;
  /** Receives touches on the WebView, passes them on to the gesture detector. */
  private View.OnTouchListener gestureListener;

  /**
   * Menu item ids reuse string resource ids, which keeps them distinct from one another.
   * TEXT_SIZE_GROUP shares its value with MENU_ITEM_TEXTSIZE, but that does not clash because
   * group ids and item ids are separate.
   */
  private final int MENU_ITEM_COMMENT = R.string.comment;

  private final int MENU_ITEM_DAYNIGHT = R.string.day_night;

  private final int MENU_ITEM_TEXTSIZE = R.string.text_size;

  private final static int MENU_ITEM_TS_SMALL = R.string.text_size_small;

  private final static int MENU_ITEM_TS_MEDIUM = R.string.text_size_medium;

  private final static int MENU_ITEM_TS_LARGE = R.string.text_size_large;

  private final static int MENU_ITEM_TS_XLARGE = R.string.text_size_xlarge;

  private final static int TEXT_SIZE_GROUP = R.string.text_size;

  private final static int MENU_ITEM_VIEW_ON_WEB = R.string.view_on_web;

  private final static int MENU_ITEM_SPEAK = R.string.speak_article;

  private final int MENU_ITEM_SHARE = R.string.share;

  private ShareActionProvider prov;

  /** The AdMob banner if we are using it. */
  private AdView adView = null;

  /** The ad id in use, or null if no ads are shown. */
  private String mWhichAdId;

  /** The feed whose articles are shown. */
  private RssFeedExtended mFeed = null;

  /** The index into the feed of the current article, default 0. */
  private int mItemNo = 0;

  /** If the WebView's state was restored from a saved instance state,
   * don't load the current article into it again. */
  private boolean restoredWebViewFromSavedState = false;

  /** Set in onCreate(), so that onResume() knows it has to fetch the feed. */
  private boolean cameThroughCreate = false;

  private EncappItemRSS mEncappItem;

  /** Used to switch between light and dark modes. */
  private boolean mShowingInLightMode;

  /** Shows the position of the current article within the feed. */
  private PageIndicator mLine;

  /** Our web viewer. */
  private WebView mWebView;

  /** Remember this page's text size. */
  private String mTextSize;

  /** The client handling the WebView's page loads. */
  private AVWebViewClient avWebClient;

  /**
   * Navigation messages show for 1200 ms, sized to fit their text.
   */
  private Style NAV_INFO = new Style.Builder().setDuration(1200)
      .setBackgroundColorValue(0xff33b5e5).setHeight(ViewGroup.LayoutParams.WRAP_CONTENT).build();

  // The view croutons are attached to; when the action bar overlays the content,
  // the action bar shim is used instead of the WebView.
  private int croutonAttachView = R.id.wvWebView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    cameThroughCreate = true;
    ThemeHelper.setTheme(this);

    // The stored preference is night mode, so light mode is its negation.
    mShowingInLightMode = AppPreferences.getNightMode(this) ? false : true;
    // Window features must be requested before setContentView. The long cast selects the action
    // bar library's overload.
    requestWindowFeature((long) Window.FEATURE_ACTION_BAR_OVERLAY);
    setContentView(R.layout.article_viewer);
    bindViews();

    getSupportActionBar().setDisplayShowTitleEnabled(false); // otherwise we see the action bar label
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);

    if (EncappConfig.isActionBarOverlayRequired()) {
      getSupportActionBar().setBackgroundDrawable(ThemeHelper.getActionBarBackground(this));
      croutonAttachView = R.id.actionBarShim;
    }

    // Saved state takes priority over the intent. onSaveInstanceState and start() write the same
    // keys, so both bundles are read the same way.
    Bundle bundle = savedInstanceState;
    if (bundle == null) {
      bundle = getIntent().getExtras();
    }

    // finish() here skips straight to onDestroy. tts then stays null, which shutdownTTS allows.
    if (bundle == null) {
      // could not find any kind of bundle, do nothing.
      finish();
    } else {

      // The engine starts asynchronously. Until onInit runs, ttsEnabled is false and the speak
      // item stays disabled.
      tts = new TextToSpeech(this, this);

      /* Which list id were we talking about */
      mItemNo = bundle.getInt(ARTICLE_VIEW_ITEM_NO);

      // The item must be present in the bundle, since getLogoId is called on it directly.
      mEncappItem = bundle.getParcelable(ARTICLE_VIEW_ENCAPPITEM);
      getSupportActionBar().setLogo(mEncappItem.getLogoId(ThemeHelper.isLightTitleBar(this)));

      mTextSize = AppPreferences.getString(this, AppPreferences.PREF_TEXT_SIZE);

      mWhichAdId = Avertising.getAdvertiserId(EncappConfig.getADS_THEIR_ID(), EncappConfig.getOurAdThreshold(), EncappConfig.getADS_OUR_ID());
      // A null id means no banner is added and adView stays null.
      if (mWhichAdId != null) {
        adView = new AdView(ArticleViewer.this, AdSize.SMART_BANNER, mWhichAdId);
        LinearLayout layout = (LinearLayout) findViewById(R.id.llRootView);
        layout.addView(adView);
      }

      gestureDetector = new GestureDetector(new MyGestureDetector());
      gestureListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          // onFling always returns false, so flings are not consumed and the WebView still
          // scrolls.
          if (gestureDetector.onTouchEvent(event)) {
            return true;
          } else {
            return false;
          }
        }
      };
      mWebView.setOnTouchListener(gestureListener);

      if (savedInstanceState != null) {
        // restoreState returns null when the bundle holds no WebView state.
        restoredWebViewFromSavedState = (mWebView.restoreState(savedInstanceState) != null);
      } else {
        restoredWebViewFromSavedState = false;
      }

      // mFeed is still null at this point; the client gets the feed through setFeed in
      // onUpdateEvent.
      avWebClient = new AVWebViewClient(this, mEncappItem, mFeed);
      // JavaScript is needed for the setFontSize, setActiveStyleSheet and restrictImages calls
      // made through loadUrl. File access shows the cached images, which HtmlReformatter links as
      // file: URLs.
      mWebView.getSettings().setJavaScriptEnabled(true);
      mWebView.getSettings().setAllowFileAccess(true);
      mWebView.setWebViewClient(avWebClient);
      mWebView.setWebChromeClient(new AVWebChromeClient());
      registerForContextMenu(mWebView);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // No items are added, so no context menu appears; a long press on an image opens it in
    // ImageViewer instead.
    WebView.HitTestResult result = mWebView.getHitTestResult();
    switch (result.getType()) {
    case WebView.HitTestResult.IMAGE_TYPE:
      ImageViewer.start(this, result.getExtra());
      break;
    default:
      break;
    }
  }

  private class AVWebChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
      LogIt.logE("WEBVIEW: " + consoleMessage.lineNumber() + ": " + consoleMessage.message() + " - " + consoleMessage.sourceId());
      return super.onConsoleMessage(consoleMessage);
    }

  }

  class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      try {
        // A fling is ignored if it drifts more than 250 px vertically. Otherwise it needs more
        // than 120 px horizontal travel and more than 200 px/s of horizontal speed.
        if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
          return false;
        // right to left swipe
        if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
          // Any exception thrown while changing article, such as mFeed still being null, is
          // swallowed by the catch below.
          olderArticle();
        } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
          newerArticle();
        }
      } catch (Exception e) {
        // nothing
      }
      return false;
    }
  }

  /**
   * Show the current article and mark it as read.
   */
  private void showCurrentArticle() {
    // This needs mFeed to be non-null and mItemNo to be in range, because get() throws otherwise.
    if (mFeed.rssItemList != null && mFeed.rssItemList.get(mItemNo) != null) {

      // let the web client know which item is shown
      avWebClient.setItemNo(mItemNo);

      // Track every article viewed.
      EasyTracker.getTracker().sendEvent("view", mFeed.rssItemList.get(mItemNo).link, mFeed.rssItemList.get(mItemNo).title, 0L);

      // Update the page indicator to the current article.
      mLine.setCurrentPage(mItemNo);

      // the share button shares the article now shown
      if (prov != null) {
        prov.setShareIntent(getShareProviderIntent());
      }

      // Inject the article into the html:
      mWebView.loadDataWithBaseURL(mFeed.rssItemList.get(mItemNo).link, HtmlReformatter.getFormattedHtml(
          this, mEncappItem, mFeed.rssItemList.get(mItemNo), LocalFont.getFontSizeAsEm(mTextSize), true, mShowingInLightMode), "text/html",
          "utf-8", "");

      // Reading an article marks it read and stores the feed back in memory, so other screens see
      // the change.
      if (mFeed.rssItemList.get(mItemNo).unread) {
        mFeed.setUnreadDeferred(this, mItemNo, false);
        MemoryProvider.storeRssFeed(this, mFeed.sectionId, mFeed);
      }

      // set the size of the page indicator to the number of articles.
      mLine.setSize(mFeed.rssItemList.size());

      // load the ad on the UI thread
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            if (adView != null) {
              adView.loadAd(new AdRequest());
            }
          } catch (AndroidRuntimeException e) {
            throw new AndroidRuntimeException("Failed to start activity com.caldalia.republikofmancunia.ui.run");
          }
        }
      });

    }
  }

  private static final String ARTICLE_VIEW_ENCAPPITEM = "ARTICLE_VIEW_ENCAPPITEM";

  private static final String ARTICLE_VIEW_ITEM_NO = "ARTICLE_VIEW_ITEM_NO";

  /**
   * Store state so we can gracefully handle if we are killed by the OS under memory pressure.
   * 
   * @param outState
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Only the index and the item are saved. The feed is reloaded from MemoryProvider by section
    // id on resume.
    outState.putInt(ARTICLE_VIEW_ITEM_NO, mItemNo);
    outState.putParcelable(ARTICLE_VIEW_ENCAPPITEM, mEncappItem);
    mWebView.saveState(outState);
    super.onSaveInstanceState(outState);
  }

  /**
   * Allow others to easily invoke us.
   * 
   * @param fromScreen
   * @param encappItemRSS
   * @param feed
   * @param itemNo
   */
  public static void start(Activity fromScreen, EncappItem encappItemRSS, RssFeedExtended feed, int itemNo) {
    // Only the item and the index travel in the intent; the viewer fetches the feed by the item's
    // section id.
    Intent data = new Intent(fromScreen, ArticleViewer.class);
    data.putExtra(ARTICLE_VIEW_ENCAPPITEM, encappItemRSS);
    data.putExtra(ARTICLE_VIEW_ITEM_NO, itemNo);
    try {
      // The activity is started for a result; onControlRequest can set result code 3.
      fromScreen.startActivityForResult(data, ARTICLE_VIEWER_ACTIVITY);
    } catch (AndroidRuntimeException e) {
      throw new AndroidRuntimeException("Failed to start activity com.caldalia.republikofmancunia.ui.start");
    }
  }

  private void bindViews() {
    mWebView = (WebView) findViewById(R.id.wvWebView);
    mLine = (PageIndicator) findViewById(R.id.ilvLineIndicator);
  }

  // Release the ad view and the speech engine.
  @Override
  public void onDestroy() {
    if (adView != null) {
      adView.destroy();
    }
    shutdownTTS();
    Crouton.cancelAllCroutons();
    super.onDestroy();
  }

  private void shutdownTTS() {
    // stopTTS also resets the speaking flag and the menu title before the engine is released.
    stopTTS();
    if (tts != null) {
      tts.shutdown();
    }
  }

  private void stopTTS() {
    speaking = false;
    setupSpeakMenuItem();
    if (tts != null) {
      tts.stop();
    }
  }

  /**
   * Add menu items, with light or dark icons to suit the title bar.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    boolean isLight = ThemeHelper.isLightTitleBar(this);

    prov = new ShareActionProvider(getSupportActionBar().getThemedContext());
    // This intent is null until the feed has loaded.
    prov.setShareIntent(getShareProviderIntent());
    menu.add(0, MENU_ITEM_SHARE, 0, R.string.share).setActionProvider(prov)
    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    menu.add(0, MENU_ITEM_DAYNIGHT, 0, R.string.day_night)
        .setIcon(isLight ? R.drawable.ab_light_daynight : R.drawable.ab_dark_daynight)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

    menu.add(0, MENU_ITEM_VIEW_ON_WEB, 0, R.string.view_on_web)
        .setIcon(isLight ? R.drawable.ab_light_web : R.drawable.ab_dark_web)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

    // The title matches the current speaking state, and setupSpeakMenuItem enables the item only
    // once TTS is ready.
    mSpeakMenuItem = menu.add(0, MENU_ITEM_SPEAK, 0, speaking ? R.string.stop_speaking : R.string.speak_article);
    mSpeakMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    setupSpeakMenuItem();

    // Comments type 0 means the article has no comments item.
    if (mEncappItem.getCommentsType() != EncappItemRSS.COMMENTS_NONE) {
      menu.add(0, MENU_ITEM_COMMENT, 0, R.string.comment)
          .setIcon(isLight ? R.drawable.ab_light_comment : R.drawable.ab_dark_comment)
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    SubMenu textSizeSubMenu = menu.addSubMenu(0, MENU_ITEM_TEXTSIZE, 0, R.string.text_size);

    textSizeSubMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    textSizeSubMenu.add(TEXT_SIZE_GROUP, MENU_ITEM_TS_SMALL, 0, R.string.text_size_small);
    textSizeSubMenu.add(TEXT_SIZE_GROUP, MENU_ITEM_TS_MEDIUM, 0, R.string.text_size_medium);
    textSizeSubMenu.add(TEXT_SIZE_GROUP, MENU_ITEM_TS_LARGE, 0, R.string.text_size_large);
    textSizeSubMenu.add(TEXT_SIZE_GROUP, MENU_ITEM_TS_XLARGE, 0, R.string.text_size_xlarge);
    return true;
  }

  private void setupSpeakMenuItem() {
    if (mSpeakMenuItem != null) {
      mSpeakMenuItem.setTitle(speaking ? R.string.stop_speaking : R.string.speak_article);
      mSpeakMenuItem.setEnabled(ttsEnabled);
    }
  }

  /**
   * Get the ShareProvider intent for the current article.
   * 
   * @return null if there is no feed, otherwise intent as follows type=text/plain action=SEND extra 'android.intent.extra.SUBJECT' is title of article extra 'android.intent.extra.TEXT' is link of article
   */
  private Intent getShareProviderIntent() {
    // mFeed is null until the first update event. Once the feed exists, an out-of-range mItemNo
    // throws.
    if (mFeed == null) {
      return null;
    } else {
      Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mFeed.rssItemList.get(mItemNo).title);
      shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, mFeed.rssItemList.get(mItemNo).link);
      return shareIntent;
    }
  }

  /**
   * Deal with user's selections on the menu items.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
    } else if (item.getItemId() == MENU_ITEM_COMMENT) {
      // Comment types 1 to 4 pick the comment screen. 0 never reaches here, because the item is
      // then not added.
      switch (mEncappItem.getCommentsType()) {
      case EncappItemRSS.COMMENTS_WEB:
        WebViewer.start(this, mEncappItem, mFeed.rssItemList.get(mItemNo).commentsLink, false, true);
        break;
      case EncappItemRSS.COMMENTS_WORDPRESS:
        // For example, a guid of ".../?p=123" becomes ".../api/get_post/?include=comments&id=123".
        String commentAPI = (mFeed.rssItemList.get(mItemNo)).guid.replace("?p=", "api/get_post/?include=comments&id=");
        EncappItemComment eiComment = new EncappItemComment("Comment", mEncappItem.getLogoId(ThemeHelper.isLightTitleBar(this)),
            mEncappItem.getSectionId(), (int) mFeed.rssItemList.get(mItemNo)._id, commentAPI);
        CommentViewer.start(this, eiComment);
        break;
      case EncappItemRSS.COMMENTS_DISQUS:
        DisqusViewer.start(this, mEncappItem, mFeed.rssItemList.get(mItemNo), true);
        break;
      case EncappItemRSS.COMMENTS_INTENSEDEBATE:
        IntenseDebateViewer.start(this, mEncappItem, mFeed.rssItemList.get(mItemNo), true);
        break;
      default:
        break;
      }
      return true;
    } else if (item.getItemId() == MENU_ITEM_DAYNIGHT) {
      toggleDayNight(mWebView);
      return true;
    } else if (item.getItemId() == MENU_ITEM_VIEW_ON_WEB) {
      viewOnWeb();
      return true;
    } else if (item.getItemId() == MENU_ITEM_TS_SMALL) {
      setWebViewFontSize(mWebView, getString(R.string.text_size_small_val));
    } else if (item.getItemId() == MENU_ITEM_TS_MEDIUM) {
      setWebViewFontSize(mWebView, getString(R.string.text_size_medium_val));
    } else if (item.getItemId() == MENU_ITEM_TS_LARGE) {
      setWebViewFontSize(mWebView, getString(R.string.text_size_large_val));
    } else if (item.getItemId() == MENU_ITEM_SPEAK) {
      if (speaking) {
        stopTTS();
      } else {
        speakOut();
      }
    } else if (item.getItemId() == MENU_ITEM_TS_XLARGE) {
      setWebViewFontSize(mWebView, getString(R.string.text_size_xlarge_val));
    } else if (item.getItemId() == MENU_ITEM_SHARE) {
      // When share shows as an action button, the ShareActionProvider handles it. Only from the
      // overflow menu is the share intent started here.
      if (item instanceof MenuItemImpl) {
        if (!((MenuItemImpl) item).isActionButton()) {
          try {
            startActivity(getShareProviderIntent());
          } catch (AndroidRuntimeException e) {
            throw new AndroidRuntimeException("Failed to start activity com.caldalia.republikofmancunia.ui.onOptionsItemSelected");
          }
        }
      }
    } else { 
      LogIt.logE("Have an unknown option " + item.getItemId());
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * View the article on the WWW.
   */
  private void viewOnWeb() {
    String url = mFeed.rssItemList.get(mItemNo).link;
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setData(Uri.parse(url));
    try {
      startActivity(i);
    } catch (AndroidRuntimeException e) {
      throw new AndroidRuntimeException("Failed to start activity com.caldalia.republikofmancunia.ui.viewOnWeb");
    }
  }

  /**
   * Change the text size of the WebView and remember it in the preferences.
   * 
   * @param webView
   * @param textSize
   */
  private void setWebViewFontSize(WebView webView, String textSize) {

    mTextSize = textSize;
    AppPreferences.setString(this, AppPreferences.PREF_TEXT_SIZE, mTextSize);

    // change text size using javascript
    webView.loadUrl("javascript:setFontSize('" + getString(LocalFont.getFontSizeAsEm(textSize)) + "');");
  }

  /**
   * Change between day and night mode of the WebView modifying style programmatically using javascript.
   * 
   * @param webView
   */
  private void toggleDayNight(WebView webView) {

    mShowingInLightMode = !mShowingInLightMode;
    // The preference stores night mode, which is the inverse of mShowingInLightMode.
    AppPreferences.setBoolean(this, AppPreferences.PREF_NIGHT_MODE, !mShowingInLightMode);

    // Change style of WebView using javascript
    webView.loadUrl("javascript:setActiveStyleSheet(\'" + (mShowingInLightMode ? "light" : "dark") + "\');");

  }

  @Override
  protected void onPause() {
    super.onPause();
    BusProvider.getInstance().unregister(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    RateMe.show(this);
    // The bus is registered only between onResume and onPause, so update events posted while
    // paused are not seen here. Any later refetch depends on onResume's checks.
    BusProvider.getInstance().register(this);
    EasyTracker.getInstance().setContext(this);

    boolean retrieveFromDb = false; // false so we assume nothing, for now.

    // If we came round through onCreate(), then of course we need to retrieve state.
    if (cameThroughCreate) {
      retrieveFromDb = true;
    }
    // Also make sure we have content to display.
    if (!MemoryProvider.hasData(mEncappItem)) {
      retrieveFromDb = true;
    }

    // Clearing the restore flag forces the current article to be loaded once the feed arrives.
    if (retrieveFromDb) {
      restoredWebViewFromSavedState = false;
      retrieveDataFromDB();
    }
    cameThroughCreate = false;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Let the page resize its images to the new width.
    mWebView.loadUrl("javascript:restrictImages();");
  }

  /**
   * As a result of the user's swipe gesture towards the right, show the next newer article.
   */
  private void newerArticle() {
    stopTTS();
    // Index 0 is the newest article, so "newer" means a lower index.
    if (mItemNo > 0) {
      mItemNo--;
      showCurrentArticle();
    } else {
      // Pending croutons are cancelled, so repeated swipes at either end do not queue up messages.
      Crouton.cancelAllCroutons();
      Crouton.makeText(this, "No newer articles", NAV_INFO, croutonAttachView).show();
    }
  }

  /**
   * As a result of the user's swipe gesture to the left, show the next older article.
   */
  private void olderArticle() {
    stopTTS();
    // The last index is the oldest article.
    if (mItemNo < (mFeed.rssItemList.size() - 1)) {
      mItemNo++;
      showCurrentArticle();
    } else {
      Crouton.cancelAllCroutons();
      Crouton.makeText(this, "No older articles", NAV_INFO, croutonAttachView).show();
    }
  }

  /**
   * Handle a control request; request 4 finishes this activity, passing the section id back as the result.
   * 
   * @param e
   */
  @Subscribe
  public void onControlRequest(ControlRequestEvent e) {
    switch (e.getRequest()) {
    // Request 4 closes the viewer. When a section id is given, it is passed back as the action of
    // the result intent.
    case ControlRequestEvent.REQUEST_QUIT_TO_MAIN:
      if (e.getSectionId() != null) {
        Intent data = new Intent(e.getSectionId());
        setResult(3, data);
      }
      finish();
      break;
    default:
      break;

    }
  }

  private void retrieveDataFromDB() {
    // Otto delivers posts synchronously to registered subscribers. onResume registers on the bus
    // before calling this, so onUpdateEvent runs before post() returns.
    if (MemoryProvider.hasData(mEncappItem)) {
      // the data is already in memory, so post the event that it is available.
      BusProvider.getInstance().post(
          new UpdateEvent(mEncappItem.getSectionId(), 6, 0, 100));
    } else {
      // When the feed is not in memory, it is loaded in the background.
      new AsyncGetRssFeedExtendedIntoMemProvider(this, mEncappItem.getSectionId()).execute();
    }
  }

  @Subscribe
  public void onUpdateEvent(UpdateEvent e) {

    switch (e.mState) {

    case 6:
      mFeed = MemoryProvider.getRssFeed(mEncappItem.getSectionId());
      this.avWebClient.setFeed(mFeed);
      // If the WebView came back from saved state, one reload is skipped and the flag is cleared,
      // so later update events do load the article.
      if (!restoredWebViewFromSavedState) {
        showCurrentArticle();
      } else {
        restoredWebViewFromSavedState = false;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Report the activity start to Google Analytics.
   */
  @Override
  public void onStart() {
    super.onStart();
    EasyTracker.getInstance().activityStart(this);
  }

  /**
   * Report the activity stop to Google Analytics.
   */
  @Override
  public void onStop() {
    super.onStop();
    EasyTracker.getInstance().activityStop(this);
  }

  private static final int SWIPE_MIN_DISTANCE = 120;

  private static final int SWIPE_MAX_OFF_PATH = 250;

  private static final int SWIPE_THRESHOLD_VELOCITY = 200;

  private TextToSpeech tts;
  // Handling for sending web page to speech engine.
  private int mSpeakLength;
  private int mSpeakOffset;
  private String mSpeakText;
  private static final int SPEECH_CHUNK_SIZE = 512;
  private boolean speaking = false;
  private boolean ttsEnabled = false;
  private MenuItem mSpeakMenuItem = null;

  @Override
  public void onInit(int status) {
    // TTS is set enabled first and cleared again if init or the language setup fails.
    ttsEnabled = true;
    if (status == TextToSpeech.SUCCESS) {

      // Only US English is used; if it is missing or unsupported, speech stays disabled.
      int result = tts.setLanguage(Locale.US);

      if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
        LogIt.logE("TTS This Language is not supported");
        ttsEnabled = false;
      }

    } else {
      LogIt.logE("TTS Initilization Failed!");
      ttsEnabled = false;
    }
    setupSpeakMenuItem();
  }

  private void speakOut() {
    speaking = true;
    setupSpeakMenuItem();
    String title = mFeed.rssItemList.get(mItemNo).title;
    // Try to fix some special characters.
    title = title.replaceAll("&#8217;", "\'").replaceAll("&#8216;", "\'").replaceAll("\u2019", "\'").replaceAll("\u2018", "\'");

    mSpeakOffset = 0;
    mSpeakText = mFeed.rssItemList.get(mItemNo).encodedContent;
    // Try to fix some special characters.
    mSpeakText = mSpeakText.replaceAll("&#8217;", "\'").replaceAll("&#8216;", "\'").replaceAll("\u2019", "\'").replaceAll("\u2018", "\'");
    // Image tags are removed before Html.fromHtml, so no image placeholder characters reach the
    // speech engine.
    mSpeakText = mSpeakText.replaceAll("<img[^>]*>", "");
    mSpeakText = Html.fromHtml(mSpeakText, null, null).toString();
    // The trailer starts with a line break, so speakNextChunk always finds at least one '\n' near
    // the end.
    mSpeakText = mSpeakText + "\nEnd of article " + title;
    mSpeakLength = mSpeakText.length();

    HashMap<String, String> params = new HashMap<String, String>();
    // The utterance id is needed, because onUtteranceCompleted only fires for utterances that
    // carry one.
    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "title");

    // The title is spoken at pitch 0.7 and the body chunks at 0.9.
    tts.setPitch((float) 0.7);
    tts.setSpeechRate((float) 0.9);

    tts.setOnUtteranceCompletedListener(this);
    // Start the speaking with the article title.
    tts.speak(title, TextToSpeech.QUEUE_FLUSH, params);
  }

  @Override
  public void onUtteranceCompleted(final String utteranceId) {
    // The engine calls this on its own thread; the flag, the menu item and the next chunk are
    // handled on the UI thread, in turn with stopTTS and speakOut.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // stopTTS clears speaking, so completions that arrive after a stop or an article change
        // are ignored.
        if (speaking) {
          // Only the "last" id ends speaking. Any other id ("title" or "chunk") queues the next
          // chunk, so the title's completion starts the body.
          if ("last".equals(utteranceId)) {
            speaking = false;
            setupSpeakMenuItem();
          } else {
            speakNextChunk();
          }
        }
      }
    });
  }

  // Speak the text up to the first line break after the next SPEECH_CHUNK_SIZE characters.
  private void speakNextChunk() {
    String id = "chunk";
    int end;
    // Chunks run to the first line break at or after offset + 512, so only the last chunk can be
    // shorter than 512 characters. For example, with length 1000 and offset 0, the chunk ends at
    // the first '\n' found from index 512. With offset 600, 600 + 512 > 1000, so the chunk runs to
    // 1000 and is tagged "last".
    if (mSpeakOffset + SPEECH_CHUNK_SIZE > mSpeakLength) {
      end = mSpeakLength;
      id = "last";
    } else {
      end = mSpeakText.indexOf("\n", mSpeakOffset + SPEECH_CHUNK_SIZE);
      // If no line break follows, the rest of the text is spoken as the final chunk.
      if (end < 0) {
        end = mSpeakLength;
        id = "last";
      }
    }
    String chunk = mSpeakText.substring(mSpeakOffset, end);
    mSpeakOffset = end;
    HashMap<String, String> params = new HashMap<String, String>();
    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
    tts.setPitch((float) 0.9);
    tts.speak(chunk, TextToSpeech.QUEUE_ADD, params);
  }

}
