/*
 * Holds the app's configuration as static state shared by the whole process: the content item
 * lists, ad, push and API keys, HTML processors, click interception, image loading helpers and a
 * set of article formats. The static initializer loads EncappConfig so that any static code there
 * runs, and can call the setters here, before other code reads them. setEncappItems must come
 * first, because it builds both the full item list and the default tab list, and the tab and
 * slide-menu setters resolve their section ids against that list. Lookups then scan these arrays
 * linearly, by section id with equals or by item identity with ==.
 */
package com.caldalia.encappsulate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.webkit.WebView;

import com.androidquery.AQuery;
import com.caldalia.fonts.LocalFont;
import com.caldalia.html.DisqusProcessor;
import com.caldalia.html.HtmlPreprocessor;
import com.caldalia.html.IntenseDebateProcessor;
import com.caldalia.html.OnClickIntercept;
import com.caldalia.logging.LogIt;
import com.caldalia.republikofmancunia.R;

/**
 * All members are static, so the class acts as one process-wide settings store and each setter
 * call changes what every later reader sees.
 */
public class EncappConfigBase {

	public static final int DEBUG_HTML_NORMAL = 32213;
	public static final int DEBUG_HTML_RAW = 21;
	/**
	 * Section id given to the demo item that setEncappItems appends to the end of the item list.
	 */
	public static final String ENCAPP_DEMO_ITEM = "_demo";
	public static final int POPIMG_ENCLOSURE_IMAGE_ONLY = 1;
	public static final int POPIMG_AUTO = 2;

	//popup image options.
	public static final int POPIMG_NEVER = 0;

	private static String TAG = null;
	
	private static boolean supportsBilling = false;
	/**
	 * Every item set by setEncappItems plus the demo item in the last slot; null until that call,
	 * so the lookup methods below need it to have run first.
	 */
	private static EncappItem[] ENCAPP_ITEMS = null;
	/**
	 * Slide-menu entries resolved from section ids; stays null until setEncappSlideMenuItems,
	 * which is what hasSlideMenu tests for.
	 */
	private static EncappItem[] ENCAPP_SLIDEMENU_ITEMS = null;
	/**
	 * Defaults to every item from setEncappItems, demo excluded; setEncappTabItems replaces it
	 * with a chosen subset in the given order.
	 */
	private static EncappItem[] ENCAPP_TAB_ITEMS = null;

	private static int ADS_OUR_THRESHOLD = 42;
	private static String ADS_OUR_ID = null;
	private static String ADS_THEIR_ID = null;
	private static String GCM_APP_ID = "blankapp";
	private static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static String YOUTUBE_API_KEY = null;
	private static boolean offerMP3caching = false;
	private static String BUGSENSE_KEY = "YOUR_BUGSENSE_KEY";

	public static HtmlPreprocessor getHtmlPreprocessor() {
		return htmlPreprocessor;
	}

	public static DisqusProcessor getDisqusProcessor() {
		return disqusProcessor;
	}

	public static IntenseDebateProcessor getIntenseDebateProcessor() {
		return intenseDebateProcessor;
	}
	
	private static HtmlPreprocessor htmlPreprocessor = null;

	private static DisqusProcessor disqusProcessor;
	private static IntenseDebateProcessor intenseDebateProcessor;
	/**
	 * Defaults to POPIMG_AUTO until setPopImages is called; the other values are POPIMG_NEVER and
	 * POPIMG_ENCLOSURE_IMAGE_ONLY.
	 */
	private static int popImagesMode = POPIMG_AUTO;
	private static boolean mShowTabs = true;

	protected static final String[] defaultEOAM = new String[0];
	public static final int[] missingColours = new int[]{-1325422424, -1326470658,
			-1330745107, -1336427303, -1333002584, -1325400188, };

	public static String getADS_OUR_ID() {
		return ADS_OUR_ID;
	}

	public static int getADS_OUR_THRESHOLD() {
		return ADS_OUR_THRESHOLD;
	}

	public static String getADS_THEIR_ID() {
		return ADS_THEIR_ID;
	}

	public static String getAdsOurId() {
		return getADS_OUR_ID();
	}
	/**
	 * Returns the first entry of type ITEM_TYPE_FEED in the full item list, scanning in order, or
	 * null when none matches.
	 */
	public static EncappItem getAnyRssFeed() {
		for (int i = 0; i < ENCAPP_ITEMS.length; i++) {
			if (ENCAPP_ITEMS[i].getType() == EncappItem.ITEM_TYPE_FEED)
				return ENCAPP_ITEMS[i];
		}
		return null;
	}

