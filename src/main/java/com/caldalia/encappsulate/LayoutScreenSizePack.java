package com.caldalia.encappsulate;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Storage of screen sizes for each layout.
 */
public class LayoutScreenSizePack implements Parcelable {

	/** Small screens */
	public LayoutItem smallLayout;
	/** Normal screens */
	public LayoutItem normalLayout;
	/** Large screens */
	public LayoutItem largeLayout;
	/** Extra large screens */
	public LayoutItem xlargeLayout;

	/**
	 * Set Size Size Layout
	 * 
	 * @param small
	 *            the layout to use for small screens.
	 * @param normal
	 *            the layout to use for normal screens.
	 * @param large
	 *            the layout to use for large screens
	 * @param xlarge
	 *            the layout to use for extra large screens.
	 */
	public LayoutScreenSizePack(final LayoutItem small,
			final LayoutItem normal, final LayoutItem large,
			final LayoutItem xlarge) {
		smallLayout = small;
		normalLayout = normal;
		largeLayout = large;
		xlargeLayout = xlarge;
	}

	/**
	 * Single Size Layout, same for all devices
	 * 
	 * @param all
	 *            the layout
	 */
	public LayoutScreenSizePack(final LayoutItem all) {
		// All four fields refer to the same LayoutItem instance.
		smallLayout = all;
		normalLayout = all;
		largeLayout = all;
		xlargeLayout = all;
	}

	/**
	 * Get the current screen size ID.
	 * 
	 * @param ctx
	 *            the application context.
	 * @return the id of the screen size.
	 */
	private int getLayoutScreenSize(final Context ctx) {
		// The mask keeps only the size bits and drops the long and layout-direction bits.
		return Configuration.SCREENLAYOUT_SIZE_MASK & ctx.getResources().getConfiguration().screenLayout;
	}

	/**
	 * Get the appropriate layout for the screen size.
	 * 
	 * @param ctx
	 *            the application context.
	 * @return the appropriate layout item.
	 */
	public LayoutItem getLayout(final Context ctx) {
		LayoutItem retv;
		switch (getLayoutScreenSize(ctx)) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			retv = smallLayout;
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			retv = normalLayout;
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			retv = largeLayout;
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			retv = xlargeLayout;
			break;
		// SCREENLAYOUT_SIZE_UNDEFINED, or any size value not listed above, falls back to the
		// normal layout.
		default:
			retv = normalLayout;
		}
		return retv;
	}

	/**************************************************************
	 * Parcelable implementation
	 **************************************************************/

	@Override
	public int describeContents() {
		return 0;
	}

	public LayoutScreenSizePack(final Parcel in) {
		// Read order must match writeToParcel: small, normal, large, then xlarge.
		smallLayout = in.readParcelable(LayoutItem.class
				.getClassLoader());
		normalLayout = in.readParcelable(LayoutItem.class
				.getClassLoader());
		largeLayout = in.readParcelable(LayoutItem.class
				.getClassLoader());
		xlargeLayout = in.readParcelable(LayoutItem.class
				.getClassLoader());
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeParcelable(smallLayout, 0);
		dest.writeParcelable(normalLayout, 0);
		dest.writeParcelable(largeLayout, 0);
		dest.writeParcelable(xlargeLayout, 0);
	}

	/** Parcel CREATOR */
	public static final Parcelable.Creator<LayoutScreenSizePack> CREATOR = new Parcelable.Creator<LayoutScreenSizePack>() {
		@Override
		public LayoutScreenSizePack createFromParcel(final Parcel in) {
			return new LayoutScreenSizePack(in);
		}

		@Override
		public LayoutScreenSizePack[] newArray(final int size) {
			return new LayoutScreenSizePack[size];
		}
	};
}
