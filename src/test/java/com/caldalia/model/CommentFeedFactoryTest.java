/*
 * Checks that CommentFeedFactory.parseResult turns a WordPress get_post reply into a CommentFeed
 * tagged with the given section id, and that one missing or ill-typed field rejects the whole
 * reply with JSONException; post() wraps comment objects in the reply envelope both tests parse.
 */
package com.caldalia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.junit.Test;

/**
 * WordPress JSON API comments (get_post with include=comments) as the comment list reads them.
 */
public class CommentFeedFactoryTest {

	/**
	 * A complete comment; the tests derive every other case from it by string replacement, so each
	 * variant differs from it in one field only.
	 */
	static final String BOB = "{\"id\":32,\"parent\":31,\"name\":\"Bob\",\"url\":\"http://bob.example\","
			+ "\"date\":\"2013-06-02 11:30:00\",\"content\":\"<p>Agreed<\\/p>\"}";

	static String post(String... comments) {
		StringBuilder sb = new StringBuilder("{\"status\":\"ok\",\"post\":{\"id\":2,\"comments\":[");
		for (int i = 0; i < comments.length; i++) {
			// A comma goes before every comment but the first, so post(a, b) gives [a,b] and
			// post() gives an empty array.
			sb.append(i == 0 ? "" : ",").append(comments[i]);
		}
		return sb.append("]}}").toString();
	}

	@Test
	public void parsesEachCommentWithLocalDate() throws Exception {
		// "32" occurs only in the id, so the first comment is Bob with id 30 and get(1) below
		// proves the order of the array is kept.
		CommentFeed feed = CommentFeedFactory.parseResult("podcast", post(BOB.replace("32", "30"), BOB));
		assertEquals("podcast", feed.sectionId);
		assertEquals(2, feed.size());
		Comment c = feed.get(1);
		assertEquals(32, c._id);
		assertEquals(31, c.parentId);
		assertEquals("Bob", c.name);
		assertEquals("http://bob.example", c.url);
		assertEquals("<p>Agreed</p>", c.content);
		// GregorianCalendar months start at 0, so 5 is June; it uses the default time zone, so the
		// date string must be read as local time.
		assertEquals(new GregorianCalendar(2013, 5, 2, 11, 30).getTimeInMillis(), c.pubDate);
	}

	@Test
	public void missingOrMalformedFieldFailsTheFeed() {
		String[] bad = { post(BOB.replace("\"name\":\"Bob\",", "")), post(BOB.replace("2013-06-02 11:30:00", "June 2")),
				post(BOB.replace("31", "\"none\"")), "{\"status\":\"error\"}" };
		for (String json : bad) {
			try {
				CommentFeedFactory.parseResult("podcast", json);
				fail(json);
			} catch (JSONException expected) {
			}
		}
	}
}
