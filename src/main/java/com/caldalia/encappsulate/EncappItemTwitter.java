/*
 * Describes a Twitter feed item by adding a Twitter user name and a show-icon flag to the data
 * kept by EncappItem. Both values travel through Bundle and Parcel in a fixed order that the
 * constructors and writers must keep in step. refreshFromNetwork fetches the feed through
 * TwitterFeedWorker, saves it to the database and the in-memory cache, and returns it or null. The
 * two image-list methods take a fetched feed and split its image URLs into each tweet's primary
 * image and all the others.
 */
package com.caldalia.encappsulate;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.caldalia.data.memprovider.MemoryProvider;
import com.caldalia.data.worker.TwitterFeedWorker;
import com.caldalia.database.DatabaseHandler;
import com.caldalia.fragment.TwitterList;
import com.caldalia.republikofmancunia.R;
import com.caldalia.twitter.TwitterFeed;
import com.caldalia.twitter.TwitterItem;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

/**
 * Extension of EncappItem handling Twitter Feeds.
 */
public class EncappItemTwitter extends EncappItem {

	/******************************************************************************************
	 ** Constants
	 ******************************************************************************************/

	/** Key for the Twitter user name */
	private static final String BUNDLE_TWITTER_USER = "com.caldalia.encappitemtwitter.twitteruser";

	/**
	 * Bundle key for the show-icon flag, written by getBundle and read back by getFromBundle.
	 */
	private static final String BUNDLE_SHOW_ICON = "com.caldalia.encappitemtwitter.showicon";

	/******************************************************************************************
	 ** Instance data
	 ******************************************************************************************/

	/** The Twitter user name */
	private String mTwitterUser;

	/**
	 * Defaults to true only for the name-based constructor; Bundle.getBoolean returns false for a
	 * missing key, so a Bundle without this key gives false.
	 */
	private boolean mShowIcon = true;

	/******************************************************************************************
	 ** Class methods
	 ******************************************************************************************/

	/**
	 * Constructor to generate from encoded item
	 * 
	 * @param bundle
	 *            the bundle containing the configuration data,
	 */
	public EncappItemTwitter(final Bundle bundle) {
		// The implicit no-argument super constructor runs first; this call then fills both the
		// base fields and this class's fields from the bundle.
		getFromBundle(bundle);
	}

	/**
	 * Create instance from parcel.
	 * 
	 * @param in
	 *            the parcel.
	 */
	public EncappItemTwitter(final Parcel in) {
		super(in);
		// Reads must follow the order in writeToParcel: base fields from super, then the user
		// name, then the flag.
		mTwitterUser = in.readString();
		// The flag is stored as an int, where 1 means true and any other value means false.
		setShowIcon(in.readInt() == 1);
	}

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            the display name.
	 * @param resId
	 *            the resource id of the Twitter icon.
	 * @param twitterUser
	 *            the Twitter User Name.
	 * @param identifier
	 *            the internal identifier.
	 */
	public EncappItemTwitter(final String name, final int resId,
			final String twitterUser, final String identifier) {
		super(name, resId, identifier, ITEM_TYPE_TWITTER);
		mTwitterUser = twitterUser;
		// In this class only this constructor sets the slide logos; the Bundle and Parcel
		// constructors do not call setSlideLogos.
		setSlideLogos(R.drawable.sm_twitter_light, R.drawable.sm_twitter_dark);
	}

	@Override
	public Bundle getBundle() {
		// Starts from the base class bundle so that one Bundle carries the base fields and the
		// Twitter fields.
		Bundle b = super.getBundle();
		b.putString(BUNDLE_TWITTER_USER, mTwitterUser);
		b.putBoolean(BUNDLE_SHOW_ICON, isShowIcon());
		return b;
	}

