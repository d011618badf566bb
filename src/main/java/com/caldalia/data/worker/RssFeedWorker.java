/*
 * Fetches the feed bytes synchronously through AQuery, then streams them through a namespace-aware
 * SAX parser whose RssHandler fills one RssFeedExtended as tags open and close. The handler's
 * flags track whether parsing is inside an item, image, textInput, skipDays or skipHours block.
 * endElement routes each closing tag's trimmed text, by those flags, to the item, the image
 * fields, the skip lists or the channel. Items are appended to the feed's list when their closing
 * tag arrives, so the list follows document order. Dates go through parseDate and numbers through
 * parseInt, which turn bad text into -1 instead of failing the parse.
 */
package com.caldalia.data.worker;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.caldalia.rss.RssFeedExtended;
import com.caldalia.rss.RssItemExtended;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fetches an RSS 2.0 feed (blocking, so never on the UI thread) and parses it into an
 * RssFeedExtended.
 */
public class RssFeedWorker {

	/**
	 * Namespace URIs matched in endItemElement; only content:encoded and dc:creator are read from
	 * them, and elements of any other namespace are skipped.
	 */
	private static final String NS_CONTENT = "http://purl.org/rss/1.0/modules/content/";
	private static final String NS_DC = "http://purl.org/dc/elements/1.1/";

	/** RFC 822 dates and the variants feeds commonly use instead. */
	private static final String[] DATE_FORMATS = {
		"EEE, dd MMM yyyy HH:mm:ss z",
		"EEE, dd MMM yyyy HH:mm z",
		"dd MMM yyyy HH:mm:ss z",
		"EEE, dd MMM yyyy HH:mm:ss"
	};

	/** skipDays names, stored as java.util.Calendar day numbers (Sunday 1 to Saturday 7). */
	private static final String[] DAYS = {
		"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"
	};

	/**
	 * @return the feed; a fetch that does not answer 200 with a body throws IOException, and a
	 *         document that is not an RSS feed SAXException, as a parse error does.
	 */
	public static RssFeedExtended start(AQuery aq, String url, String sectionId, String userAgent)
			throws IOException, URISyntaxException, ParserConfigurationException, SAXException, JSONException {

		AjaxCallback<byte[]> cb = new AjaxCallback<byte[]>();
		cb.url(url).type(byte[].class).header("User-Agent", userAgent);
		// sync completes the callback before returning, so the result and status read below are
		// final.
		aq.sync(cb);

		byte[] data = cb.getResult();
		// Either a missing body or any status other than 200 throws, so the parser never sees the
		// body of a failed response.
		if (data == null || cb.getStatus().getCode() != 200) {
			throw new IOException("Fetch of " + url + " failed: " + cb.getStatus().getCode() + " " + cb.getStatus().getMessage());
		}

		RssFeedExtended feed = new RssFeedExtended();
		feed.sectionId = sectionId;

		SAXParserFactory factory = SAXParserFactory.newInstance();
		// namespace aware, so content:encoded and dc:creator are told apart from the plain elements
		factory.setNamespaceAware(true);
		// parse returns only after the whole document is read; a SAXException thrown by
		// RssHandler, such as the root check, propagates out of start and no feed is returned.
		factory.newSAXParser().parse(new InputSource(new ByteArrayInputStream(data)), new RssHandler(feed));

		return feed;
	}

