/*
 * Holds a section's tile settings, with defaults set in the field initialisers. Only the marker
 * arrays and the two layout packs come through the constructor; the rest change through setters.
 * The whole object travels between components as a Parcel, written and read field by field in one
 * fixed order. isImageInsignificant is a static substring test over any pattern array, such as
 * insignificantImage.
 */
package com.caldalia.encappsulate;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.caldalia.fonts.LocalFont;

/**
 * How a section's articles are cut and how its pages of tiles look. The setters return this
 * format, so they can be chained.
 */
public class ArticleFormat implements Parcelable {

	/** An article's text is cut at the first of these markers. May be null. */
	public String[] endOfArticleMessage;
	/** Images whose URL contains one of these are never an article's primary image. May be null. */
	public String[] insignificantImage;

	/**
	 * Layout pack of the first page; RssViewPager takes the first page's tile count and layouts
	 * from it.
	 */
	private LayoutScreenSizePack mFirstPage;
	/**
	 * Layout pack shared by every page after the first.
	 */
	private LayoutScreenSizePack mOtherPages;
	/** One of LocalFont's TYPEFACE_ values, for the tile text. */
	private int mTextFont = LocalFont.TYPEFACE_BOLD_CONDENSED;
	/** Colour resources of the tile background; 0 leaves the layout's own. */
	private int mBackgroundColourLight = 0;
	private int mBackgroundColourDark = 0;
	/** Padding round each tile, in dp. */
	private int mBorderSizeDP = 0;
	/** Space between tiles, in dp. */
	private int mInterTileMargin = 2;
	/** Visibility of a tile with no article: View.INVISIBLE keeps its space, View.GONE does not. */
	private int mHideMode = View.INVISIBLE;
	/**
	 * Pages kept built on each side of the current one; RssViewPager passes it to
	 * ViewPager.setOffscreenPageLimit.
	 */
	private int mPagerOffscreenPages = 1;
	private boolean mShowAuthor = false;

	/**
	 * @param firstPage the layouts of the first page.
	 * @param otherPages the layouts of every later page.
	 */
	public ArticleFormat(String[] endOfArticleMessage, String[] insignificantImage,
			LayoutScreenSizePack firstPage, LayoutScreenSizePack otherPages) {
		this.endOfArticleMessage = endOfArticleMessage;
		this.insignificantImage = insignificantImage;
		mFirstPage = firstPage;
		mOtherPages = otherPages;
	}

	/**
	 * True when the URL contains any of the patterns.
	 */
	public static boolean isImageInsignificant(String url, String[] patterns) {
		// Case-sensitive substring test that returns on the first match; an empty array gives
		// false. Neither url nor patterns may be null, because the loop and contains would throw
		// NullPointerException, so a null insignificantImage must be checked before calling.
		for (String pattern : patterns) {
			if (url.contains(pattern)) {
				return true;
			}
		}
		return false;
	}

	public LayoutScreenSizePack getFirstPage() {
		return mFirstPage;
	}

	public LayoutScreenSizePack getOtherPages() {
		return mOtherPages;
	}

	public int getTextFont() {
		return mTextFont;
	}

	public ArticleFormat setTextFont(int textFont) {
		mTextFont = textFont;
		return this;
	}

	public int getBackgroundColourLight() {
		return mBackgroundColourLight;
	}

	public int getBackgroundColourDark() {
		return mBackgroundColourDark;
	}

	public ArticleFormat setBackgroundColour(int light, int dark) {
		mBackgroundColourLight = light;
		mBackgroundColourDark = dark;
		return this;
	}

	public int getBorderSizeDP() {
		return mBorderSizeDP;
	}

	public ArticleFormat setBorderSizeDP(int borderSizeDP) {
		mBorderSizeDP = borderSizeDP;
		return this;
	}

	public int getInterTileMargin() {
		return mInterTileMargin;
	}

	public ArticleFormat setInterTileMargin(int interTileMargin) {
		mInterTileMargin = interTileMargin;
		return this;
	}

	public int getHideMode() {
		return mHideMode;
	}

	public ArticleFormat setHideMode(int hideMode) {
		mHideMode = hideMode;
		return this;
	}

	public int getPagerOffscreenPages() {
		return mPagerOffscreenPages;
	}

	public ArticleFormat setPagerOffscreenPages(int pages) {
		mPagerOffscreenPages = pages;
		return this;
	}

	public boolean isShowAuthor() {
		return mShowAuthor;
	}

	public ArticleFormat setShowAuthor(boolean showAuthor) {
		mShowAuthor = showAuthor;
		return this;
	}

	/**************************************************************
	 * Parcelable implementation
	 **************************************************************/

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Rebuilds a format from a Parcel written by writeToParcel; CREATOR calls it.
	 */
	public ArticleFormat(Parcel in) {
		// Read order must match writeToParcel.
		endOfArticleMessage = in.createStringArray();
		insignificantImage = in.createStringArray();
		// readParcelable needs a class loader that can find LayoutScreenSizePack to rebuild the
		// nested object.
		mFirstPage = in.readParcelable(LayoutScreenSizePack.class.getClassLoader());
		mOtherPages = in.readParcelable(LayoutScreenSizePack.class.getClassLoader());
		mTextFont = in.readInt();
		mBackgroundColourLight = in.readInt();
		mBackgroundColourDark = in.readInt();
		mBorderSizeDP = in.readInt();
		mInterTileMargin = in.readInt();
		mHideMode = in.readInt();
		mPagerOffscreenPages = in.readInt();
		// Booleans travel as int: 1 is true, and any other value is false.
		mShowAuthor = in.readInt() == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeStringArray records a null array as null, and createStringArray returns it as null,
		// so the optional marker arrays survive a round trip.
		dest.writeStringArray(endOfArticleMessage);
		dest.writeStringArray(insignificantImage);
		// Flag 0, because these are plain fields and not return values.
		dest.writeParcelable(mFirstPage, 0);
		dest.writeParcelable(mOtherPages, 0);
		dest.writeInt(mTextFont);
		dest.writeInt(mBackgroundColourLight);
		dest.writeInt(mBackgroundColourDark);
		dest.writeInt(mBorderSizeDP);
		dest.writeInt(mInterTileMargin);
		dest.writeInt(mHideMode);
		dest.writeInt(mPagerOffscreenPages);
		dest.writeInt(mShowAuthor ? 1 : 0);
	}

	/** Parcel CREATOR */
	public static final Parcelable.Creator<ArticleFormat> CREATOR = new Parcelable.Creator<ArticleFormat>() {
		@Override
		public ArticleFormat createFromParcel(Parcel in) {
			// Delegates to the Parcel constructor, so there is a single read order to keep in step
			// with writeToParcel.
			return new ArticleFormat(in);
		}

		@Override
		public ArticleFormat[] newArray(int size) {
			return new ArticleFormat[size];
		}
	};
}
