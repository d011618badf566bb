/*
 * Checks that RssFeedWorker maps RSS 2.0 item fields onto RssItemExtended, including the content,
 * dc and enclosure elements. It also checks that parseDate accepts several RFC 822 date forms. The
 * fetch runs on its own thread while the test thread keeps idling the host.
 */
package com.caldalia.data.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.rss.RssFeedExtended;
import com.caldalia.rss.RssItemExtended;
import com.caldalia.test.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RssFeedWorkerTest {

	/**
	 * The epoch millisecond value that every accepted date string in these tests names; 10:00 GMT
	 * and 11:00 +0100 are the same instant.
	 */
	private static final long MAY_1_10H_GMT = 1367402400000L;

	@Test
	public void parsesItemFields() throws Exception {
		Host.put("news.example/worker/index.xml", "<rss version=\"2.0\""
				+ " xmlns:content=\"http://purl.org/rss/1.0/modules/content/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
				+ "<channel><title>Site</title>"
				+ "<item><title>A</title><link>http://news.example/a/</link><description>short</description>"
				+ "<content:encoded><![CDATA[<p>full</p>]]></content:encoded><dc:creator>Ann</dc:creator>"
				+ "<guid isPermaLink=\"false\">id-a</guid><pubDate>Wed, 01 May 2013 10:00:00 GMT</pubDate>"
				+ "<enclosure url=\"http://news.example/a.mp3\" length=\"1234\" type=\"audio/mpeg\"/></item>"
				+ "<item><title>B</title><description>only text</description><guid>http://news.example/b/</guid>"
				+ "<pubDate>yesterday</pubDate></item><item><title>C</title></item>"
				+ "<textInput><title>Search</title></textInput></channel></rss>");
		// One-element final arrays let the anonymous Runnable hand its result and its exception
		// out to the test thread.
		final RssFeedExtended[] feed = new RssFeedExtended[1];
		final Exception[] failure = new Exception[1];
		// AQuery's sync refuses the main thread, and waits on the main looper
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					feed[0] = RssFeedWorker.start(EncappConfig.getAquery(RuntimeEnvironment.getApplication()),
							"http://news.example/worker/", "w", "agent");
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		});
		t.start();
		// Keeps the main looper moving, with a 10 ms join between rounds, until the worker thread
		// finishes.
		while (t.isAlive()) {
			Host.idle();
			t.join(10);
		}
		if (failure[0] != null) {
			// An exception from the fetch thread is rethrown here, so the test fails with it
			// rather than on a null feed.
			throw failure[0];
		}

		assertEquals("Site", feed[0].title);
		RssItemExtended a = feed[0].rssItemList.get(0);
		assertEquals("<p>full</p>", a.encodedContent);
		assertEquals("short", a.description);
		assertEquals("Ann", a.author);
		assertEquals("id-a", a.guid);
		assertFalse(a.isGuidPermaLink);
		assertEquals(MAY_1_10H_GMT, a.pubDate);
		assertEquals("http://news.example/a.mp3", a.enclosureLink);
		assertEquals(1234, a.enclosureSize);
		assertEquals("audio/mpeg", a.enclosureMimeType);

		// Item B has no content:encoded, so its description fills encodedContent. Its guid has no
		// isPermaLink and counts as a permalink, and the unparseable "yesterday" gives -1.
		RssItemExtended b = feed[0].rssItemList.get(1);
		assertEquals("only text", b.encodedContent);
		assertTrue(b.isGuidPermaLink);
		assertEquals(-1L, b.pubDate);
		// Item C has neither content nor description, so its encodedContent is "" rather than
		// null.
		assertEquals("", feed[0].rssItemList.get(2).encodedContent);
	}

	@Test
	public void parsesDateVariants() {
		assertEquals(MAY_1_10H_GMT, RssFeedWorker.parseDate("Wed, 01 May 2013 11:00:00 +0100"));
		assertEquals(MAY_1_10H_GMT, RssFeedWorker.parseDate("Wed, 01 May 2013 10:00 GMT"));
		assertEquals(MAY_1_10H_GMT, RssFeedWorker.parseDate("01 May 2013 10:00:00 GMT"));
		// An ISO date matches none of the accepted forms and gives -1.
		assertEquals(-1L, RssFeedWorker.parseDate("2013-05-01"));
	}
}
