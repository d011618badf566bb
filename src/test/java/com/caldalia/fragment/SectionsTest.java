/*
 * Drives Launch, and the viewers it starts, through Robolectric as a user moves through the slide
 * menu. It checks what the Twitter, summary, web page, local, grid and About sections show. Host
 * serves fixture bodies for the URLs the app fetches, and tests delete those files to make fetches
 * fail. open and opened track every ActivityController so tearDown can finish each lifecycle.
 * refresh posts a ControlRequestEvent and runs the started services so results land before the
 * asserts.
 */
package com.caldalia.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldalia.data.memprovider.MemoryProvider;
import com.caldalia.database.DatabaseHandler;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappItemLocalWeb;
import com.caldalia.encappsulate.EncappItemRSS;
import com.caldalia.otto.ControlRequestEvent;
import com.caldalia.preferences.AppPreferences;
import com.caldalia.republikofmancunia.R;
import com.caldalia.republikofmancunia.ui.ArticleViewer;
import com.caldalia.republikofmancunia.ui.EncappItemFragmentActivity;
import com.caldalia.republikofmancunia.ui.Launch;
import com.caldalia.republikofmancunia.ui.RSSViewer;
import com.caldalia.republikofmancunia.ui.SmartWebViewer;
import com.caldalia.republikofmancunia.ui.TwitterViewer;
import com.caldalia.test.Host;
import com.caldalia.twitter.TwitterFeed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The sections besides the RSS feeds, each opened from Launch's slide menu as the user would.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionsTest {

	/**
	 * Host path of the main Twitter timeline, written and deleted by several tests.
	 */
	private static final String TIMELINE = "api.twitter.com/1/statuses/user_timeline-newsexample.json";

	/**
	 * Every controller built by open, in start order; tearDown walks this list.
	 */
	private final List<ActivityController<?>> mOpen = new ArrayList<ActivityController<?>>();
	/**
	 * Controllers already paused by opened, so that tearDown does not pause them again.
	 */
	private final List<ActivityController<?>> mPaused = new ArrayList<ActivityController<?>>();
	private Launch mLaunch;

	/**
	 * Builds one tweet's JSON. The id also fills the day, so it must be a single digit; id 2 gives
	 * "Mon Jun 02".
	 */
	static String tweet(long id, String user, int followers, String text) {
		return "{\"id\":" + id + ",\"text\":\"" + text + "\",\"created_at\":\"Mon Jun 0" + id
				+ " 10:00:00 +0000 2013\",\"user\":{\"screen_name\":\"" + user + "\",\"description\":\"About "
				+ user + "\",\"followers_count\":" + followers + ",\"profile_image_url\":\"http://news.example/"
				+ user + ".png\"}}";
	}

	static String rss(String... titles) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>F</title>");
		for (String t : titles) {
			// "Title:day" is an item of that day of June 2013
			String[] p = t.split(":");
			// "N1:5" gives item N1 with link, guid N1 and pubDate Sat, 05 Jun 2013; the day must
			// also be one digit.
			sb.append("<item><title>" + p[0] + "</title><link>http://news.example/" + p[0] + "</link><guid>"
					+ p[0] + "</guid><pubDate>Sat, 0" + p[1] + " Jun 2013 10:00:00 +0000</pubDate>"
					+ "<description>Text</description></item>");
		}
		return sb.append("</channel></rss>").toString();
	}

	@Before
	public void setUp() {
		// Starts each test from a fresh MemoryProvider instance.
		MemoryProvider.resetInstance();
		mLaunch = open(Launch.class, new Intent());
	}

	@After
	public void tearDown() {
		// Each controller goes through pause once, then stop and destroy, in the order it was
		// opened.
		for (ActivityController<?> c : mOpen) {
			(mPaused.contains(c) ? c : c.pause()).stop().destroy();
		}
	}

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup drives the activity through create, start and resume, and idling afterwards runs
		// what those steps posted.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		mOpen.add(c);
		Host.idle();
		return c.get();
	}

	/** Opens the activity that from started last, checking its class; from pauses. */
	private <T extends Activity> T opened(Activity from, Class<T> cls) {
		// getNextStartedActivity takes the latest started intent off the queue, so each started
		// activity is opened once.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		for (ActivityController<?> c : mOpen) {
			if (c.get() == from) {
				// Pausing the starter mirrors a real launch and records it for tearDown.
				mPaused.add(c.pause());
			}
		}
		return open(cls, i);
	}

	private static boolean shows(View v, String text) {
		// Matches only visible TextViews whose whole text equals the string; a ViewGroup is
		// searched depth first through all its children.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			return ((TextView) v).getText().toString().equals(text);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private void refresh(String sectionId) throws Exception {
		ControlRequestEvent.post(1, sectionId);
		// Running the started services here lets each test assert on the refreshed data right
		// after the call.
		Host.runStartedServices();
	}

	private ListView tweets() {
		// The Twitter tab's fragment is found in Launch by its "twitter" tag.
		return (ListView) mLaunch.getSupportFragmentManager().findFragmentByTag("twitter").getView()
				.findViewById(android.R.id.list);
	}

	/** The tweet rows under the author line. */
	private List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// Rows are built fresh from the adapter with a null convertView, so rows off screen are
		// read too.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.tvTwitterAuthor) + ": " + text(row, R.id.tvTwitterTweet));
		}
		return rows;
	}

	@Test
	public void twitterTabShowsTweetsUnderAuthorLine() throws Exception {
		// Tweets arrive newest first, ids 2 then 1, and the rows keep that order.
		Host.put(TIMELINE, "[" + tweet(2, "newsexample", 120, "Second") + "," + tweet(1, "newsexample", 120, "First") + "]");
		Host.slide(mLaunch, "Twitter");
		refresh("twitter");

		ListView list = tweets();
		// There is one header: the author line with the handle, follower count and description.
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals("@newsexample - 120 followers", text(list, R.id.tvTwitterFeedAuthor));
		assertEquals("About newsexample", text(list, R.id.tvTwitterFeedAuthorDesc));
		assertEquals("[newsexample: Second, newsexample: First]", rows(list).toString());
	}

	@Test
	public void twitterSectionOutsideTheTabsOpensItsViewerWithItsTweets() throws Exception {
		Host.put("api.twitter.com/1/statuses/user_timeline-newsexamplesport.json", "[" + tweet(1, "newsexamplesport", 7, "Goal") + "]");
		Host.slide(mLaunch, "Sport");
		// A Twitter section outside the tabs starts TwitterViewer instead of showing inside
		// Launch.
		FragmentActivity viewer = opened(mLaunch, TwitterViewer.class);
		ListView list = refreshedTweets(viewer);
		assertEquals("@newsexamplesport - 7 followers", text(list, R.id.tvTwitterFeedAuthor));
		assertEquals("[newsexamplesport: Goal]", rows(list).toString());
	}

	private static ListView refreshedTweets(FragmentActivity viewer) throws Exception {
		// The refresh menu item starts the fetch, and running the services delivers the tweets
		// before the list is read.
		shadowOf(viewer).clickMenuItem(R.string.refresh);
		Host.runStartedServices();
		return ((ListFragment) viewer.getSupportFragmentManager().findFragmentById(R.id.frameLayout)).getListView();
	}

	@Test
	public void turnedTwitterViewerKeepsOneListAndItsAccount() throws Exception {
		Host.put("api.twitter.com/1/statuses/user_timeline-newsexamplesport.json", "[" + tweet(1, "newsexamplesport", 7, "Goal") + "]");
		Host.slide(mLaunch, "Sport");
		opened(mLaunch, TwitterViewer.class);
		// recreate destroys and rebuilds the viewer as a rotation would. The new instance must
		// hold one list, not one per creation, and still load the Sport account.
		FragmentActivity viewer = (FragmentActivity) mOpen.get(mOpen.size() - 1).recreate().get();
		assertEquals(1, ((ViewGroup) viewer.findViewById(R.id.frameLayout)).getChildCount());
		ListView list = refreshedTweets(viewer);
		assertEquals("[newsexamplesport: Goal]", rows(list).toString());
	}

	@Test
	public void twitterRefreshKeepsActionedTakesRetweetsAndFollowers() throws Exception {
		Host.put(TIMELINE, "[" + tweet(2, "newsexample", 120, "Mine") + "," + tweet(1, "newsexample", 120, "Gone") + "]");
		Host.slide(mLaunch, "Twitter");
		refresh("twitter");
		// Marks the stored feed actioned before the second refresh, which must keep the flag.
		new DatabaseHandler(mLaunch, "twitter").setTwitterActioned(true);

		// a retweet shows the original tweet and its author; followers come from the user's own tweet
		String retweet = "{\"id\":9,\"text\":\"RT\",\"created_at\":\"Mon Jun 09 10:00:00 +0000 2013\",\"user\":"
				+ "{\"screen_name\":\"newsexample\"},\"retweeted_status\":" + tweet(3, "friend", 5, "Theirs") + "}";
		// The second fetch drops "Gone" and raises followers to 150 on the user's own tweet.
		Host.put(TIMELINE, "[" + retweet + "," + tweet(2, "newsexample", 150, "Mine") + "]");
		refresh("twitter");

		ListView list = tweets();
		assertEquals("[friend: Theirs, newsexample: Mine]", rows(list).toString());
		assertEquals("@newsexample - 150 followers", text(list, R.id.tvTwitterFeedAuthor));
		TwitterFeed stored = new DatabaseHandler(mLaunch, "twitter").getAllTwitterItem(null, null,
				DatabaseHandler.COLUMN_TWITTER_PUB_DATE + " DESC", null);
		assertTrue(stored.actioned);
		assertEquals(150, stored.followers);
		// Two rows remain, the retweet and Mine, because "Gone" was removed.
		assertEquals(2, stored.size());
		// The newest stored row, the retweet, carries the original author's image.
		assertEquals("http://news.example/friend.png", stored.get(0).getPrimaryImage());
	}

	@Test
	public void twitterFailedFeedKeepsTweetsEmptyFeedClearsThem() throws Exception {
		Host.put(TIMELINE, "[" + tweet(1, "newsexample", 120, "First") + "]");
		Host.slide(mLaunch, "Twitter");
		refresh("twitter");

		Crouton.cancelAllCroutons(); // any earlier error
		// Deleting the fixture makes the next fetch fail, and the stored tweet must stay on
		// screen.
		new java.io.File(Host.site(), TIMELINE).delete();
		refresh("twitter");
		assertEquals("[newsexample: First]", rows(tweets()).toString());
		assertTrue(shows(mLaunch.getWindow().getDecorView(), "Couldn't get the latest updates, are you connected to the internet?"));

		// An empty but valid timeline counts as a success, so it clears the rows. With no tweet to
		// read followers from, the header shows the handle only.
		Host.put(TIMELINE, "[]");
		refresh("twitter");
		assertEquals(0, rows(tweets()).size());
		assertEquals("@newsexample", text(tweets(), R.id.tvTwitterFeedAuthor));
	}

	@Test
	public void summaryPutsNewestOnTopAndOpensArticleOrSection() throws Exception {
		// The dates interleave the two feeds (V1 6, N1 5, V2 4, N2 3 June), so the top three cards
		// mix both sources by date.
		Host.put("news.example/feed/index.xml", rss("N1:5", "N2:3"));
		Host.put("gdata.youtube.com/feeds/base/users/newsexample/uploads", rss("V1:6", "V2:4"));
		Host.slide(mLaunch, "Latest");
		// Sliding to Latest selects navigation index 1.
		assertEquals(1, mLaunch.getSupportActionBar().getSelectedNavigationIndex());
		refresh("latest");

		View v = mLaunch.getSupportFragmentManager().findFragmentByTag("latest").getView();
		assertEquals("V1", text(v.findViewById(R.id.item1), R.id.summaryTitle));
		assertEquals("N1", text(v.findViewById(R.id.item2), R.id.summaryTitle));
		assertEquals("V2", text(v.findViewById(R.id.item3), R.id.summaryTitle));

		v.findViewById(R.id.item1).performClick();
		Intent article = shadowOf(mLaunch).getNextStartedActivity();
		assertEquals(ArticleViewer.class.getName(), article.getComponent().getClassName());
		// The article keeps the section of the feed it came from; V1 is from the uploads feed,
		// section "videos".
		assertEquals("videos", ((EncappItemRSS) article.getParcelableExtra("ARTICLE_VIEW_ENCAPPITEM")).getSectionId());

		// The section label on N1's card switches the navigation back to index 0.
		v.findViewById(R.id.item2).findViewById(R.id.summarySection).performClick();
		Host.idle();
		assertEquals(0, mLaunch.getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void webPageIsTrimmedBetweenItsMarkersAndShown() throws Exception {
		// The page has a menu before the entry-content div and a footer after the closing marker
		// comment; only the part between them must reach the WebView.
		Host.put("news.example/about-us/index.html", "<html><body><h1>Site menu</h1><div class=\"entry-content\">"
				+ "<p>We write the news.</p><!-- .entry-content --><p>Footer</p></body></html>");
		Host.slide(mLaunch, "About Us");
		final FragmentActivity viewer = opened(mLaunch, RSSViewer.class);
		final WebView web = (WebView) viewer.findViewById(R.id.wvWebView);
		Host.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(web).getLastLoadDataWithBaseURL() != null;
			}
		});
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<p>We write the news.</p>"));
		assertFalse(html, html.contains("Site menu") || html.contains("Footer"));
		// The base URL is the page's own URL, so relative links resolve against it.
		assertEquals("http://news.example/about-us/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);

		// a page that is gone shows its status
		new java.io.File(Host.site(), "news.example/about-us/index.html").delete();
		// The refresh is posted with a null section id. The status page is then read from
		// loadData, not loadDataWithBaseURL.
		refresh(null);
		Host.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(web).getLastLoadData() != null;
			}
		});
		assertTrue(shadowOf(web).getLastLoadData().data.contains("<em>404 Not Found</em>"));
	}

	@Test
	public void localPageShowsItsAsset() throws Exception {
		Host.slide(mLaunch, "Local");
		Activity viewer = opened(mLaunch, RSSViewer.class);
		String url = shadowOf((WebView) viewer.findViewById(R.id.wvWebView)).getLastLoadedUrl();
		assertEquals("file:///android_asset/html/local.html", url);
		// Opening the asset throws if it is missing, so this also checks that the file exists.
		viewer.getAssets().open("html/local.html").close();
	}

	@Test
	public void gridShowsItsSectionsAndOpensThem() throws Exception {
		Host.slide(mLaunch, "More");
		Activity viewer = opened(mLaunch, RSSViewer.class);
		// the support library wraps a fragment's view
		GridView grid = (GridView) ((ViewGroup) ((FragmentActivity) viewer).getSupportFragmentManager()
				.findFragmentById(R.id.frameLayout).getView()).getChildAt(0);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Podcast", text(grid.getAdapter().getView(0, null, grid), R.id.tvLabel));
		assertEquals("Local", text(grid.getAdapter().getView(1, null, grid), R.id.tvLabel));

		// Position 0 starts the podcast section, its item carried under RSS_VIEW_ENCAPPITEM.
		grid.performItemClick(null, 0, 0);
		Intent podcast = shadowOf(viewer).getNextStartedActivity();
		assertEquals("podcast", ((EncappItemRSS) podcast.getParcelableExtra("RSS_VIEW_ENCAPPITEM")).getSectionId());
		grid.performItemClick(null, 1, 0);
		SmartWebViewer smart = opened(viewer, SmartWebViewer.class);
		// Choosing large text runs setFontSize in the page with the em size string.
		shadowOf(smart).clickMenuItem(R.string.text_size_large);
		assertEquals("javascript:setFontSize('" + smart.getString(R.string.em_text_size_large) + "');",
				shadowOf((WebView) smart.findViewById(R.id.wvWebView)).getLastLoadedUrl());
		EncappItemLocalWeb local = (EncappItemLocalWeb) EncappConfig.getItem("local");
		// The Local item from EncappConfig is shared, so its mode is put back in finally for later
		// tests.
		try {
			local.setMode(EncappItemLocalWeb.MODE_SHOW_IN_SMARTVIEWER);
			// In MODE_SHOW_IN_SMARTVIEWER the click also starts SmartWebViewer.
			grid.performItemClick(null, 1, 0);
			assertEquals(SmartWebViewer.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
		} finally {
			local.setMode(EncappItemLocalWeb.MODE_SHOW_IN_APP);
		}
	}

	@Test
	public void aboutShowsVersionAndTestDriveOpensTypedFeed() throws Exception {
		Host.slide(mLaunch, "About");
		Activity about = opened(mLaunch, EncappItemFragmentActivity.class);
		assertEquals("News Reader V1.0", text(about.getWindow().getDecorView(), R.id.aboutAppName));
		assertEquals("2013-06-01", text(about.getWindow().getDecorView(), R.id.aboutBuildDate).trim());

		// the feed offered first is served, and each drive opens on the stories of its own feed
		Host.put("news.example/feed/index.xml", rss("Offered story:2"));
		assertTrue(shows(drive(about, null), "Offered story"));
		Host.put("news.example/yours/index.xml", rss("Your story:1"));
		View demo = drive(about, "http://news.example/yours/");
		// Typing a URL saves it as demoUrl, and that drive shows only its own feed's stories.
		assertEquals("http://news.example/yours/", AppPreferences.getString(about, "demoUrl", null));
		assertTrue(shows(demo, "Your story"));
		assertFalse(shows(demo, "Offered story"));
	}

	/** Takes a test drive from About, typing this feed URL unless null, and returns what it shows. */
	private View drive(Activity about, String url) throws Exception {
		// The button opens a dialog; the typed URL, if any, goes into its EditText before the
		// positive button is pressed.
		about.findViewById(R.id.btnDemo).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (url != null) {
			((EditText) shadowOf(dialog).getView()).setText(url);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// The positive button starts RSSViewer, which is opened here and then fed by running the
		// started services.
		Activity demo = open(RSSViewer.class, shadowOf(about).getNextStartedActivity());
		Host.runStartedServices();
		// frameLayout holds the viewer's content, which the test searches with shows.
		return demo.findViewById(R.id.frameLayout);
	}
}