	@Override
	public void getFromBundle(final Bundle b) {
		super.getFromBundle(b);
		mTwitterUser = b.getString(BUNDLE_TWITTER_USER);
		setShowIcon(b.getBoolean(BUNDLE_SHOW_ICON));
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mTwitterUser);
		// Writes 1 or 0 to match the int read back in the Parcel constructor.
		dest.writeInt(isShowIcon() ? 1 : 0);
	}

	/**
	 * Get the twitter user.
	 * 
	 * @return the twitter user.
	 */
	public String getTwitterName() {
		return mTwitterUser;
	}

	public boolean isShowIcon() {
		return mShowIcon;
	}

	public EncappItemTwitter setShowIcon(boolean mShowIcon) {
		this.mShowIcon = mShowIcon;
		return this;
	}

	/******************************************************************************************
	 ** EncappItem implementation
	 ******************************************************************************************/

	/**
	 * Refresh this feed item from the network. If we return a non-null feed,
	 * then refresh was successful.
	 * 
	 * @param ctx
	 * @return the Twitter feed if successful.
	 */
	@Override
	public Object refreshFromNetwork(final Context ctx, EncappNotificationInfo info) {
		TwitterFeed tw;
		Bundle results = null;
		boolean fail = false;
		// mErrorCode is 4 while the fetch runs, 3 if one of the caught exceptions occurs, and 1
		// once the results have been stored.
		mErrorCode = 4;

		try {
			// Network and URI failures are passed to spoofNetworkResult, and parser and JSON
			// failures to prependNetworkResult; any exception not listed here propagates to the
			// caller.
			results = TwitterFeedWorker.start(EncappConfig.getAquery(ctx),
					getTwitterName(), getSectionId(), getUserAgent());
		} catch (IllegalStateException e) {
			spoofNetworkResult("IllegalStateException: " + Log.getStackTraceString(e));
			fail = true;
		} catch (IOException e) {
			spoofNetworkResult("IOException: " + Log.getStackTraceString(e));
			fail = true;
		} catch (URISyntaxException e) {
			spoofNetworkResult("URISyntaxException: " + Log.getStackTraceString(e));
			fail = true;
		} catch (ParserConfigurationException e) {
			prependNetworkResult("ParserConfiguationException: "
					+ Log.getStackTraceString(e));
			fail = true;
		} catch (SAXException e) {
			prependNetworkResult("SAXException: " + Log.getStackTraceString(e));
			fail = true;
		} catch (JSONException e) {
			prependNetworkResult("JSONException: " + Log.getStackTraceString(e));
			fail = true;
		}
		if (fail) {
			mErrorCode = 3;
			tw = null;
		} else {
			// The feed is stored in the database for this item's section before it goes into the
			// memory cache.
			tw = results
					.getParcelable(TwitterFeedWorker.TWITTER_FEED_DATA);
			DatabaseHandler dbh = new DatabaseHandler(ctx, getSectionId());
			dbh.updateOrInsertFromTwitterFeed(tw);
			// Closes the handler right after the single update, so it is not held open between
			// refreshes.
			dbh.close();
			if (tw != null) {
				// The cache key comes from the feed's own sectionId, not from getSectionId().
				MemoryProvider.storeTwitterFeed(tw.sectionId, tw);
			}
			mErrorCode = 1;
		}
		// Null means the refresh failed; callers tell success apart by a non-null feed.
		return tw;
	}

	@Override
	public ArrayList<String> getPrimaryImageList(final Object pTwitterFeed) {
		TwitterFeed twitterFeed = (TwitterFeed) pTwitterFeed;
		ArrayList<String> primaryImages = new ArrayList<String>();
		// Tweets without a primary image are skipped, so three tweets of which one has an image
		// give a list of one URL.
		for (TwitterItem item : twitterFeed.twitterList) {
			String primaryImage = item.getPrimaryImage();
			if (primaryImage != null) {
				primaryImages.add(primaryImage);
			}
		}
		return primaryImages;
	}

	@Override
	public ArrayList<String> getOtherImageList(final Object pTwitterFeed) {
		TwitterFeed twitterFeed = (TwitterFeed) pTwitterFeed;
		ArrayList<String> otherImages = new ArrayList<String>();
		for (TwitterItem item : twitterFeed.twitterList) {
			String primaryImage = item.getPrimaryImage();
			// If a tweet has no primary image, equals(null) is false, so all of its images are
			// added. Duplicates across tweets are kept; for example, images [a, b] with primary a
			// add only b.
			for (String otherImage : item.imageList) {
				if (!otherImage.equals(primaryImage)) {
					otherImages.add(otherImage);
				}
			}
		}
		return otherImages;
	}

	@Override
	@SuppressWarnings("unchecked") // Generic Fragment class
	public Class getDisplayClass() {
		// The fragment class that displays this item.
		return TwitterList.class;
	}

	/******************************************************************************************
	 ** Parcelable boilerplate
	 ******************************************************************************************/

	/** Parcelable CREATOR */
	public static final Parcelable.Creator<EncappItemTwitter> CREATOR = new Parcelable.Creator<EncappItemTwitter>() {
		@Override
		public EncappItemTwitter createFromParcel(final Parcel in) {
			// Delegates to the Parcel constructor, which reads the fields in the order
			// writeToParcel wrote them.
			return new EncappItemTwitter(in);
		}

		@Override
		public EncappItemTwitter[] newArray(final int size) {
			return new EncappItemTwitter[size];
		}
	};
}