	private static AQuery aQuery = null;
	private static AQuery aQueryBG = null;
	/**
	 * Loading image shared by both AQuery getters; it stays null until one of them has run once.
	 */
	private static Bitmap bmLoading = null;
	private static boolean backToTabOneBeforeExit = false;

	private static boolean hasDarkTitleBar = false;

	/**
	 * Creates the shared AQuery from the first Context passed and decodes the loading image at the
	 * same time; later calls ignore ctx and return the same instance.
	 */
	public static AQuery getAquery(Context ctx) {
		if (aQuery == null) {
			aQuery = new AQuery(ctx);
			bmLoading = BitmapFactory.decodeResource(
					ctx.getResources(), R.drawable.image_loading);
		}
		return aQuery;
	}

	/**
	 * Same lazy pattern as getAquery but keeps a separate instance; whichever of the two runs
	 * first sets bmLoading, and the other decodes it again and replaces it.
	 */
	public static AQuery getAqueryBG(Context ctx) {
		if (aQueryBG == null) {
			aQueryBG = new AQuery(ctx);
			bmLoading = BitmapFactory.decodeResource(
					ctx.getResources(), R.drawable.image_loading);
		}
		return aQueryBG;
	}

	public static int getCount() {
		return getEncappItems().length;
	}

	/**
	 * Relies on setEncappItems putting the demo EncappItemRSS in the last slot; with three
	 * configured items the array has length 4 and this returns index 3.
	 */
	public static EncappItemRSS getDemoItem() {
		return (EncappItemRSS) ENCAPP_ITEMS[ENCAPP_ITEMS.length - 1];
	}

	public static EncappItem getEncappItem(int i) {
		return ENCAPP_ITEMS[i];
	}

	public static EncappItem[] getEncappItems() {
		return ENCAPP_ITEMS;
	}

	public static EncappItem[] getEncappSlideMenuItems() {
		return ENCAPP_SLIDEMENU_ITEMS;
	}

	public static EncappItem getEncappTabItem(int i) {
		return ENCAPP_TAB_ITEMS[i];
	}

	public static EncappItem[] getEncappTabItems() {
		return ENCAPP_TAB_ITEMS;
	}

	public static String getGCM_APP_ID() {
		return GCM_APP_ID;
	}

	public static String getGCM_SENDER_ID() {
		return GCM_SENDER_ID;
	}
	public static String getGcmAppId() {
		return getGCM_APP_ID();
	}

	private static int htmlMode = DEBUG_HTML_NORMAL;

	/**
	 * use DEBUG_HTML_RAW for raw output or DEBUG_HTML_NORMAL for normal operations
	 * @return the htmlMode - whether in debugging mode or not
	 */
	public static int getHtmlMode() {
		return htmlMode;
	}

	/**
	 * Scans the full list, demo included, and stops at the first item whose section id equals
	 * section_id; if the loop runs off the end, i equals the length, so the miss is logged and
	 * null returned. Each item needs a non-null section id, since equals is called on it.
	 */
	public static EncappItem getItem(String section_id) {
		int i;
		for (i = 0; i < EncappConfigBase.getEncappItems().length; i++) {
			if (EncappConfigBase.getEncappItems()[i].getSectionId().equals(section_id)) {
				break;
			}
		}
		if (i >= EncappConfigBase.getEncappItems().length) {
			LogIt.logE("Asked for section id '" + section_id
					+ "', failed to find it");
			return null;
		}


		return EncappConfigBase.getEncappItems()[i];
	}

	/**
	 * Matches by reference, not by section id, so an equal but distinct item gives -1; on a miss
	 * the loop leaves i at the length, which maps to -1.
	 */
	public static int getItemIndex(EncappItem section) {
		int i;
		for (i = 0; i < EncappConfigBase.getEncappItems().length; i++) {
			if (EncappConfigBase.getEncappItems()[i] == section) {
				break;
			}
		}
		if (i >= EncappConfigBase.getEncappItems().length) {
			return -1;
		}
		return i;
	}

	/**
	 * Same scan as getItem but returns the position, or -1 when no section id matches.
	 */
	public static int getItemIndex(String section_id) {
		int i;
		for (i = 0; i < EncappConfigBase.getEncappItems().length; i++) {
			if (EncappConfigBase.getEncappItems()[i].getSectionId().equals(section_id)) {
				break;
			}
		}
		if (i >= EncappConfigBase.getEncappItems().length) {
			return -1;
		}
		return i;
	}

