/*
 * Drives the article viewer's comment button through each kind of comment page a section can use
 * (a plain web page, a WordPress comment list, Disqus and IntenseDebate) with Robolectric activity
 * controllers and content served by Host. The helpers follow the user's path: article() refreshes
 * a section through UpdateService and opens one of its items, comments() taps the comment button
 * and opens whatever activity that started, and back() closes the top one. mOpen is a stack with
 * its top at index 0, and mPaused records controllers that comments() already paused, so back()
 * and tearDown never pause one twice.
 */
package com.caldalia.republikofmancunia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldalia.data.memprovider.MemoryProvider;
import com.caldalia.database.DatabaseHandler;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappItemRSS;
import com.caldalia.republikofmancunia.R;
import com.caldalia.republikofmancunia.service.UpdateService;
import com.caldalia.republikofmancunia.service.UpdateServiceResultReceiver;
import com.caldalia.rss.RssItemExtended;
import com.caldalia.test.Host;
import com.google.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ocpsoft.pretty.time.PrettyTime;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The comment button of an article, for each comments type of its section.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

	/**
	 * Newest activity first; open() pushes at index 0, back() pops from there.
	 */
	private final List<ActivityController<?>> mOpen = new ArrayList<ActivityController<?>>();
	/**
	 * Controllers paused because a comment viewer opened on top of them.
	 */
	private final List<ActivityController<?>> mPaused = new ArrayList<ActivityController<?>>();
	/**
	 * A bare Activity used as the context that starts services and viewers; its shadow records the
	 * intents they start.
	 */
	private Activity mHome;

	/** Items "Title:guid path"; the guid is http://news.example/PATH/?p=N, N the item's number. */
	static String feed(String... items) {
		StringBuilder sb = new StringBuilder("<rss version=\"2.0\"><channel><title>F</title>");
		for (int i = 0; i < items.length; i++) {
			String[] p = items[i].split(":");
			sb.append("<item><title>" + p[0] + "</title><link>http://news.example/" + p[1] + "/</link><guid>http://news.example/"
					+ p[1] + "/?p=" + i + "</guid><comments>http://news.example/" + p[1] + "/#comments</comments>"
					+ "<description>Text</description></item>");
		}
		return sb.append("</channel></rss>").toString();
	}

	static String comments(String... comments) {
		StringBuilder sb = new StringBuilder("{\"post\":{\"comments\":[");
		for (int i = 0; i < comments.length; i++) {
			String[] p = comments[i].split(":");
			// Ids start at 10 and the day is "0" + (i + 1), so the first comment is dated
			// 2013-06-01 10:00:00 and the dates stay valid for up to nine comments only.
			sb.append((i == 0 ? "" : ",") + "{\"id\":" + (10 + i) + ",\"parent\":0,\"name\":\"" + p[0]
					+ "\",\"url\":\"\",\"date\":\"2013-06-0" + (i + 1) + " 10:00:00\",\"content\":\"<p>" + p[1] + "</p>\"}");
		}
		return sb.append("]}}").toString();
	}

	@Before
	public void setUp() {
		MemoryProvider.resetInstance();
		mHome = open(Activity.class, null);
	}

	@After
	public void tearDown() {
		// Open controllers are paused unless already paused, then stopped and destroyed, newest
		// first.
		for (ActivityController<?> c : mOpen) {
			(mPaused.contains(c) ? c : c.pause()).stop().destroy();
		}
	}

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start and resume and makes it visible.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		mOpen.add(0, c);
		// Runs posted main-thread work so the views are filled before the activity is handed back.
		Host.idle();
		return c.get();
	}

	/** Refreshes the section of item from the stubs server and opens its article no. */
	private Activity article(EncappItemRSS item, int no) throws Exception {
		// The section is refreshed first so the viewer finds its items stored when it looks up
		// item no.
		mHome.startService(UpdateService.buildIntent(mHome, new UpdateServiceResultReceiver(new Handler()), item, 1, 0));
		Host.runStartedServices();
		// start() only fires an intent from mHome; the activity itself is built from the intent
		// the shadow caught.
		ArticleViewer.start(mHome, item, null, no);
		return open(ArticleViewer.class, shadowOf(mHome).getNextStartedActivity());
	}

	/** Taps the article's comment button; the viewer it starts opens over the paused article. */
	private <T extends Activity> T comments(Activity article, Class<T> cls) {
		shadowOf(article).clickMenuItem(R.string.comment);
		Intent i = shadowOf(article).getNextStartedActivity();
		// The section's comments type decides which viewer class the button starts; the test names
		// the one it expects.
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// The article stays underneath the viewer, as a paused activity would.
		mPaused.add(mOpen.get(0).pause());
		return open(cls, i);
	}

	/** Presses back: the top activity closes. */
	private void back() {
		// Popping an article that comments() paused only stops and destroys it.
		ActivityController<?> c = mOpen.remove(0);
		(mPaused.contains(c) ? c : c.pause()).stop().destroy();
	}

	private static ShadowWebView web(Activity viewer) {
		return shadowOf((WebView) viewer.findViewById(R.id.wvWebView));
	}

	/** The comment rows on screen: author | time | text. */
	private static List<String> rows(Activity viewer) {
		ListView list = (ListView) viewer.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each position, off-screen
			// ones included.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.tvTwitterAuthor)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.tvTwitterPubDate)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.tvTwitterTweet)).getText().toString().trim());
		}
		return rows;
	}

	@Test
	public void webCommentsShowTheArticlesCommentsPage() throws Exception {
		Host.put("gdata.youtube.com/feeds/base/users/newsexample/uploads", feed("V1:v1", "V2:v2"));
		// Item 1 is the second item, so the page must be the comments link of v2.
		Activity viewer = comments(article((EncappItemRSS) EncappConfig.getItem("videos"), 1), WebViewer.class);
		assertEquals("http://news.example/v2/#comments", web(viewer).getLastLoadedUrl());

		((WebView) viewer.findViewById(R.id.wvWebView)).loadUrl("http://news.example/elsewhere/");
		shadowOf(viewer).clickMenuItem(R.string.refresh);
		assertEquals("http://news.example/v2/#comments", web(viewer).getLastLoadedUrl());
	}

	@Test
	public void wordPressCommentsOfTheArticleShowAuthorTimeAndText() throws Exception {
		Host.put("news.example/podcast/feed/index.xml", feed("P1:one", "P2:two"));
		// Served under the second article's path, where the viewer's request for P2 ends up.
		Host.put("news.example/two/api/get_post/index.json", comments("Ann:Great show", "Bob:Agreed"));
		Activity viewer = comments(article((EncappItemRSS) EncappConfig.getItem("podcast"), 1), CommentViewer.class);
		// The comment viewer fetches through a started service, which this runs.
		Host.runStartedServices();

		// The expected time is built with the same local-time parse and PrettyTime, so it matches
		// in any time zone and on any run date.
		String day1 = new PrettyTime().format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2013-06-01 10:00:00"));
		assertEquals("Ann | " + day1 + " | Great show", rows(viewer).get(0));
		assertEquals(2, rows(viewer).size());
	}

	@Test
	public void refreshReplacesCommentsFailedOneKeepsThemOtherArticleHasItsOwn() throws Exception {
		Host.put("news.example/podcast/feed/index.xml", feed("P1:one", "P2:two"));
		Host.put("news.example/two/api/get_post/index.json", comments("Ann:Great show", "Bob:Agreed"));
		Activity viewer = comments(article((EncappItemRSS) EncappConfig.getItem("podcast"), 1), CommentViewer.class);
		Host.runStartedServices();

		Host.put("news.example/two/api/get_post/index.json", comments("Cy:Late"));
		shadowOf(viewer).clickMenuItem(R.string.refresh);
		Host.runStartedServices();
		assertEquals(1, rows(viewer).size());
		assertTrue(rows(viewer).get(0).startsWith("Cy |"));
		// The stored comments are replaced, not added to: one row, not three.
		assertEquals(1, new DatabaseHandler(viewer, "podcast").getAllComments(null, null, null, null).size());

		// Renaming the name field makes the reply fail to parse, and the shown list stays as it
		// was.
		Host.put("news.example/two/api/get_post/index.json", comments("Dee:Bad").replace("\"name\"", "\"nom\""));
		shadowOf(viewer).clickMenuItem(R.string.refresh);
		Host.runStartedServices();
		assertTrue(rows(viewer).get(0).startsWith("Cy |"));

		// the first article has no comments: none of the second's show
		back();
		back();
		Activity first = comments(article((EncappItemRSS) EncappConfig.getItem("podcast"), 0), CommentViewer.class);
		Host.runStartedServices();
		// Article "one" has no comments served, and those stored for "two" in the same section are
		// not shown for it.
		assertEquals(0, rows(first).size());
	}

	@Test
	public void turnedCommentsKeepOneListAndRefreshTheirArticle() throws Exception {
		Host.put("news.example/podcast/feed/index.xml", feed("P1:one", "P2:two"));
		Host.put("news.example/two/api/get_post/index.json", comments("Ann:Great show"));
		comments(article((EncappItemRSS) EncappConfig.getItem("podcast"), 1), CommentViewer.class);
		Host.runStartedServices();
		// Recreating, as on a turn of the screen, must leave one content child rather than add a
		// second list.
		Activity viewer = mOpen.get(0).recreate().get();
		assertEquals(1, ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildCount());

		Host.put("news.example/two/api/get_post/index.json", comments("Cy:Late"));
		shadowOf(viewer).clickMenuItem(R.string.refresh);
		Host.runStartedServices();
		// After recreation refresh still fetches the comments of the same article.
		assertTrue(rows(viewer).get(0).startsWith("Cy |"));
	}

	@Test
	public void commentPagesOpenedWithoutAdsShowNoneWhenTurned() throws Exception {
		Host.put("news.example/feed/index.xml", feed("N1:n1"));
		mHome.startService(UpdateService.buildIntent(mHome, new UpdateServiceResultReceiver(new Handler()), EncappConfig.getItem("news"), 1, 0));
		Host.runStartedServices();
		RssItemExtended rss = MemoryProvider.getRssFeed("news").rssItemList.get(0);
		// Ad ids are set so that only the viewers' own setting keeps ads away; finally clears them
		// because EncappConfig is static and later tests would see them.
		EncappConfig.setADS_OUR_ID("ads");
		EncappConfig.setADS_THEIR_ID("ads");
		try {
			DisqusViewer.start(mHome, EncappConfig.getItem("news"), rss, false);
			open(DisqusViewer.class, shadowOf(mHome).getNextStartedActivity());
			IntenseDebateViewer.start(mHome, EncappConfig.getItem("blog"), rss, false);
			open(IntenseDebateViewer.class, shadowOf(mHome).getNextStartedActivity());
			for (int n = 0; n < 2; n++) {
				// mOpen holds IntenseDebate at 0 and Disqus at 1; each is recreated and its root
				// must not end with an AdView.
				ViewGroup root = (ViewGroup) mOpen.get(n).recreate().get().findViewById(R.id.llRootView);
				assertFalse(root.getChildAt(root.getChildCount() - 1) instanceof AdView);
			}
		} finally {
			EncappConfig.setADS_OUR_ID(null);
			EncappConfig.setADS_THEIR_ID(null);
		}
	}

	@Test
	public void disqusPageHoldsTheArticlesVariables() throws Exception {
		Host.put("news.example/feed/index.xml", feed("N1:n1", "City's day:n2"));
		Activity viewer = comments(article((EncappItemRSS) EncappConfig.getItem("news"), 1), DisqusViewer.class);
		ShadowWebView.LoadDataWithBaseURL page = web(viewer).getLastLoadDataWithBaseURL();
		assertEquals("http://news.example/n2/", page.baseUrl);
		assertTrue(page.data, page.data.contains("var disqus_url = 'http://news.example/n2/';"
				+ "var disqus_identifier = '1 http://news.example/n2/?p=1';"));
		// The apostrophe is escaped with a backslash inside the JavaScript string and as &#39; in
		// the HTML title.
		assertTrue(page.data, page.data.contains("var disqus_shortname = 'newsexample';var disqus_title = 'City\\'s day';"));
		assertTrue(page.data, page.data.contains("<title>City&#39;s day</title>") && page.data.contains("disqus.com/embed.js"));
		// The page must reach the WebView as plain text, with no percent-encoding.
		assertFalse(page.data, page.data.contains("%"));

		shadowOf(viewer).clickMenuItem(R.string.refresh);
		// Compared by reference: refresh must make a new load call, even if the content is the
		// same.
		assertTrue(web(viewer).getLastLoadDataWithBaseURL() != page);
	}

	@Test
	public void intenseDebatePageHoldsTheArticlesVariables() throws Exception {
		Host.put("news.example/blog/feed/index.xml", feed("N1:n1", "N2:n2"));
		Activity viewer = comments(article((EncappItemRSS) EncappConfig.getItem("blog"), 1), IntenseDebateViewer.class);
		ShadowWebView.LoadDataWithBaseURL page = web(viewer).getLastLoadDataWithBaseURL();
		assertEquals("http://news.example/n2/", page.baseUrl);
		// IntenseDebate gets the link, not the guid, as both post id and post URL.
		assertTrue(page.data, page.data.contains("var idcomments_acct = \"newsexample\";var idcomments_post_id = \"http://news.example/n2/\";"
				+ "var idcomments_post_url = \"http://news.example/n2/\";"));
		assertTrue(page.data, page.data.contains("<title>N2</title>") && page.data.contains("intensedebate.com/js/genericCommentWrapperV2.js"));
		assertFalse(page.data, page.data.contains("%"));

		shadowOf(viewer).clickMenuItem(R.string.refresh);
		assertTrue(web(viewer).getLastLoadDataWithBaseURL() != page);
	}
}
