/*
 * Describes a grid item of type ITEM_TYPE_GRID that holds an ordered list of strings shown by
 * GridFragment and that is not refreshable by default. The list rides in the bundle under one key
 * and in the parcel after the base fields.
 */
package com.caldalia.encappsulate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.caldalia.fragment.GridFragment;

import java.util.ArrayList;

public class EncappItemGrid extends EncappItem {

	public static final String		BUNDLE_GRID_ITEMS	= "com.caldalia.encappitem.gridItem.";

	private ArrayList<String>	mGridItems;

	/**
	 * The list stays null here until getFromBundle or another source fills it.
	 */
	public EncappItemGrid() {
		setRefreshable(false);
		mGridItems = null;
	}

	public EncappItemGrid(Bundle b) {
		getFromBundle(b);
	}

	public EncappItemGrid(String title, int logoId, String feedId, String... gridItems) {
		super(title, logoId, feedId, ITEM_TYPE_GRID);
		// Copies the varargs in order, so ("a", "b") gives getGridItem(0) == "a" and a grid size
		// of 2.
		mGridItems = new ArrayList<String>(gridItems.length);
		for (String gridItem : gridItems)
			mGridItems.add(gridItem);
		setRefreshable(false);
	}

	public int getGridSize() {
		return mGridItems.size();
	}

	public String getGridItem(int i) {
		return mGridItems.get(i);
	}

	public Bundle getBundle() {
		Bundle b = super.getBundle();
		b.putStringArrayList(BUNDLE_GRID_ITEMS, mGridItems);
		return b;
	}

	public void getFromBundle(Bundle b) {
		super.getFromBundle(b);
		// Bundle.getStringArrayList returns null when the key is absent.
		mGridItems = b.getStringArrayList(BUNDLE_GRID_ITEMS);
	}

	// -------------------------------------------------------
	// For the Parcelable implementation
	// -------------------------------------------------------

	public EncappItemGrid(Parcel in) {
		super(in);
		// readStringList fills an existing list, so an empty one is created first.
		mGridItems = new ArrayList<String>();
		in.readStringList(mGridItems);
	}

	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Written after every base field, matching the read order in the Parcel constructor.
		dest.writeStringList(mGridItems);
	}

	public static final Parcelable.Creator<EncappItemGrid>	CREATOR	= new Parcelable.Creator<EncappItemGrid>() {
																		@Override
																		public EncappItemGrid createFromParcel(Parcel in) {
																			return new EncappItemGrid(in);
																		}

																		@Override
																		public EncappItemGrid[] newArray(int size) {
																			return new EncappItemGrid[size];
																		}
																	};

	public Class getDisplayClass() {
		return GridFragment.class;
	}
	
	
}
