/*
 * A page is described by a container layout id, a tile count and an array of item layouts. With no
 * container, zeros in the array split it into rows, which getRows returns and getItemLayout counts
 * across. With a container, the array is cycled over the slots. mSize is stored as given and never
 * checked against the array.
 */
package com.caldalia.encappsulate;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Describes one page of article tiles, in one of two ways:
 * rows of item layouts, where a 0 in the array starts a new row; or a container layout with
 * size slots, each filled with an item layout.
 */
public class LayoutGenerator implements Parcelable {

	/** 0 when the page is made of rows. */
	private int mContainerLayout;
	/** Number of tiles on the page. */
	private int mSize;
	private int[] mItemLayouts;

	/**
	 * Rows of tiles. For example { a, 0, a, a } is one tile of layout a above two of them.
	 */
	public LayoutGenerator(final int size, final int[] itemLayouts) {
		// A container of 0 selects the row form in every accessor.
		this(0, size, itemLayouts);
	}

	/**
	 * size slots of the container layout. The item layouts are used in turn, so one layout fills
	 * every slot.
	 */
	public LayoutGenerator(final int containerLayout, final int size, final int[] itemLayout) {
		mContainerLayout = containerLayout;
		mSize = size;
		mItemLayouts = itemLayout;
	}

	public int getSize() {
		return mSize;
	}

	/**
	 * The layout resource holding the slots, or 0 for a page of rows.
	 */
	public int getContainerLayout() {
		return mContainerLayout;
	}

	/**
	 * The item layout of tile number slot (0 to getSize() - 1), counted row by row.
	 */
	public int getItemLayout(final int slot) {
		if (mContainerLayout != 0) {
			// Cycles the array: two layouts { a, b } over five slots give a, b, a, b, a.
			return mItemLayouts[slot % mItemLayouts.length];
		}
		// Counts only non-zero entries, so in { a, 0, b, c } slot 2 is c; a slot past the last
		// tile returns 0.
		int n = 0;
		for (int layout : mItemLayouts) {
			if (layout != 0) {
				if (n == slot) {
					return layout;
				}
				n++;
			}
		}
		return 0;
	}

	/**
	 * The rows of a page of rows, each the item layouts of its tiles from left to right; null for
	 * a container layout.
	 */
	public int[][] getRows() {
		if (mContainerLayout != 0) {
			return null;
		}
		ArrayList<int[]> rows = new ArrayList<int[]>();
		int start = 0;
		// Runs one step past the end so the last row closes without a trailing 0: { a, 0, a, a }
		// closes [a] at i = 1 and [a, a] at i = 4. Two zeros in a row, or a leading or trailing 0,
		// give an empty row.
		for (int i = 0; i <= mItemLayouts.length; i++) {
			if (i == mItemLayouts.length || mItemLayouts[i] == 0) {
				int[] row = new int[i - start];
				System.arraycopy(mItemLayouts, start, row, 0, row.length);
				rows.add(row);
				start = i + 1;
			}
		}
		return rows.toArray(new int[rows.size()][]);
	}

	/**************************************************************
	 * Parcelable implementation
	 **************************************************************/

	@Override
	public int describeContents() {
		return 0;
	}

	public LayoutGenerator(final Parcel in) {
		// Read order must match writeToParcel.
		mContainerLayout = in.readInt();
		mSize = in.readInt();
		// createIntArray returns null when writeIntArray wrote null, so a null array round-trips.
		mItemLayouts = in.createIntArray();
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(mContainerLayout);
		dest.writeInt(mSize);
		dest.writeIntArray(mItemLayouts);
	}

	/** Parcel CREATOR */
	public static final Parcelable.Creator<LayoutGenerator> CREATOR = new Parcelable.Creator<LayoutGenerator>() {
		@Override
		public LayoutGenerator createFromParcel(final Parcel in) {
			return new LayoutGenerator(in);
		}

		@Override
		public LayoutGenerator[] newArray(final int size) {
			return new LayoutGenerator[size];
		}
	};
}
