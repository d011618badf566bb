/*
 * Holds the settings for one RSS feed section: the feed URL, placeholder thumbnails and colours,
 * comment type, article format, enclosure handling and page limit. It saves and restores them
 * through a Bundle or a Parcel. refreshFromNetwork fetches the feed through RssFeedWorker and
 * rewrites each item's HTML, images and enclosures. It then writes the feed to the database and
 * the memory cache and records new items for notification. getPrimaryImageList and
 * getOtherImageList turn a fetched feed into lists of images to fetch. The Bundle keys and the
 * Parcel field order must match between the methods that write and those that read.
 */
package com.caldalia.encappsulate;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.caldalia.data.memprovider.MemoryProvider;
import com.caldalia.data.worker.RssFeedWorker;
import com.caldalia.database.DatabaseHandler;
import com.caldalia.fragment.RssViewPager;
import com.caldalia.html.HtmlReformatter;
import com.caldalia.image.ImageCacher;
import com.caldalia.logging.LogIt;
import com.caldalia.republikofmancunia.R;
import com.caldalia.rss.RssFeedExtended;
import com.caldalia.rss.RssItemExtended;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

@SuppressWarnings("ConstantConditions")
public class EncappItemRSS extends EncappItem implements Parcelable
{
	/**
	 * Each key pairs a put in getBundle with a get in getFromBundle, so both methods must use the
	 * same constant.
	 */
	private static final String BUNDLE_COMMMENTS_TYPE = "ENCAPPITEM_HAS_COMMENTS";
	private static final String BUNDLE_FEED_URL = "ENCAPPITEM_FEED_URL";
	private static final String BUNDLE_MISSING_THUMB_LARGE = "ENCAPPITEM_MISSING_THUMB_LARGE";
	private static final String BUNDLE_HAS_CALENDAR = "ENCAPPITEM_HAS_CALENDAR";
	private static final String BUNDLE_ARTICLE_FORMAT = "ENCAPPITEM_END_OF_ARTICLE_MARKER";
	/**
	 * These keys are public, so code outside this class can refer to the same Bundle entries.
	 */
	public static final String BUNDLE_INSERT_ENCLOSURE_IMAGE = "com.caldalia.encappsulate.encappitemrss.insertEnclosureImage";
	public static final String BUNDLE_INSERT_ENCLOSURE_MP3 = "com.caldalia.encappsulate.encappitemrss.insertEnclosureMP3";
	private static final String BUNDLE_CAN_WORK_WITHOUT_IMAGES = "ENCAPPITEM_CAN_WORK_WITHOUT_IMAGES";
	public static final String BUNDLE_PAGE_LIMIT = "com.caldalia.encappsulate.encappitemrss.pageLimit";

	/**
	 * limitPages applies a limit only when it is 1 or more, so this value, like 0, leaves the page
	 * count unchanged.
	 */
	private static final int NO_PAGE_LIMIT = -1; // set PageLimit to this to offer all available pages

	/**
	 * Codes stored in mCommentsType; initialise sets COMMENTS_WEB unless a constructor or bundle
	 * supplies another.
	 */
	public static final int COMMENTS_NONE = 0;
	public static final int COMMENTS_WEB = 1;
	public static final int COMMENTS_WORDPRESS = 2;
	public static final int COMMENTS_DISQUS = 3;
	public static final int COMMENTS_INTENSEDEBATE = 4;

	/**
	 * Modes read by requireEnclosureImage: NEVER blocks insertion, IF_NO_OTHER inserts only when
	 * the item has no primary image, and any other value acts like ALWAYS.
	 */
	public static final int ENCLOSURE_IMAGE_INSERT_NEVER = 0;
	public static final int ENCLOSURE_IMAGE_INSERT_ALWAYS = 1;
	public static final int ENCLOSURE_IMAGE_INSERT_IF_NO_OTHER = 2;

