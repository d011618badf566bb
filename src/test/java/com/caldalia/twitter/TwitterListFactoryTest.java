/*
 * Checks that TwitterListFactory.parseResult turns a JSON timeline array into a TwitterFeed tagged
 * with the section id, in input order, with each retweet replaced by the tweet it wraps and
 * created_at turned into epoch milliseconds; that an empty array gives an empty feed with no
 * author; that malformed input fails with JSONException; and that image lists are kept as
 * '|'-joined strings.
 */
package com.caldalia.twitter;

import static org.junit.Assert.*;

import com.caldalia.model.Comment;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TwitterListFactoryTest {

	/**
	 * Builds one timeline entry with text "Tweet <id>", a user described as "About <user>" with 42
	 * followers, and an image url made from the name, so each assertion shows which entry a value
	 * came from.
	 */
	private static String tweet(long id, String user, String date) {
		return "{\"id\":" + id + ",\"text\":\"Tweet " + id + "\",\"created_at\":\"" + date + "\",\"user\":{\"screen_name\":\""
				+ user + "\",\"description\":\"About " + user + "\",\"followers_count\":42,\"profile_image_url\":\"http://a.example/"
				+ user + ".png\"}}";
	}

	@Test
	public void parsesTweetsRetweetsAndTheUsersOwnDetails() throws Exception {
		String retweet = "{\"id\":9,\"text\":\"RT\",\"created_at\":\"Tue Jun 04 10:00:00 +0000 2013\","
				+ "\"user\":{\"screen_name\":\"me\"},\"retweeted_status\":" + tweet(5, "friend", "Sun Jun 02 10:00:00 +0000 2013") + "}";
		TwitterFeed feed = TwitterListFactory.parseResult("twitter", "me",
				"[" + retweet + "," + tweet(7, "me", "Mon Jun 03 10:00:00 +0000 2013") + "]");

		assertEquals("twitter", feed.sectionId);
		assertEquals(2, feed.size());
		// the retweet is the original tweet
		assertEquals(5, feed.get(0).id);
		assertEquals("friend", feed.get(0).author);
		assertEquals("Tweet 5", feed.get(0).tweet);
		assertEquals("http://a.example/friend.png", feed.get(0).getPrimaryImage());
		// Mon Jun 03 10:00:00 +0000 2013 is 1370253600 seconds after the epoch, so 1370253600000
		// ms.
		assertEquals(1370253600000L, feed.get(1).pubDate);
		// the feed's author line comes from the user's own tweet
		assertEquals("me", feed.author);
		assertEquals("About me", feed.authorDesc);
		assertEquals(42, feed.followers);
	}

	@Test
	public void emptyTimelineHasNoAuthorAndBadOnesThrow() throws Exception {
		TwitterFeed feed = TwitterListFactory.parseResult("twitter", "me", "[]");
		assertEquals(0, feed.size());
		assertNull(feed.author);

		// An object instead of an array, a created_at that is not in the timeline date format, and
		// an entry with only an id: each must throw JSONException.
		String[] bad = { "{}", "[" + tweet(1, "me", "yesterday") + "]", "[{\"id\":1}]" };
		for (String json : bad) {
			try {
				TwitterListFactory.parseResult("twitter", "me", json);
				fail(json);
			} catch (JSONException e) {
				// the whole feed is refused
			}
		}
	}

	@Test
	public void imageListsAreStoredAsBarredStrings() {
		TwitterItem tweet = new TwitterItem();
		assertNull(tweet.getImageList());
		tweet.imageList = new java.util.ArrayList<String>(Arrays.asList("http://a.example/1.png", "http://a.example/2.png"));
		assertEquals("http://a.example/1.png|http://a.example/2.png", tweet.getImageList());
		// Feeding the joined string back must split it on '|', so index 1 is the second url.
		tweet.setImageList(tweet.getImageList());
		assertEquals("http://a.example/2.png", tweet.getImage(1));

		Comment comment = new Comment();
		// An empty string must give an empty list, not one empty entry, and must join back to "".
		comment.setImageList("");
		assertEquals(0, comment.imageList.size());
		assertEquals("", comment.getImageList());
		comment.setImageList(null);
		assertNull(comment.getPrimaryImage());
	}
}