	/**
	 * @return the date in milliseconds, or -1 if no known format matches.
	 */
	static long parseDate(String date) {
		// Tries each pattern in order with Locale.US, so English day and month names parse
		// whatever the device locale; the first pattern that parses wins. The last pattern has no
		// zone, so such dates are read in the device's default time zone.
		for (int i = 0; i < DATE_FORMATS.length; i++) {
			try {
				return new SimpleDateFormat(DATE_FORMATS[i], Locale.US).parse(date).getTime();
			} catch (ParseException e) {
				// try the next format
			}
		}
		// -1 marks an unknown date; the handler stores it as is in pubDate and lastBuildDate.
		return -1L;
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so a
	 * missing attribute, such as an enclosure without length, also yields fallback.
	 */
	private static int parseInt(String value, int fallback) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static class RssHandler extends DefaultHandler {

		private final RssFeedExtended mFeed;
		/**
		 * Non-null only between an item's start and end tags; that state is what routes children
		 * to the item branch in both callbacks.
		 */
		private RssItemExtended mItem = null;
		/**
		 * Set on the first startElement so the root check runs exactly once.
		 */
		private boolean mStarted = false;
		private boolean mInImage = false;
		private boolean mInTextInput = false;
		private boolean mInSkipDays = false;
		private boolean mInSkipHours = false;
		private ArrayList<Integer> mSkipDays = null;
		private ArrayList<Integer> mSkipHours = null;
		/**
		 * Text collected since the last tag, start or end; an element with child elements
		 * therefore keeps only the text after its last child.
		 */
		private final StringBuilder mText = new StringBuilder();

		RssHandler(RssFeedExtended feed) {
			mFeed = feed;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			mText.setLength(0);

			if (!mStarted) {
				mStarted = true;
				// The root must be an un-namespaced rss element; any other root throws and stops
				// the parse.
				if (uri.length() != 0 || !localName.equals("rss")) {
					throw new SAXException("Not an RSS feed: <" + qName + ">");
				}
			}
			// No attributes of namespaced elements are read, so their start tags change no state.
			if (uri.length() != 0) {
				return;
			}
			if (localName.equals("item")) {
				mItem = new RssItemExtended();
			} else if (mItem != null) {
				if (localName.equals("enclosure")) {
					mItem.enclosureLink = attributes.getValue("url");
					mItem.enclosureMimeType = attributes.getValue("type");
					mItem.enclosureSize = parseInt(attributes.getValue("length"), -1);
				} else if (localName.equals("guid")) {
					// isPermaLink defaults to true in RSS 2.0
					mItem.isGuidPermaLink = !"false".equalsIgnoreCase(attributes.getValue("isPermaLink"));
				} else if (localName.equals("source")) {
					mItem.sourceLink = attributes.getValue("url");
				}
			} else if (localName.equals("image")) {
				mInImage = true;
			} else if (localName.equals("textInput")) {
				mInTextInput = true;
			} else if (localName.equals("skipDays")) {
				mInSkipDays = true;
				// A fresh list per skipDays block, so a second block replaces the first once its
				// end tag is converted.
				mSkipDays = new ArrayList<Integer>();
			} else if (localName.equals("skipHours")) {
				mInSkipHours = true;
				mSkipHours = new ArrayList<Integer>();
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// SAX may deliver one element's text in several chunks, so chunks are appended rather
			// than assigned.
			mText.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			String text = mText.toString().trim();
			mText.setLength(0);

			// Item content is tested before the namespace check, so content:encoded and dc:creator
			// inside an item reach endItemElement.
			if (mItem != null) {
				endItemElement(uri, localName, text);
			} else if (uri.length() != 0) {
				return;
			} else if (mInTextInput) {
				// its title, link and description are not the channel's
				if (localName.equals("textInput")) {
					mInTextInput = false;
				}
			} else if (mInImage) {
				if (localName.equals("image")) {
					mInImage = false;
				} else if (localName.equals("url")) {
					mFeed.imageUrl = text;
				} else if (localName.equals("title")) {
					mFeed.imageTitle = text;
				} else if (localName.equals("link")) {
					mFeed.imageWebsiteLink = text;
				} else if (localName.equals("width")) {
					mFeed.imageWidth = parseInt(text, -1);
				} else if (localName.equals("height")) {
					mFeed.imageHeight = parseInt(text, -1);
				} else if (localName.equals("description")) {
					mFeed.imageDescription = text;
				}
			} else if (mInSkipDays) {
				if (localName.equals("skipDays")) {
					mInSkipDays = false;
					mFeed.skipDayArray = toArray(mSkipDays);
				} else if (localName.equals("day")) {
					// Matches case-insensitively and maps by position: monday is index 1, giving
					// Calendar.SUNDAY + 1 = 2, which is Calendar.MONDAY; an unknown name adds
					// nothing.
					for (int i = 0; i < DAYS.length; i++) {
						if (DAYS[i].equalsIgnoreCase(text)) {
							mSkipDays.add(Calendar.SUNDAY + i);
						}
					}
				}
			} else if (mInSkipHours) {
				if (localName.equals("skipHours")) {
					mInSkipHours = false;
					mFeed.skipHourArray = toArray(mSkipHours);
				} else if (localName.equals("hour")) {
					int hour = parseInt(text, -1);
					// Non-numeric text parses to -1 and is dropped; values above 23 are not
					// checked.
					if (hour >= 0) {
						mSkipHours.add(hour);
					}
				}
			} else if (localName.equals("title")) {
				mFeed.title = text;
			} else if (localName.equals("link")) {
				mFeed.link = text;
			} else if (localName.equals("description")) {
				mFeed.description = text;
			} else if (localName.equals("pubDate")) {
				mFeed.pubDate = parseDate(text);
			} else if (localName.equals("lastBuildDate")) {
				mFeed.lastBuildDate = parseDate(text);
			} else if (localName.equals("language")) {
				mFeed.language = text;
			} else if (localName.equals("copyright")) {
				mFeed.copyright = text;
			} else if (localName.equals("generator")) {
				mFeed.generator = text;
			} else if (localName.equals("managingEditor")) {
				mFeed.managingEditor = text;
			} else if (localName.equals("webMaster")) {
				mFeed.webmaster = text;
			} else if (localName.equals("ttl")) {
				mFeed.ttl = parseInt(text, -1);
			} else if (localName.equals("category")) {
				// Channel categories accumulate in document order, duplicates included.
				mFeed.categoryList.add(text);
			}
		}

		private void endItemElement(String uri, String localName, String text) {
			if (uri.equals(NS_CONTENT)) {
				if (localName.equals("encoded")) {
					mItem.encodedContent = text;
				}
			} else if (uri.equals(NS_DC)) {
				// dc:creator fills author only while it is empty, but a plain author element
				// always assigns, so author wins over dc:creator in either order.
				if (localName.equals("creator") && mItem.author == null) {
					mItem.author = text;
				}
			} else if (uri.length() != 0) {
				return;
			} else if (localName.equals("item")) {
				// the article page and the image scan need content: an item may have only a title
				if (mItem.encodedContent == null) {
					// Falls back to description, then to the empty string, so a stored item never
					// has a null encodedContent.
					mItem.encodedContent = mItem.description == null ? "" : mItem.description;
				}
				mFeed.rssItemList.add(mItem);
				// Cleared so later channel-level tags go back to the channel branches.
				mItem = null;
			} else if (localName.equals("title")) {
				mItem.title = text;
			} else if (localName.equals("link")) {
				mItem.link = text;
			} else if (localName.equals("description")) {
				mItem.description = text;
			} else if (localName.equals("comments")) {
				mItem.commentsLink = text;
			} else if (localName.equals("pubDate")) {
				mItem.pubDate = parseDate(text);
			} else if (localName.equals("author")) {
				mItem.author = text;
			} else if (localName.equals("guid")) {
				mItem.guid = text;
			} else if (localName.equals("category")) {
				mItem.categoryList.add(text);
			} else if (localName.equals("source")) {
				mItem.sourceText = text;
			}
		}

		/**
		 * Unboxes into a primitive array in list order, duplicates kept; an empty list gives a
		 * zero-length array.
		 */
		private static int[] toArray(ArrayList<Integer> list) {
			int[] array = new int[list.size()];
			for (int i = 0; i < array.length; i++) {
				array[i] = list.get(i);
			}
			return array;
		}
	}
}
