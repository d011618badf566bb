package com.caldalia.encappsulate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.caldalia.republikofmancunia.R;

/**
 * Encapsulation of static item.
 */
public class EncappItemFragment extends EncappItem implements Parcelable {

	public static final String	BUNDLE_FRAGMENT_CLASS	= "ENCAPPITEM_FRAGMENT_CLASS";

	private Class<?>					mFragmentClass		= null;

	public EncappItemFragment() {
	}

	public EncappItemFragment(Bundle b) {
		getFromBundle(b);
	}

	/**
	 * Constructor for fragments which do not use RSS etc.
	 * 
	 *  @param title Title of the fragment.
	 *  @param logoId Resource ID of the logo.
	 *  @param fragmentClass Corresponding fragment class.
	 *  @param refreshable Use sparingly if true as a secondary fragment swipe will call refresh from network which can be an expensive action.
	 */
	public EncappItemFragment(String title, int logoId, String feedId, Class<?> fragmentClass, boolean refreshable) {
		// Set the fragment class before the item is bundled or parcelled.
		super(title, logoId, feedId, ITEM_TYPE_FRAGMENT);
		mFragmentClass = fragmentClass;
		setRefreshable(refreshable);
		// Fragment items default to the about slide logos. setSlideLogosEIF can replace them
		// afterwards.
		setSlideLogos(R.drawable.sm_about_light, R.drawable.sm_about_dark);
	}
	
	public Class<?> getFragmentClass() {
		return mFragmentClass;
	}
	
	public Bundle getBundle() {
		Bundle b = super.getBundle();
		// mFragmentClass must be non-null here, or getName throws a NullPointerException.
		b.putString(BUNDLE_FRAGMENT_CLASS, mFragmentClass.getName());
		return b;
	}

	
	public void getFromBundle(Bundle b) {
		super.getFromBundle(b);
		try {
			// The class is resolved by name. If the lookup fails, the stack trace is printed and
			// mFragmentClass stays null. A missing key passes null to Class.forName, which throws
			// a NullPointerException.
			mFragmentClass = Class.forName(b.getString(BUNDLE_FRAGMENT_CLASS));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	// For the Parcelable implementation
	// -------------------------------------------------------

	public EncappItemFragment(Parcel in) {
		super(in);
		try {
			// The class name follows the base fields, matching writeToParcel.
			mFragmentClass = Class.forName(in.readString());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mFragmentClass.getName());
	}

	public static final Parcelable.Creator<EncappItemFragment>	CREATOR	= new Parcelable.Creator<EncappItemFragment>() {
																				@Override
																				public EncappItemFragment createFromParcel(Parcel in) {
																					return new EncappItemFragment(in);
																				}
																				@Override
																				public EncappItemFragment[] newArray(int size) {
																					return new EncappItemFragment[size];
																				}
																			};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Can be null if the class lookup failed when the item was restored.
	 */
	public Class getDisplayClass() {
		return mFragmentClass;
	}
	

	/**
	 * Sets the slide logos and returns this item for chaining.
	 */
	public EncappItemFragment setSlideLogosEIF(int resourceIdLight, int resourceIdDark) {
		setSlideLogos(resourceIdLight, resourceIdDark);
		return this;
	}
	
}
