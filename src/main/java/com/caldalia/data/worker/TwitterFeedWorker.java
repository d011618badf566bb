/*
 * Appends the screen name to a fixed timeline URL and fetches the JSON synchronously with the
 * given User-Agent. It then hands the body to TwitterListFactory, which builds a TwitterFeed
 * tagged with the section id and the screen name. The feed is returned wrapped in a Bundle under
 * TWITTER_FEED_DATA.
 */
package com.caldalia.data.worker;

import android.os.Bundle;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.caldalia.twitter.TwitterFeed;
import com.caldalia.twitter.TwitterListFactory;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

/**
 * Fetches a user's timeline from the Twitter API (blocking, so never on the UI thread).
 */
public class TwitterFeedWorker {

	/** Key of the TwitterFeed in the Bundle that start returns. */
	public static final String TWITTER_FEED_DATA = "com.caldalia.data.worker.twitter_feed_data";

	private static final String TIMELINE_URL = "http://api.twitter.com/1/statuses/user_timeline.json?include_rts=1&screen_name=";

	/**
	 * @return a Bundle holding the parsed TwitterFeed under TWITTER_FEED_DATA; a fetch that does
	 *         not answer 200 with a body throws IOException.
	 */
	public static Bundle start(AQuery aq, String twitterName, String sectionId, String userAgent)
			throws IOException, URISyntaxException, ParserConfigurationException, SAXException, JSONException {

		String url = TIMELINE_URL + twitterName;
		AjaxCallback<String> cb = new AjaxCallback<String>();
		cb.url(url).type(String.class).header("User-Agent", userAgent);
		// sync completes the callback before returning, so getResult and getStatus below hold the
		// final outcome.
		aq.sync(cb);

		String json = cb.getResult();
		// Either a null body or any status other than 200 throws before parsing, so parseResult
		// only ever sees a successful response.
		if (json == null || cb.getStatus().getCode() != 200) {
			throw new IOException("Fetch of " + url + " failed: " + cb.getStatus().getCode() + " " + cb.getStatus().getMessage());
		}

		TwitterFeed feed = TwitterListFactory.parseResult(sectionId, twitterName, json);

		Bundle b = new Bundle();
		// Readers get the feed back with getParcelable and the same key.
		b.putParcelable(TWITTER_FEED_DATA, feed);
		return b;
	}
}