	/**
	 * Position within the tab list rather than the full list, so it can differ from getItemIndex
	 * after setEncappTabItems reorders or trims the tabs.
	 */
	public static int getItemTabIndex(EncappItem section) {
		int i;
		for (i = 0; i < EncappConfigBase.getEncappTabItems().length; i++) {
			if (EncappConfigBase.getEncappTabItems()[i] == section) {
				break;
			}
		}
		if (i >= EncappConfigBase.getEncappTabItems().length) {
			return -1;
		}
		return i;
	}

	public static Bitmap getLoadingImage() {
		return bmLoading;
	}

	public static int getOurAdThreshold() {
		return getADS_OUR_THRESHOLD();
	}

	public static int getSlideMenuCount() {
		return getEncappSlideMenuItems().length;
	}
	/**
	 * Returns null for indexes at or past the count instead of letting the array throw.
	 */
	public static EncappItem getSlideMenuItem(int i) {
		if (i >= getSlideMenuCount())
			return null;
		return getEncappSlideMenuItems()[i];
	}

	public static int getTabCount() {
		return getEncappTabItems().length;
	}

	public static EncappItem getTabItem(int i) {
		if (i >= getTabCount())
			return null;
		return getEncappTabItems()[i];
	}
	
	/**
	 * The first tab when any tabs exist, otherwise the first slide-menu entry, so one of the two
	 * lists must be non-empty.
	 */
	public static EncappItem getPrimaryItem(){
		return hasTabs()?ENCAPP_TAB_ITEMS[0]:ENCAPP_SLIDEMENU_ITEMS[0];
	}

	public static String getTAG() {
		return TAG;
	}

	public static boolean hasDarkTitleBar() {
		return hasDarkTitleBar;
	}
	private static OnClickIntercept mClickIntercept = null;
	public static boolean hasOnClickIntercept() {
		return mClickIntercept != null;
	}

	public static boolean hasSlideMenu() {
		return ENCAPP_SLIDEMENU_ITEMS != null;
	}

	/**
	 * True only for a non-empty tab list; setEncappItems or setEncappTabItems must have run first
	 * so the array is not null.
	 */
	public static boolean hasTabs() {
		return ENCAPP_TAB_ITEMS.length > 0;
	}

	/**
	 * Push counts as on whenever a sender id is set; the default is non-null, so this stays true
	 * unless setGCM_SENDER_ID(null) is called.
	 */
	public static boolean isAppUsingPush() {
		return getGCM_SENDER_ID() != null;
	}

	public static boolean isBackToTabOneBeforeExit() {
		return backToTabOneBeforeExit;
	}

	public static boolean offerMP3caching() {
		return offerMP3caching;
	}

	/**
	 * Delegates to the registered OnClickIntercept and returns its answer; with none registered it
	 * returns false.
	 */
	public static boolean onClickIntercept(Context ctx, EncappItem encappItem,
			WebView web, String url) {
		return mClickIntercept != null ? mClickIntercept.onClickIntercept(ctx,
				encappItem, web, url) : false;
	}

	public static void setADS_OUR_ID(String aDS_OUR_ID) {
		ADS_OUR_ID = aDS_OUR_ID;
	}

	public static void setADS_OUR_THRESHOLD(int aDS_OUR_THRESHOLD) {
		ADS_OUR_THRESHOLD = aDS_OUR_THRESHOLD;
	}

	public static void setADS_THEIR_ID(String aDS_THEIR_ID) {
		ADS_THEIR_ID = aDS_THEIR_ID;
	}
	
	public static void setBackToTabOneBeforeExit(boolean isBackToTabOneBeforeExit) {
		EncappConfigBase.backToTabOneBeforeExit = isBackToTabOneBeforeExit;
	}

	/**
	 * Provides the content items for the application as a whole. Every item
	 * also becomes a tab, and a demo RSS item is appended to the item list.
	 */
	public static void setEncappItems(EncappItem... pEncappItems) {
		// One extra slot holds the demo item; the tab array gets no extra slot, so tab i and item
		// i are the same object for every configured item.
		ENCAPP_ITEMS = new EncappItem[pEncappItems.length+1];
		ENCAPP_TAB_ITEMS = new EncappItem[pEncappItems.length];
		int i = 0;
		for (EncappItem item : pEncappItems) {
			ENCAPP_ITEMS[i]= item;
			ENCAPP_TAB_ITEMS[i++] = item;
		}
		// i now equals the number of configured items, the last slot, where getDemoItem expects
		// the demo feed; it uses fmtDefault, which is already built because its initializer sits
		// above the static block.
		ENCAPP_ITEMS[i++] = new EncappItemRSS("Your Site",
				R.drawable.logo_caldalia, 
				ENCAPP_DEMO_ITEM,
				"http://feeds.mashable.com/Mashable",
				new int[] { R.drawable.missing_image},
				EncappItemRSS.COMMENTS_WEB,
				true,
				fmtDefault)
		.setInsertEnclosureImage(EncappItemRSS.ENCLOSURE_IMAGE_INSERT_ALWAYS);

	}
	