	/**
	 * requireEnclosureMP3 only checks whether the mode differs from IGNORE, so any other value
	 * behaves like APPEND.
	 */
	public static final int ENCLOSURE_MP3_IGNORE = 0;
	public static final int ENCLOSURE_MP3_APPEND = 1;

	private int mCommentsType;
	private String mFeedUrl;
	/**
	 * Drawable ids picked by item position for items without an image; getMissingImageId takes a
	 * modulo by its length, so an empty array would throw ArithmeticException.
	 */
	private int[] mMissingLargeThumb;
	private ArticleFormat mArticleFormat;
	private boolean mHasCalendar;
	/**
	 * Not saved to the Bundle or Parcel; getMissingColour reloads it from EncappConfig when it is
	 * null.
	 */
	private int[] mMissingColour;
	private int mInsertEnclosureImage;
	private int mMP3Append;
	private boolean mCanWorkWithoutImages;
	private int mPageLimit;


	public EncappItemRSS()
	{
		mInsertEnclosureImage = ENCLOSURE_IMAGE_INSERT_IF_NO_OTHER;
		mMP3Append = ENCLOSURE_MP3_IGNORE;
		mCanWorkWithoutImages = true;
		mPageLimit = NO_PAGE_LIMIT;
		initialise();

	}

	/**
	 * Defaults are set first so that values read from the bundle override them.
	 */
	public EncappItemRSS(Bundle bundle)
	{
		mInsertEnclosureImage = ENCLOSURE_IMAGE_INSERT_IF_NO_OTHER;
		mMP3Append = ENCLOSURE_MP3_IGNORE;
		mCanWorkWithoutImages = true;
		mPageLimit = NO_PAGE_LIMIT;
		initialise();
		getFromBundle(bundle);
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, after the superclass's own
	 * fields. It does not call initialise, so mMissingColour stays null until getMissingColour
	 * fills it.
	 */
	public EncappItemRSS(Parcel in)
	{
		super(in);
		mInsertEnclosureImage = ENCLOSURE_IMAGE_INSERT_IF_NO_OTHER;
		mMP3Append = ENCLOSURE_MP3_IGNORE;
		mCanWorkWithoutImages = true;
		mPageLimit = NO_PAGE_LIMIT;
		mFeedUrl = in.readString();
		// The length written ahead of the array sizes the buffer, and readIntArray then fills it
		// from the array written after it.
		mMissingLargeThumb = new int[in.readInt()];
		in.readIntArray(mMissingLargeThumb);
		mCommentsType = in.readInt();
		mHasCalendar = in.readInt() == 1;
		mArticleFormat = in.readParcelable(ArticleFormat.class.getClassLoader());
		mInsertEnclosureImage = in.readInt();
		mCanWorkWithoutImages = in.readInt()==1;
		mMP3Append = in.readInt();
		mPageLimit = in.readInt();
	}

	/**
	 * initialise runs before the arguments are stored, because it resets every field and would
	 * otherwise overwrite them.
	 */
	public EncappItemRSS(String name, int logoId, String sectionId, String feedUrl, int[] missingLargeThumb, int commentsType, boolean hasCalendar, ArticleFormat articleFormat)
	{
		super(name, logoId, sectionId, ITEM_TYPE_FEED);
		mInsertEnclosureImage = ENCLOSURE_IMAGE_INSERT_IF_NO_OTHER;
		mMP3Append = ENCLOSURE_MP3_IGNORE;
		mCanWorkWithoutImages = true;
		mPageLimit = NO_PAGE_LIMIT;
		initialise();
		mFeedUrl = feedUrl;
		mMissingLargeThumb = missingLargeThumb;
		mMissingColour = EncappConfig.missingColours;
		mCommentsType = commentsType;
		mArticleFormat = articleFormat;
		mHasCalendar = hasCalendar;
	}

	/**
	 * Resets every field to its default and sets the blog slide logos; constructors call it before
	 * applying their own values.
	 */
	private void initialise()
	{
		mCommentsType = COMMENTS_WEB;
		mFeedUrl = null;
		mMissingLargeThumb = new int[1];
		mArticleFormat = null;
		mHasCalendar = false;
		mMissingColour = EncappConfig.missingColours;
		mCanWorkWithoutImages = true;
		mInsertEnclosureImage = ENCLOSURE_IMAGE_INSERT_IF_NO_OTHER;
		mMP3Append =ENCLOSURE_MP3_IGNORE;
		mPageLimit = NO_PAGE_LIMIT;
		setSlideLogos(R.drawable.sm_blog_light, R.drawable.sm_blog_dark);

	}

	public ArticleFormat getArticleFormat()
	{
		return mArticleFormat;
	}

	public String getFeedUrl()
	{
		return mFeedUrl;
	}

	@Override
	public EncappItemRSS setIcon(int id)
	{
		super.setIcon(id);
		return this;
	}

	public void setFeedUrl(String url)
	{
		mFeedUrl = url;
	}

	public boolean hasCalendar()
	{
		return mHasCalendar;
	}

	public int getCommentsType()
	{
		return mCommentsType;
	}

	/**
	 * Returns null when no article format is set.
	 */
	public String[] getEndOfArticleMarkers()
	{
		return mArticleFormat == null ? null : mArticleFormat.endOfArticleMessage;
	}

	/**
	 * Picks a colour by position, wrapping round the table; for example, position -7 with 4
	 * colours gives index 7 % 4 = 3.
	 */
	public int getMissingColour(long position)
	{
		if (mMissingColour == null)
		{
			mMissingColour = EncappConfig.missingColours;
		}
		return mMissingColour[(int) (Math.abs(position) % mMissingColour.length)];
	}

	/**
	 * Builds an android.resource URI string from the drawable id chosen for this position.
	 */
	public String getMissingImageUrl(long position)
	{
		return Uri.parse("android.resource://com.caldalia.republikofmancunia/" + getMissingImageId(position)).toString();
	}

	public int getMissingImageId(long position)
	{
		// Wraps the position round the table, made non-negative first. For example, position 5
		// with 3 thumbnails gives index 2.
		return mMissingLargeThumb[(int) (Math.abs(position) % mMissingLargeThumb.length)];
	}

	/**
	 * Adds this class's fields to the superclass bundle; the colour table is not included.
	 */
	@Override
	public Bundle getBundle()
	{
		Bundle b = super.getBundle();
		b.putString(BUNDLE_FEED_URL, mFeedUrl);
		b.putIntArray(BUNDLE_MISSING_THUMB_LARGE, mMissingLargeThumb);
		b.putInt(BUNDLE_COMMMENTS_TYPE, mCommentsType);
		b.putBoolean(BUNDLE_HAS_CALENDAR, mHasCalendar);
		b.putParcelable(BUNDLE_ARTICLE_FORMAT, mArticleFormat);
		b.putInt(BUNDLE_INSERT_ENCLOSURE_IMAGE, mInsertEnclosureImage);
		b.putInt(BUNDLE_INSERT_ENCLOSURE_MP3, mMP3Append);
		b.putBoolean(BUNDLE_CAN_WORK_WITHOUT_IMAGES, mCanWorkWithoutImages);
		b.putInt(BUNDLE_PAGE_LIMIT, mPageLimit);
		return b;
	}

	/**
	 * Bundle.getInt and getBoolean return 0 and false for absent keys. A bundle without these
	 * entries therefore gives a page limit of 0 (no limit), enclosure image mode NEVER, MP3
	 * IGNORE, and a null thumbnail array.
	 */
	@Override
	public void getFromBundle(Bundle b)
	{
		super.getFromBundle(b);
		mFeedUrl = b.getString(BUNDLE_FEED_URL);
		mMissingLargeThumb = b.getIntArray(BUNDLE_MISSING_THUMB_LARGE);
		mCommentsType = b.getInt(BUNDLE_COMMMENTS_TYPE);
		mHasCalendar = b.getBoolean(BUNDLE_HAS_CALENDAR);
		mArticleFormat = b.getParcelable(BUNDLE_ARTICLE_FORMAT);
		mInsertEnclosureImage = b.getInt(BUNDLE_INSERT_ENCLOSURE_IMAGE);
		mMP3Append = b.getInt(BUNDLE_INSERT_ENCLOSURE_MP3);
		mCanWorkWithoutImages = b.getBoolean(BUNDLE_CAN_WORK_WITHOUT_IMAGES);
		mPageLimit = b.getInt(BUNDLE_PAGE_LIMIT);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Field order here must match the Parcel constructor exactly, since Parcel values are read
		// back by position.
		super.writeToParcel(dest, flags);
		dest.writeString(mFeedUrl);
		// Writes the length before the array, matching the read in the Parcel constructor. A null
		// array is written as an empty one.
		dest.writeInt(mMissingLargeThumb == null ? 0 : mMissingLargeThumb.length);
		dest.writeIntArray(mMissingLargeThumb == null ? new int[0] : mMissingLargeThumb);
		dest.writeInt(mCommentsType);
		dest.writeInt(mHasCalendar ? 1 : 0);
		// A null article format is written as a null marker, and readParcelable returns null for
		// it.
		dest.writeParcelable(mArticleFormat, 0);
		dest.writeInt(mInsertEnclosureImage);
		dest.writeInt(mCanWorkWithoutImages?1:0);
		dest.writeInt(mMP3Append);
		dest.writeInt(mPageLimit);

	}

	/**
	 * Required by Parcelable; rebuilds instances through the Parcel constructor.
	 */
	public static final Creator<EncappItemRSS> CREATOR = new Creator<EncappItemRSS>()
	                                                                 {
		                                                                 @Override
		                                                                 public EncappItemRSS createFromParcel(Parcel in)
		                                                                 {
			                                                                 return new EncappItemRSS(in);
		                                                                 }

		                                                                 @Override
		                                                                 public EncappItemRSS[] newArray(int size)
		                                                                 {
			                                                                 return new EncappItemRSS[size];
		                                                                 }
	                                                                 };

	public int getInsertEnclosureImage()
	{
		return mInsertEnclosureImage;
	}

	public EncappItemRSS setInsertEnclosureImage(int mInsertEnclosureImage)
	{
		this.mInsertEnclosureImage = mInsertEnclosureImage;
		return this;
	}


	public EncappItemRSS setInsertEnclosureMP3(int insertMP3)
	{
		mMP3Append = insertMP3;
		return this;
	}

	/**
	 * True only when MP3 caching is offered globally, the mode is not IGNORE, and the enclosure
	 * MIME type is exactly "audio/mpeg".
	 */
	public boolean requireEnclosureMP3(Context ctx, RssItemExtended item)
	{
		return
			EncappConfig.offerMP3caching()
			&&
			mMP3Append != ENCLOSURE_MP3_IGNORE
			&&
			(item.enclosureMimeType != null && item.enclosureMimeType.equals("audio/mpeg"));
	}


	/**
	 * True when the mode is not NEVER, the enclosure is an image/ type, and either the item lacks
	 * a primary image or the mode is not IF_NO_OTHER. For example, with IF_NO_OTHER and a primary
	 * image of "", this returns true; with a non-empty primary image, it returns true only under
	 * ALWAYS.
	 */
	public boolean requireEnclosureImage(RssItemExtended item)
	{
		return
			mInsertEnclosureImage != ENCLOSURE_IMAGE_INSERT_NEVER
			&&
			(item.enclosureMimeType != null && item.enclosureMimeType.startsWith("image/"))
			&&
			(
				item.getPrimaryImage(mArticleFormat) == null
				||
				item.getPrimaryImage(mArticleFormat).length() <= 0
				||
				mInsertEnclosureImage != ENCLOSURE_IMAGE_INSERT_IF_NO_OTHER
					);
	}



	// ===========================================================================================================
	// 																												//
	//																											//
	// ====================================== F R O M   N E T W O R K ============================================ //
	//																											//
	//																											//
	// ===========================================================================================================


	/**
	 * Fetches the feed, processes its items and stores it in the database and the memory cache.
	 *
	 * @return the fetched feed, or null if the update failed
	 */
	@Override
	public Object refreshFromNetwork(Context ctx, EncappNotificationInfo info)
	{
		// mErrorCode starts at one value, is replaced on each failure path by another, and on
		// success by a third, so it reflects this call's outcome.
		mErrorCode = 4;

		RssFeedExtended rssFeed = null;

		boolean failed = false;
		// Each exception is logged with its message and stack trace and marks the fetch as failed;
		// no exception escapes this method.
		try
		{
			rssFeed = RssFeedWorker.start(EncappConfig.getAquery(ctx), getFeedUrl(), getSectionId(), getUserAgent());
		}
		catch (IllegalStateException e)
		{
			spoofNetworkResult("IllegalStateException: " + getStackTraceAsString(e));
			failed = true;
		}
		catch (IOException e)
		{
			spoofNetworkResult("IOException: MSG: " + getStackTraceAsString(e));
			failed = true;
		}
		catch (URISyntaxException e)
		{
			spoofNetworkResult("URISyntaxException: " + getStackTraceAsString(e));
			failed = true;
		}
		catch (ParserConfigurationException e)
		{
			prependNetworkResult("ParserConfiguationException: " + getStackTraceAsString(e));
			failed = true;
		}
		catch (SAXException e)
		{
			prependNetworkResult("SAXException: " + getStackTraceAsString(e));
			failed = true;
		}
		catch (JSONException e)
		{
			prependNetworkResult("JSONException: " + getStackTraceAsString(e));
			failed = true;
		}
		// Every failure branch returns null, so callers must null-check the result.
		if (failed)
		{
			mErrorCode = 3;
			rssFeed = null;
		}

		else if (rssFeed == null)
		{
			LogIt.logE("In update " + getSectionId() + ", resultFeed is null");
			mErrorCode = 3;
			rssFeed = null;
		}
		else if (rssFeed.rssItemList == null)
		{
			LogIt.logE("In update " + getSectionId() + ", resultFeed.items is null");
			mErrorCode = 3;
			rssFeed = null;
		}
		else
		{
			// handle YouTube content, collect the item images and process any enclosures

			// process html
			for (Iterator<RssItemExtended> items = rssFeed.rssItemList.iterator(); items.hasNext(); )
			{
				// Per item the order is preProcess, YouTube rewriting, image extraction, enclosure
				// processing, and postProcess. The image list is taken from the HTML after YouTube
				// handling, so it reflects the rewritten content.
				RssItemExtended itemRSS = items.next();
				if (EncappConfig.getHtmlPreprocessor() != null)
				{
					EncappConfig.getHtmlPreprocessor().preProcess(this, itemRSS);
				}

				itemRSS.encodedContent = HtmlReformatter.handleYouTube(itemRSS.encodedContent);
				itemRSS.imageList = ImageCacher.getImageListFromHtml(ctx, itemRSS.encodedContent);

				// process enclosures
				HtmlReformatter.processEnclosures(ctx, this, itemRSS);

				if (EncappConfig.getHtmlPreprocessor() != null)
				{
					EncappConfig.getHtmlPreprocessor().postProcess(this, itemRSS);
				}

			}

			// put rssFeed and all of its items into the database
			DatabaseHandler dbh = new DatabaseHandler(ctx, getSectionId());
			// Items are written before the feed record, and deferred status is applied last on the
			// same open database before it is closed.
			SQLiteDatabase db = dbh.getWritableDatabase();
				dbh.updateOrInsertRssItemsFromRssFeed(db, rssFeed);
				dbh.updateRssFeedExtended(db, rssFeed);
				rssFeed.applyDeferredStatus(ctx, db);
			db.close();
			dbh.close();

			// put the rssFeed in the memory cache
			MemoryProvider.storeRssFeed(ctx, rssFeed.sectionId, rssFeed);

			// A caller-supplied info object is reused, so new items are added to it; otherwise a
			// fresh one is created.
			if (info == null)
			{
				notificationInfo = new EncappNotificationInfo();
			}
			else
			{
				notificationInfo = info;
			}

			for (Iterator iterator = rssFeed.rssItemList.iterator(); iterator.hasNext(); )
			{
				RssItemExtended check = (RssItemExtended) iterator.next();
				// Only items flagged isNew are recorded for notification.
				if (check.isNew)
				{
					notificationInfo.record(getSectionId(), check._id, check.title, check.getPrimaryImage(mArticleFormat));
				}
			}

			mErrorCode = 1;
		}
		return rssFeed;
	}

	/**
	 * Formats the message in brackets, then each frame followed by a newline and two tabs; a null
	 * message gives "[null]".
	 */
	private String getStackTraceAsString(Exception e)
	{
		StackTraceElement[] stack = e.getStackTrace();
		String exception = "[" + e.getMessage() + "]\n";
		for (StackTraceElement s : stack)
		{
			exception += s.toString() + "\n\t\t";
		}
		return exception;
	}

	/**
	 * Expects a RssFeedExtended; adds one entry per item with a non-null primary image, in feed
	 * order and keeping duplicates.
	 */
	@Override
	public ArrayList<String> getPrimaryImageList(Object pRssFeed)
	{
		final RssFeedExtended rssFeed = (RssFeedExtended) pRssFeed;
		final ArrayList<String> primaryImages = new ArrayList<String>();
		for (Iterator<RssItemExtended> iterator = rssFeed.rssItemList.iterator(); iterator.hasNext(); )
		{
			final RssItemExtended item = iterator.next();
			final String primaryImage = item.getPrimaryImage(mArticleFormat);
			if (primaryImage != null)
			{
				primaryImages.add(primaryImage);
			}
		}
		return primaryImages;
	}

	/**
	 * Collects every image in each item's imageList except that item's own primary image, without
	 * duplicates across the whole feed. An image that is primary for one item can still be listed
	 * here if another item contains it.
	 */
	@Override
	public ArrayList<String> getOtherImageList(Object pRssFeed)
	{
		final RssFeedExtended rssFeed = (RssFeedExtended) pRssFeed;
		final ArrayList<String> otherImages = new ArrayList<String>();
		for (Iterator<RssItemExtended> iterator = rssFeed.rssItemList.iterator(); iterator.hasNext(); )
		{
			final RssItemExtended item = iterator.next();
			String primaryImage = item.getPrimaryImage(mArticleFormat);
			for (Iterator<String> imgIter = item.imageList.iterator(); imgIter.hasNext(); )
			{
				final String otherImage = imgIter.next();
				if (!otherImage.equals(primaryImage) && !otherImages.contains(otherImage))
				{
					otherImages.add(otherImage);
				}
			}
		}
		return otherImages;
	}

	@Override
	public boolean getCanWorkWithoutImages()
	{
		return mCanWorkWithoutImages;
	}

	public EncappItemRSS setCanWorkWithoutImages(boolean value)
	{
		mCanWorkWithoutImages = value;
		return this;
	}

	@Override
	public Class getDisplayClass()
	{
		return RssViewPager.class;
	}

	/**
	 * With a limit of 5, 8 pages gives 5 and 3 pages gives 3; a limit below 1 returns pages
	 * unchanged.
	 */
	public int limitPages(int pages)
	{
		if (mPageLimit >= 1 && mPageLimit < pages)
		{
			return mPageLimit;
		}
		else
		{
			return pages;
		}
	}

	/**
	 * Returns this for chaining; values below 1 turn the limit off.
	 */
	public EncappItemRSS setPageLimit(int pages)
	{
		mPageLimit = pages;
		return this;
	}

}
