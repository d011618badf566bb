/*
 * Describes one navigable item of the app as a Parcelable value: a type code, title, section id,
 * optional intent, light and dark logo and slide-logo resource ids, icon, user agent, refresh flag
 * and last network error code. An item can be copied two ways: by name into a Bundle through
 * getBundle and getFromBundle, or by position into a Parcel through writeToParcel and the Parcel
 * constructor. Subclasses extend both paths by calling the superclass first and then appending
 * their own fields. They also override getDisplayClass to name the fragment that shows them. The
 * static helpers write text into the shared Launch.networkResponsePartial field.
 */
package com.caldalia.encappsulate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.caldalia.republikofmancunia.R;
import com.caldalia.republikofmancunia.ui.Launch;

import java.util.ArrayList;

public class EncappItem implements Parcelable {
	private static final String		BUNDLE_ICON_ID			= "ENCAPPITEM_ICON_ID";

	private static final String		BUNDLE_LOGO_ID_LIGHT	= "ENCAPPITEM_LOGO_ID_LIGHT";

	private static final String		BUNDLE_LOGO_ID_DARK		= "ENCAPPITEM_LOGO_ID_DARK";

	private static final String		BUNDLE_FEED_CODE		= "ENCAPPITEM_FEED_CODE";

	private static final String		BUNDLE_INTENT			= "ENCAPPITEM_INTENT";

	private static final String		BUNDLE_TYPE				= "ENCAPPITEM_TYPE";

	private static final String		BUNDLE_TITLE			= "ENCAPPITEM_TITLE";

	private static final String		BUNDLE_USER_AGENT		= "ENCAPPITEM_USER_AGENT";

	public static final String		TAG_ABOUT				= "about";

	/**
	 * This is what initialise sets, and also what getFromBundle yields when the bundle has no type
	 * key, because Bundle.getInt then returns 0.
	 */
	public static final int			ITEM_TYPE_UNKNOWN		= 0;

	/** RSS based article listing. */
	public static final int			ITEM_TYPE_FEED			= 1;

	/** RSS based feed summary. */
	public static final int			ITEM_TYPE_FEED_SUMMARY	= 2;

	/** Activity intent such as about. */
	public static final int			ITEM_TYPE_ACTIVITY		= 3;

	/** Twitter feed. */
	public static final int			ITEM_TYPE_TWITTER		= 4;

	/** Web page with HTTP URL. */
	public static final int			ITEM_TYPE_WEB			= 5;

	/** Comment list. */
	public static final int			ITEM_TYPE_COMMENT		= 6;

	/**
	 * Set to use a fragment (see getDisplayClass()) rather than RSS etc.
	 */
	public static final int			ITEM_TYPE_FRAGMENT		= 7;

	/** Web page with app resource URL. */
	public static final int			ITEM_TYPE_LOCAL_WEB		= 8;

	/** Item which contains a grid of icons. */
	public static final int			ITEM_TYPE_GRID			= 9;

	// Generic
	private int			mIcon								= 0;
	/**
	 * The protected constructor and setLogoId give both logo fields the same id; setLogoIdDark
	 * changes only the dark one.
	 */
	private int			mLogoIdLight;
	private int			mLogoIdDark;
	/**
	 * These defaults come from field initialisers, not from initialise(), so every constructor
	 * keeps them until setSlideLogos or a bundle or parcel replaces them.
	 */
	private int			mSlideLogoLight						= R.drawable.sm_article_light;
	private int			mSlideLogoDark						= R.drawable.sm_article_dark;

	private String	mTitle;
	private int			mType;
	private String	mUserAgent;
	/** Used by helper classes to decide if the feed/item in question is refreshable.				 	*/
	private boolean			mRefreshable						= true;
	/**
	 * Set only by the activity constructor or by a bundle or parcel; it is carried with
	 * putParcelable and readParcelable.
	 */
	private Intent			mIntent;
	/** Used for several purposes depending upon the context. Usually a http URL or arbitrary string.	*/
	private String			mSectionId;
	/** Result of the last network refresh; 1 means success, any other value an error. */
	public int				mErrorCode;



	/**
	 * Resets every field except the slide logos, the refresh flag and the error code. Each
	 * constructor calls it first, so its own assignments win. Subclass constructors reach it
	 * through the implicit super().
	 */
	private void initialise() {
		mType = ITEM_TYPE_UNKNOWN;
		mTitle = null;
		mLogoIdLight = 0;
		mLogoIdDark = 0;
		mSectionId = null;
		mIntent = null;
		mIcon = 0;
		// A new item therefore uses the desktop string in USER_AGENT_DEFAULT until setUserAgent or
		// setUserAgentiPhone changes it.
		mUserAgent = USER_AGENT_DEFAULT;
	}

	public EncappItem() {
		initialise();
	}

