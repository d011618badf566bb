package com.caldalia.encappsulate;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Storage of landscape and portrait layouts.
 */
public class LayoutItem implements Parcelable{

/** Screen in portrait mode */
	public LayoutGenerator portraitLayout;
/** Screen in landscape mode */
	public LayoutGenerator landscapeLayout;
	
	/**
	 * Same layout in both landscape and portrait
	 * @param both
	 */
	public LayoutItem(final LayoutGenerator both) {
		// Both fields point at the same generator. After a parcel round trip they are two separate
		// instances.
		portraitLayout = both;
		landscapeLayout = both;
	}
	
	/**
	 * Specify landscape / portrait separately.
	 * @param portait
	 * @param landscape
	 */
	public LayoutItem(final LayoutGenerator portait, final LayoutGenerator landscape) {
		portraitLayout = portait;
		landscapeLayout = landscape;
	}
	
	/**
	 * Anything not reported as portrait, including an undefined orientation, selects the landscape
	 * layout.
	 */
	private boolean isPortrait(final Context ctx) {
		return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	
	/**
	 * Get the layout for the current device orientation.
	 * @param ctx
	 * @return the layout description.
	 */
	public LayoutGenerator getLayout(final Context ctx) {
		return isPortrait(ctx)?portraitLayout:landscapeLayout;
	}
	
	/**
	 * Get the layout size for the current device orientation.
	 * @param ctx
	 * @return the layout size.
	 */
	public int getLayoutSize(final Context ctx) {
		return isPortrait(ctx)?portraitLayout.getSize():landscapeLayout.getSize();
	}
	
	
	/**************************************************************
	 * Parcelable implementation
	 **************************************************************/
	
	@Override
	public int describeContents() {
		return 0;
	}

	public LayoutItem(final Parcel in) {
		// Read order must match writeToParcel: portrait first, then landscape.
		portraitLayout = in.readParcelable(LayoutGenerator.class.getClassLoader());
		landscapeLayout = in.readParcelable(LayoutGenerator.class.getClassLoader());
	}
	
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeParcelable(portraitLayout, 0);
		dest.writeParcelable(landscapeLayout, 0);
	}

	/** Parcel CREATOR */
	public static final Parcelable.Creator<LayoutItem> CREATOR = new Parcelable.Creator<LayoutItem>() {
		@Override
		public LayoutItem createFromParcel(final Parcel in) {
			return new LayoutItem(in);
		}

		@Override
		public LayoutItem[] newArray(final int size) {
			return new LayoutItem[size];
		}
	};

	
}