	/**
	 * Resolves each section id through getItem, so setEncappItems must run first; an unknown id
	 * leaves a null entry and logs an error. Argument order is the menu order.
	 */
	public static void setEncappSlideMenuItems(String... pSlideMenuItems) {
		EncappConfigBase.ENCAPP_SLIDEMENU_ITEMS = new EncappItem[pSlideMenuItems.length];
		int i = 0;
		for (String item : pSlideMenuItems) {
			EncappConfigBase.ENCAPP_SLIDEMENU_ITEMS[i++] = getItem(item);
		}
	}
	
	/**
	 * Replaces the tab list built by setEncappItems with the items named here, in this order;
	 * unknown ids become null entries, as in setEncappSlideMenuItems.
	 */
	public static void setEncappTabItems(String... pTabItems) {
		EncappConfigBase.ENCAPP_TAB_ITEMS = new EncappItem[pTabItems.length];
		int i = 0;
		for (String item : pTabItems) {
			EncappConfigBase.ENCAPP_TAB_ITEMS[i++] = getItem(item);
		}
	}

	public static void setGCM_APP_ID(String gCM_APP_ID) {
		GCM_APP_ID = gCM_APP_ID;
	}

	public static void setGCM_SENDER_ID(String gCM_SENDER_ID) {
		GCM_SENDER_ID = gCM_SENDER_ID;
	}
	public static void setHasDarkTitleBar(boolean hasDarkTitleBar) {
		EncappConfigBase.hasDarkTitleBar = hasDarkTitleBar;
	}

	public static void setHtmlMode(int pHtmlMode) {
		htmlMode = pHtmlMode;
	}

	public static void setHtmlPreprocessor(HtmlPreprocessor htmlPreprocessor) {
		EncappConfigBase.htmlPreprocessor = htmlPreprocessor;
	}

	public static void setDisqusProcessor(DisqusProcessor disqusProcessor) {
		EncappConfigBase.disqusProcessor = disqusProcessor;
	}

	public static void setIntenseDebateProcessor(IntenseDebateProcessor intenseDebateProcessor) {
		EncappConfigBase.intenseDebateProcessor = intenseDebateProcessor;
	}

	public static void setOfferMP3caching(boolean offerMP3caching) {
		EncappConfigBase.offerMP3caching = offerMP3caching;
	}
	
	public static void setOnClickIntercept(OnClickIntercept click) {
		mClickIntercept = click;
	}
	public static void setTAG(String tAG) {
		EncappConfigBase.TAG = tAG;
	}

	public static boolean supportsBilling() {
		return supportsBilling;
	}

	public static void setSupportsBilling(boolean pSupportsBilling) {
		EncappConfigBase.supportsBilling = pSupportsBilling;
	}
	/**
	 * Defaults to true; setActionBarOverlayRequired changes it for every later reader.
	 */
	private static boolean mActionBarOverlayRequired = true;
	public static boolean isActionBarOverlayRequired() {
		return mActionBarOverlayRequired;
	}

	public static void setActionBarOverlayRequired(boolean required) {
		EncappConfigBase.mActionBarOverlayRequired = required;
	}

	/**
	 * Built from two different summary packs of the same image-and-calendar item layout;
	 * setEncappItems gives it to the demo item.
	 */
	protected static final ArticleFormat fmtDefault = new ArticleFormat(
			null, null, 
			LayoutHelper.getLayoutScreenSizePackSummary12(R.layout.item_single_with_image_and_cal_subtle),
			LayoutHelper.getLayoutScreenSizePackSummary22(R.layout.item_single_with_image_and_cal_subtle));


	/*
	 * This is our visible content format for a general web view.
	 * setPagerOffscreenPages is set to 0.
	 */
	protected static ArticleFormat fmtVisibleContent = new ArticleFormat(
			null, null, 
			LayoutHelper.getLayoutScreenSizePackVisibleArticle(),
			LayoutHelper.getLayoutScreenSizePackVisibleArticle()).setPagerOffscreenPages(0);
	