	/**
	 * getFromBundle assigns every field without a check, so a key missing from the bundle leaves 0
	 * or null rather than the initialise default; with no user-agent key, for example, mUserAgent
	 * ends up null.
	 */
	public EncappItem(Bundle b) {
		initialise();
		getFromBundle(b);
	}

	/** For the Parcelable implementation */
	public EncappItem(Parcel in) {
		// The reads must match writeToParcel field for field: type, title, section id, intent,
		// light and dark logo, icon, error code, refresh flag, user agent, then the two slide
		// logos. Moving one of them shifts every later value, including the fields that subclasses
		// read after this.
		initialise();
		mType = in.readInt();
		mTitle = in.readString();
		mSectionId = in.readString();
		mIntent = in.readParcelable(null);
		mLogoIdLight = in.readInt();
		mLogoIdDark = in.readInt();
		mIcon = in.readInt();
		mErrorCode = in.readInt();
		// The flag travels as an int, so 1 gives true and any other value gives false.
		mRefreshable = (in.readInt() == 1 ? true : false);
		mUserAgent = in.readString();
		mSlideLogoLight = in.readInt();
		mSlideLogoDark = in.readInt();
	}

	/**
	 * The single logoId fills the light logo, the dark logo and the icon alike.
	 */
	protected EncappItem(String title, int logoId, String feedId, int type) {
		initialise();
		mType = type;
		mSectionId = feedId;
		mLogoIdLight = logoId;
		mLogoIdDark = logoId;
		mTitle = title;
		mIcon = logoId;
	}

