/*
 * Runs UpdateService under Robolectric against feeds served by Host and checks what reaches the
 * news database, MemoryProvider and the UpdateEvent each refresh posts. The test subscribes itself
 * to the Otto bus in setUp, so onUpdateEvent collects every event and refresh() returns the newest
 * one. MemoryProvider is reset first so no feed cached by an earlier test is seen.
 */
package com.caldalia.republikofmancunia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.caldalia.data.memprovider.MemoryProvider;
import com.caldalia.database.DatabaseHandler;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.otto.BusProvider;
import com.caldalia.rss.RssFeedExtended;
import com.caldalia.rss.RssItemExtended;
import com.caldalia.test.Host;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules a refresh of the news rests on: read / keep status deferred to the next refresh, and
 * the error codes of a failed one.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Filled in posting order by onUpdateEvent and never cleared within a test.
	 */
	private final ArrayList<UpdateEvent> mEvents = new ArrayList<UpdateEvent>();

	private static String feed(String... titles) {
		StringBuilder sb = new StringBuilder("<rss version=\"2.0\"><channel><title>News</title>");
		for (String t : titles) {
			sb.append("<item><title>" + t + "</title><link>http://news.example/" + t + "/</link><description>"
					+ t + "</description></item>");
		}
		return sb.append("</channel></rss>").toString();
	}

	@Before
	public void setUp() {
		MemoryProvider.resetInstance();
		// The bus comes from a shared provider, so tearDown must unregister or this test object
		// would keep collecting events in later tests.
		BusProvider.getInstance().register(this);
	}

	@After
	public void tearDown() {
		BusProvider.getInstance().unregister(this);
	}

	@Subscribe
	public void onUpdateEvent(UpdateEvent e) {
		mEvents.add(e);
	}

	/** Refreshes the news as the refresh button does; returns the last event. */
	private UpdateEvent refresh() throws Exception {
		mApp.startService(UpdateService.buildIntent(mApp, new UpdateServiceResultReceiver(new Handler()),
				EncappConfig.getItem("news"), 1, 0));
		Host.runStartedServices();
		// Events from earlier calls stay in the list, so a refresh that posted nothing would
		// return the previous event; with none at all this throws.
		return mEvents.get(mEvents.size() - 1);
	}

	private ArrayList<RssItemExtended> stored() {
		DatabaseHandler dbh = new DatabaseHandler(mApp, "news");
		SQLiteDatabase db = dbh.getReadableDatabase();
		// Ordered by title, so index 0 is "a" and 1 is "b" whatever order the service wrote them
		// in.
		ArrayList<RssItemExtended> items = dbh.getAllRssItemExtendeds(db, null, null, DatabaseHandler.COLUMN_RSSITEMS_TITLE, null);
		// Each call opens and closes its own handle, so repeated calls leave nothing open.
		db.close();
		return items;
	}

	@Test
	public void deferredStatusReachesDatabaseOnNextRefresh() throws Exception {
		Host.put("news.example/feed/index.xml", feed("a", "b"));
		// 6 is the state this test expects from a refresh that stored the feed.
		assertEquals(6, refresh().mState);
		RssFeedExtended feed = MemoryProvider.getRssFeed("news");
		// Deferred changes: the asserts below show the database still holds the old values until
		// the next refresh applies them.
		feed.setUnreadDeferred(mApp, 0, false);
		feed.setKeepDeferred(mApp, 1, true);
		assertTrue(stored().get(0).unread);
		assertFalse(stored().get(1).keepThis);

		refresh();
		assertFalse(stored().get(0).unread);
		assertTrue(stored().get(1).keepThis);
		// Only "b" is still unread after "a" was marked read, hence 1.
		assertEquals(1, MemoryProvider.getRssFeed("news").unread());
		// Applying the deferred keep flags empties the news_keep preferences.
		assertTrue(mApp.getSharedPreferences("news_keep", Context.MODE_PRIVATE).getAll().isEmpty());

		// b left the feed but is kept; a stays read
		Host.put("news.example/feed/index.xml", feed("a", "c"));
		refresh();
		// Rows a, b (kept although no longer in the feed) and c give 3.
		assertEquals(3, stored().size());
		assertFalse(MemoryProvider.getRssFeed("news").rssItemList.get(0).unread);
	}

	@Test
	public void failuresReachUpdateEventWithTheirCode() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the refresh fails with state 2 and error code 2.
		shadowOf(cm).setActiveNetworkInfo(null);
		UpdateEvent e = refresh();
		assertEquals(2, e.mState);
		assertEquals(2, e.mErrorCode);

		shadowOf(cm).setActiveNetworkInfo(online);
		// Deleting the served file leaves the feed address without a feed, which the service
		// reports as code 3.
		new File(Host.site(), "news.example/feed/index.xml").delete();
		assertEquals(3, refresh().mErrorCode);

		// a page that is not a feed fails as a parse error does, and the stored items stay
		Host.put("news.example/feed/index.xml", feed("a"));
		refresh();
		Host.put("news.example/feed/index.xml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body/></html>");
		assertEquals(3, refresh().mErrorCode);
		// Only "a" from the previous good refresh is stored, so a failed parse does not clear the
		// table.
		assertEquals(1, stored().size());

		// a database that cannot be opened is none of the above
		Host.put("news.example/feed/index.xml", feed("a"));
		mApp.deleteDatabase("news.db");
		// A directory at the database path makes opening the database fail, giving code 4 while
		// the section id still reaches the event.
		mApp.getDatabasePath("news.db").mkdirs();
		e = refresh();
		assertEquals(2, e.mState);
		assertEquals(4, e.mErrorCode);
		assertEquals("news", e.mSectionId);
	}
}
