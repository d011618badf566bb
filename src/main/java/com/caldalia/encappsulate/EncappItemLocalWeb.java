/*
 * Describes an item of type ITEM_TYPE_LOCAL_WEB that points at a local asset URL and is shown by
 * LocalArticle. A display mode selects showing it in the app, launching it as a URL, or using the
 * smart viewer. Setting a mode through setMode also picks matching default slide logos. The URL,
 * mode and custom-features flag travel in the bundle and, after the base fields, in the parcel.
 */
package com.caldalia.encappsulate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.caldalia.fragment.LocalArticle;
import com.caldalia.republikofmancunia.R;

/** 
 * A Fragment item which shows a local asset resource, preferably in HTML format.
 */
public class EncappItemLocalWeb extends EncappItem {

	public static final String	BUNDLE_LOCAL_WEB_URL	= "ENCAPPITEM_LOCAL_WEB_URL";
	public static final String	BUNDLE_LOCAL_WEB_MODE	= "ENCAPPITEM_LOCAL_WEB_MODE";
	private static final String	BUNDLE_LOCAL_WEB_DAY_NIGHT	= null;
	/** Shows the HTML in app */
	public static final int		MODE_SHOW_IN_APP        = 1;
	/** Starts the system browser with it */
	public static final int		MODE_LAUNCH_URL			= 2;
	/** Starts the smart viewer with it */
	public static final int		MODE_SHOW_IN_SMARTVIEWER= 3;

	private String				mUrl;
	/**
	 * The flag is true unless setSupportsCustomFeatures(false) is called; the parcel carries it as
	 * 1 or 0.
	 */
	private boolean 			mSupportsCustomFeatures=true;
	/**
	 * Should hold one of the three MODE_ constants.
	 */
	private int					mMode = MODE_SHOW_IN_APP;

	public EncappItemLocalWeb(Bundle b) {
		getFromBundle(b);
	}

	public EncappItemLocalWeb(String title, int logoId, String feedId, String localUrl) {
		super(title, logoId, feedId, ITEM_TYPE_LOCAL_WEB);
		mUrl = localUrl;
		// Going through setMode rather than assigning the field also applies the article slide
		// logos.
		setMode(MODE_SHOW_IN_APP);
		setRefreshable(false);
	}
	
	public String getLocalUrl() {
		return mUrl;
	}

	public Bundle getBundle() {
		Bundle b = super.getBundle();
		b.putString(BUNDLE_LOCAL_WEB_URL, mUrl);
		b.putInt(BUNDLE_LOCAL_WEB_MODE, mMode);
		b.putBoolean(BUNDLE_LOCAL_WEB_DAY_NIGHT, mSupportsCustomFeatures);
		return b;
	}

	public void getFromBundle(Bundle b) {
		super.getFromBundle(b);
		mUrl = b.getString(BUNDLE_LOCAL_WEB_URL);
		// Assigned directly, so setMode's slide-logo choice is skipped and the slide logos come
		// from the base bundle fields; a missing key gives 0, which matches no mode.
		mMode = b.getInt(BUNDLE_LOCAL_WEB_MODE);
		mSupportsCustomFeatures = b.getBoolean(BUNDLE_LOCAL_WEB_DAY_NIGHT);
	}

	// -------------------------------------------------------
	// For the Parcelable implementation
	// -------------------------------------------------------

	public EncappItemLocalWeb(Parcel in) {
		super(in);
		mUrl = in.readString();
		mMode = in.readInt();
		// Only 1 reads as true, matching the 1 or 0 written by writeToParcel.
		mSupportsCustomFeatures = (in.readInt() == 1 ? true : false);
	}

	/**
	 * The URL, the mode and the flag must be written in the same order the Parcel constructor
	 * reads them.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mUrl);
		dest.writeInt(mMode);
		dest.writeInt(mSupportsCustomFeatures ? 1 : 0);
	}

	public static final Parcelable.Creator<EncappItemLocalWeb>	CREATOR	= new Parcelable.Creator<EncappItemLocalWeb>() {
																			@Override
																			public EncappItemLocalWeb createFromParcel(Parcel in) {
																				return new EncappItemLocalWeb(in);
																			}

																			@Override
																			public EncappItemLocalWeb[] newArray(int size) {
																				return new EncappItemLocalWeb[size];
																			}
																		};

	public int getMode() {
		return mMode;
	}

	/**
	 * Resets the slide logos on every call, so a custom setSlideLogos made before this is lost;
	 * call it afterwards to keep custom logos. MODE_LAUNCH_URL gets the web logos, and every other
	 * mode gets the article logos.
	 */
	public EncappItemLocalWeb setMode(int mode) {
		mMode = mode;
		// Set default slide logo
		if (mode == MODE_LAUNCH_URL)
			setSlideLogos(R.drawable.sm_web_light, R.drawable.sm_web_dark);
		else
			setSlideLogos(R.drawable.sm_article_light, R.drawable.sm_article_dark);
		return this;
	}

	/**
	 * LocalArticle displays the item whatever its mode is.
	 */
	public Class getDisplayClass() {
		return LocalArticle.class;
	}
	
	
	public EncappItemLocalWeb setSupportsCustomFeatures(boolean supportsCustomFeatures) {
		mSupportsCustomFeatures = supportsCustomFeatures;
		return this;
	}

	public boolean supportsCustomFeatures() {
		return mSupportsCustomFeatures;
	}
}