	public EncappItem(String title, Intent activity) {
		initialise();
		mType = EncappItem.ITEM_TYPE_ACTIVITY;
		mTitle = title;
		mIntent = activity;
		// With the icon left at 0, getIcon falls back to R.drawable.icon.
		mIcon = 0;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The bundle holds neither the refresh flag nor the error code, so an item rebuilt from it has
	 * refreshable true from the field initialiser and an error code of 0.
	 */
	public Bundle getBundle() {
		Bundle b = new Bundle();
		b.putInt(BUNDLE_TYPE, mType);
		b.putString(BUNDLE_TITLE, mTitle);
		b.putString(BUNDLE_FEED_CODE, mSectionId);
		b.putParcelable(BUNDLE_INTENT, mIntent);
		b.putInt(BUNDLE_LOGO_ID_LIGHT, mLogoIdLight);
		b.putInt(BUNDLE_LOGO_ID_DARK, mLogoIdDark);
		b.putInt(BUNDLE_ICON_ID, mIcon);
		b.putString(BUNDLE_USER_AGENT, mUserAgent);
		b.putInt(BUNDLE_SLIDE_LOGO_LIGHT, mSlideLogoLight);
		b.putInt(BUNDLE_SLIDE_LOGO_DARK, mSlideLogoDark);
		return b;
	}

	public void getFromBundle(Bundle b) {
		mType = b.getInt(BUNDLE_TYPE);
		mTitle = b.getString(BUNDLE_TITLE);
		mSectionId = b.getString(BUNDLE_FEED_CODE);
		mIntent = b.getParcelable(BUNDLE_INTENT);
		mLogoIdLight = b.getInt(BUNDLE_LOGO_ID_LIGHT);
		mLogoIdDark = b.getInt(BUNDLE_LOGO_ID_DARK);
		mIcon = b.getInt(BUNDLE_ICON_ID);
		mUserAgent = b.getString(BUNDLE_USER_AGENT);
		mSlideLogoLight = b.getInt(BUNDLE_SLIDE_LOGO_LIGHT);
		mSlideLogoDark = b.getInt(BUNDLE_SLIDE_LOGO_DARK);
	}

	public int getIcon() {
		// An icon of 0 means none was set, so the app's R.drawable.icon is returned instead; an
		// icon of 5, for example, is returned as 5.
		return mIcon == 0 ? R.drawable.icon : mIcon;
	}

	public int getLogoId(boolean lightMode) {
		return lightMode ? mLogoIdLight : mLogoIdDark;
	}

	/**
	 * Returns the class of the Fragment that will display this item, or null if none is set.
	 * 
	 * @return The class of the fragment.
	 */
	public Class getDisplayClass() {
		// The base item names no fragment; the comment, grid, local-web and fragment subclasses
		// override this.
		return null;
	}
	
	
	/**
	 * The base item returns null whatever dataItem is.
	 */
	public ArrayList<String> getOtherImageList(Object dataItem) {
		return null;
	}

	public ArrayList<String> getPrimaryImageList(Object dataItem) {
		return null;
	}

	public String getSectionId() {
		return mSectionId;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getType() {
		return mType;
	}
	
	/**
	 * Passing true gives the light slide logo and false gives the dark one.
	 */
	public int getSlideLogo(boolean day) {
		return day ? mSlideLogoLight : mSlideLogoDark;
	}


	public String getUserAgent() {
		return mUserAgent;
	}

	public static final String		USER_AGENT_IPHONE	= "Mozilla/5.0 (iPhone; U; CPU iPhone OS 4_3_2 like Mac OS X; en-us) AppleWebKit/533.17.9 (KHTML, like Gecko) Version/5.0.2 Mobile/8H7 Safari/6533.18.5";

	public static final String		USER_AGENT_ANDROID	= "Mozilla/5.0 (Linux; U; Android 4.0.4; en-gb; GT-I9300 Build/IMM76D) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
	public static final String		USER_AGENT_DEFAULT	= "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_8_0) AppleWebKit/537.1 (KHTML, like Gecko) Chrome/21.0.1180.57 Safari/537.1";

	/** Get the app default user agent. */
	public static String getDefaultUserAgent() {
		return USER_AGENT_DEFAULT;
	}

	/** Whether the item can be shown without images. */
	public boolean getCanWorkWithoutImages() {
		return true;
	}

	public boolean isRefreshable() {
		return mRefreshable;
	}

	public Object refreshFromNetwork(Context c) {
		// Delegates with no notification info.
		return refreshFromNetwork(c, null);
	}

	/**
	 * The base item fetches nothing. It returns null and sets mErrorCode to 1, success; subclasses
	 * set it from their own fetch.
	 */
	public Object refreshFromNetwork(Context c, EncappNotificationInfo updateInfo) {
		// Per the field's rule, 1 records success.
		mErrorCode=1;
		return null;
	}

	/**
	 * Each setter returns this so calls can be chained, as in new EncappItem(t,
	 * intent).setIcon(id).setRefreshable(false).
	 */
	public EncappItem setIcon(int icon) {
		mIcon = icon;
		return this;
	}

	public EncappItem setLogoId(int id) {
		mLogoIdLight = id;
		mLogoIdDark = id;
		return this;
	}
	
	/**
	 * Call this after setLogoId, because setLogoId overwrites both logo fields.
	 */
	public EncappItem setLogoIdDark(int id) {
		mLogoIdDark = id;
		return this;
	}

	public EncappItem setRefreshable(boolean refreshable) {
		mRefreshable = refreshable;
		return this;
	}

	public EncappItem setUserAgent(String userAgent) {
		mUserAgent = userAgent;
		return this;
	}

	public EncappItem setUserAgentiPhone() {
		mUserAgent = USER_AGENT_IPHONE;
		return this;
	}
	
	public static void prependNetworkResult(String xml) {
		// The new text goes before the existing text, with a blank line between them; existing "B"
		// plus a call with "A" gives "A\n\nB".
		Launch.networkResponsePartial = xml + "\n\n" + Launch.networkResponsePartial;
	}

	public static void spoofNetworkResult(String xml) {
		// Replaces the shared text completely instead of adding to it.
		Launch.networkResponsePartial = xml;
	}
	
	/**
	 * Subclasses call this first and then append their own fields, so this order fixes where their
	 * data starts in the parcel.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mType);
		dest.writeString(mTitle);
		dest.writeString(mSectionId);
		dest.writeParcelable(mIntent, 0);
		dest.writeInt(mLogoIdLight);
		dest.writeInt(mLogoIdDark);
		dest.writeInt(mIcon);
		dest.writeInt(mErrorCode);
		dest.writeInt(mRefreshable ? 1 : 0);
		dest.writeString(mUserAgent);
		dest.writeInt(mSlideLogoLight);
		dest.writeInt(mSlideLogoDark);
	}

	/**
	 * Always builds a plain EncappItem; each subclass declares its own CREATOR so that its extra
	 * fields are read.
	 */
	public static final Parcelable.Creator<EncappItem>	CREATOR	= new Parcelable.Creator<EncappItem>() {
																		@Override
																		public EncappItem createFromParcel(Parcel in) {
																			return new EncappItem(in);
																		}

																		@Override
																		public EncappItem[] newArray(int size) {
																			return new EncappItem[size];
																		}
																	};

	/**
	 * This field is written to neither the bundle nor the parcel, so a copy made either way starts
	 * with it null.
	 */
	public EncappNotificationInfo		notificationInfo;


	public void setSlideLogos(int resourceIdLight, int resourceIdDark) {
		mSlideLogoDark = resourceIdDark;
		mSlideLogoLight = resourceIdLight;
	}

	private static final String		BUNDLE_SLIDE_LOGO_LIGHT	= "ENCAPPITEM_SLIDE_LOGO_LIGHT";

	private static final String		BUNDLE_SLIDE_LOGO_DARK	= "ENCAPPITEM_SLIDE_LOGO_DARK";

}