	protected static final ArticleFormat fmtNoImage = new ArticleFormat(
			null, null, 
			LayoutHelper.getLayoutScreenSizePackSummary12(R.layout.item_single_with_text_and_cal),
			LayoutHelper.getLayoutScreenSizePackSummary22(R.layout.item_single_with_text_and_cal)
			);

	/**
	 * Card style: the same card layout for both packs, light typeface, light and dark card
	 * background colours, a 4 dp border and no margin between tiles.
	 */
	protected static final ArticleFormat fmtHoloCard = new ArticleFormat(
			null, null, 
			LayoutHelper.getLayoutScreenSizePackSummary11(R.layout.item_single_holo_card),
			LayoutHelper.getLayoutScreenSizePackSummary11(R.layout.item_single_holo_card)
			)
			.setTextFont(LocalFont.TYPEFACE_LIGHT)
			.setBackgroundColour(R.color.holo_light_card_background, R.color.holo_dark_card_background)
			.setBorderSizeDP(4)
			.setInterTileMargin(0);
	/**
	 * Same card settings as fmtHoloCard but with list packs and a hide mode of View.GONE.
	 */
	protected static final ArticleFormat fmtHoloCardList = new ArticleFormat(
			null, null, 
			LayoutHelper.getLayoutScreenSizePackList(R.layout.item_single_holo_card),
			LayoutHelper.getLayoutScreenSizePackList(R.layout.item_single_holo_card))
			.setTextFont(LocalFont.TYPEFACE_LIGHT)
			.setBackgroundColour(R.color.holo_light_card_background, R.color.holo_dark_card_background)
			.setBorderSizeDP(4)
			.setInterTileMargin(0)
			.setHideMode(View.GONE);
	/**
	 * Text-only list format; like fmtHoloCardList it sets the hide mode to View.GONE.
	 */
	protected static final ArticleFormat fmtNoImageList = new ArticleFormat(
			null, null, 
			LayoutHelper.getLayoutScreenSizePackList(R.layout.item_single_with_text_and_cal),
			LayoutHelper.getLayoutScreenSizePackList(R.layout.item_single_with_text_and_cal))
	.setHideMode(View.GONE);

	static {
		// Every field initializer in this class sits above this block, and static initializers run
		// in source order, so when Class.forName initializes EncappConfig all defaults and article
		// formats already exist and any value set from there is not overwritten afterwards. A
		// missing class is only logged, leaving the defaults and null item lists in place.
		try {
			/*let the EncappConfig static init method run.
			 Then all the extensions of this file should be fully 
			loaded.
			 */
			Class.forName("com.caldalia.encappsulate.EncappConfig");
		}
		catch (Exception e) {

			LogIt.logE("Could not find com.caldalia.encappsulate.EncappConfig Class - Failed");
		}
	}

	/** How to handle popup full size images */
	public static void setPopImages(int mode) {
		popImagesMode = mode;
	}
	public static int getPopImagesMode() {
		return popImagesMode;
	}
	
	/**
	 * Picks the first feed item among the tabs when there are any, else among the slide-menu
	 * entries; null if that list holds no feed.
	 */
	public static EncappItemRSS getPrimaryRSSItem() {
		return hasTabs()?
				getFirstRSSItem(ENCAPP_TAB_ITEMS)
				:
				getFirstRSSItem(ENCAPP_SLIDEMENU_ITEMS);
	}
	/**
	 * ITEM_TYPE_FEED items are cast to EncappItemRSS, so every one of them must be an instance of it.
	 * Returns null if there is none.
	 */
	private static EncappItemRSS getFirstRSSItem(EncappItem[] items) {
		for (int i = 0; i < items.length; i++) {
			if (items[i].getType() == EncappItem.ITEM_TYPE_FEED)
				return (EncappItemRSS) items[i];
		}
		return null;
	}

	public static String getYouTubeApiKey() {
		return YOUTUBE_API_KEY;
	}

	public static void setYouTubeApiKey(String youTubeApiKey) {
		YOUTUBE_API_KEY = youTubeApiKey;
	}

	/**
	 * Defaults to true and changes only through setShowTabs; it is kept apart from hasTabs, which
	 * looks at the tab list itself.
	 */
	public static boolean isShowTabs() {
		return mShowTabs;
	}

	public static void setShowTabs(boolean showTabs) {
		mShowTabs = showTabs;
	}
	public static String getBugsenseKey() {
		return BUGSENSE_KEY;
	}

	public static void setBugsenseKey(String bUGSENSE_KEY) {
		BUGSENSE_KEY = bUGSENSE_KEY;
	}

}
