/*
 * Exercises the Launch activity as a user would under Robolectric: the first-start dialogs, the
 * refresh menu item, the tiles of the news fragment and a restart without network. setUp serves
 * NEWS through Host, startAccepted and startRefreshed build on each other so each test starts from
 * the state it needs, and every controller started is kept in mStarted for tearDown. findText and
 * tile find views by their visible text, since the tests know articles only by title.
 */
package com.caldalia.republikofmancunia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldalia.data.memprovider.MemoryProvider;
import com.caldalia.database.DatabaseHandler;
import com.caldalia.republikofmancunia.R;
import com.caldalia.rss.RssUtils;
import com.caldalia.test.Host;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The jobs of the main screen, as a user does them: start, refresh the news, open an article
 * from its tile, and reopen offline.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * "First story" is dated 2 May with link /2/ and "Second story" 1 May with link /1/, so the
	 * first item is the newer one.
	 */
	static final String NEWS = "<rss version=\"2.0\"><channel><title>News</title>"
			+ item("First story", 2) + item("Second story", 1) + "</channel></rss>";

	private final ArrayList<ActivityController<?>> mStarted = new ArrayList<ActivityController<?>>();

	static String item(String title, int day) {
		return "<item><title>" + title + "</title><link>http://news.example/" + day + "/</link>"
				+ "<pubDate>0" + day + " May 2013 10:00:00 GMT</pubDate><description>&lt;p&gt;Text of "
				+ title + "&lt;/p&gt;</description></item>";
	}

	@Before
	public void setUp() throws Exception {
		MemoryProvider.resetInstance();
		Host.put("news.example/feed/index.xml", NEWS);
	}

	@After
	public void tearDown() {
		// the bus outlives the test: stopped activities leave it
		for (ActivityController<?> c : mStarted) {
			// Each controller goes through the full pause, stop, destroy sequence.
			c.pause().stop().destroy();
		}
	}

	private <T extends android.app.Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		mStarted.add(c);
		Host.idle();
		return c.get();
	}

	/** Starts the app, accepting the EULA and the change log as the user does on the first start. */
	private Launch startAccepted() {
		Launch launch = start(Launch.class, null);
		// Two dialogs follow each other, the licence then the change log; idling after each click
		// lets the next one show.
		for (int i = 0; i < 2; i++) {
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.idle();
		}
		return launch;
	}

	/** Starts the app and taps refresh; the host runs the update service. */
	private Launch startRefreshed() throws Exception {
		Launch launch = startAccepted();
		shadowOf(launch).clickMenuItem(R.string.refresh);
		Host.runStartedServices();
		return launch;
	}

	/** Taps the home icon, which shows the slide menu. */
	private static ListView openSlideMenu(Launch launch) {
		shadowOf(launch).clickMenuItem(android.R.id.home);
		Host.idle();
		return (ListView) launch.findViewById(android.R.id.list);
	}

	private static View findText(View v, String text) {
		// Depth-first; only views that are shown count, so a title in a hidden page is skipped and
		// the first visible match wins.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = findText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static View tile(Launch launch, String title) {
		Fragment news = launch.getSupportFragmentManager().findFragmentByTag("news");
		View v = findText(news.getView(), title);
		// Climbs to the first ancestor tagged with an Integer, which the test takes as the tile;
		// null if the title is absent or no such ancestor exists.
		while (v != null && !(v.getTag() instanceof Integer)) {
			v = (View) v.getParent();
		}
		return v;
	}

	@Test
	public void firstStartShowsEulaThenSections() {
		Launch launch = start(Launch.class, null);
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Licence agreement", shadowOf(eula).getTitle());
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();

		// The tab and slide-menu counts come from the app's section setup, which fixes 4 tabs and
		// 11 rows.
		assertEquals(4, launch.getSupportActionBar().getTabCount());
		assertEquals("Videos", launch.getSupportActionBar().getTabAt(2).getText());
		ListView menu = openSlideMenu(launch);
		assertEquals(11, menu.getAdapter().getCount());
		assertTrue(findText(menu, "Podcast") != null);
		assertTrue(launch.getSupportFragmentManager().findFragmentByTag("news").isVisible());
	}

	@Test
	public void refreshStoresCountsAndShowsTiles() throws Exception {
		Launch launch = startRefreshed();

		DatabaseHandler dbh = new DatabaseHandler(launch, "news");
		assertEquals(2, dbh.getRssItemExtendedsCount(dbh.getReadableDatabase()));
		dbh.close();
		assertEquals("Second story", MemoryProvider.getRssFeed("news").rssItemList.get(1).title);
		// Both items are unread right after the first refresh.
		assertEquals(2, RssUtils.getUnreadCount(launch, "news"));
		View newsRow = findText(openSlideMenu(launch), "News");
		// The unread badge sits beside the label in the same menu row, so it is found through the
		// label's parent.
		assertEquals("2", ((TextView) ((View) newsRow.getParent()).findViewById(R.id.tvUnread)).getText());
		assertTrue(tile(launch, "First story") != null);
		assertTrue(tile(launch, "Second story") != null);
	}

	@Test
	public void tappedTileOpensArticleAndMarksItRead() throws Exception {
		Launch launch = startRefreshed();
		tile(launch, "Second story").performClick();

		ArticleViewer viewer = start(ArticleViewer.class, shadowOf(launch).getNextStartedActivity());
		WebView web = (WebView) viewer.findViewById(R.id.wvWebView);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Text of Second story"));
		// Index 1 is "Second story"; opening it marks it read and the count drops from 2 to 1.
		assertFalse(MemoryProvider.getRssFeed("news").rssItemList.get(1).unread);
		assertEquals(1, RssUtils.getUnreadCount(launch, "news"));

		// a swipe to the right shows the newer article, and the share button then shares that one
		viewer.invalidateOptionsMenu();
		Host.idle();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 100 }, { MotionEvent.ACTION_MOVE, 250 }, { MotionEvent.ACTION_UP, 400 } }) {
			// obtain(downTime, eventTime, action, x, y, metaState): x goes 100, 250, 400 at y 300
			// with eventTime x / 2, a 300-pixel swipe to the right over 150 ms.
			web.dispatchTouchEvent(MotionEvent.obtain(0, e[1] / 2, e[0], e[1], 300, 0));
		}
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Text of First story"));
		// The share intent is read from ActionBarSherlock's ActivityChooserModel for
		// share_history.xml, looked up by name and called through reflection.
		Object shareModel = ReflectionHelpers.callStaticMethod(Class.forName("com.actionbarsherlock.widget.ActivityChooserModel"),
				"get", ClassParameter.from(Context.class, viewer), ClassParameter.from(String.class, "share_history.xml"));
		assertEquals("First story", ((Intent) ReflectionHelpers.callInstanceMethod(shareModel, "getIntent"))
				.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void reopensOfflineFromDatabase() throws Exception {
		startRefreshed();
		// Clears the in-memory feed so tiles can only come from the database written by the
		// earlier refresh.
		MemoryProvider.resetInstance();
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		final Launch launch = start(Launch.class, null);
		// Loading from the database runs on a background thread, so this idles until the tile
		// appears or Host.idleUntil times out.
		Host.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return tile(launch, "First story") != null;
			}
		});
		assertEquals(2, MemoryProvider.getRssFeed("news").rssItemList.size());
	}
}
