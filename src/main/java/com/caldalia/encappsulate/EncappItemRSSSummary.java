/*
 * Represents a section that refers to two other feed sections by their section ids, shown by
 * RssSummary. The ids are saved and restored through a Bundle or a Parcel after the superclass
 * state, in matching key and field order.
 */
package com.caldalia.encappsulate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.caldalia.fragment.RssSummary;
import com.caldalia.republikofmancunia.R;

public class EncappItemRSSSummary extends EncappItem
{
	public static final String BUNDLE_SUMMARY_FEED_CODE_1 = "ENCAPPITEM_SUMMARY_FEED_CODE_1";
	public static final String BUNDLE_SUMMARY_FEED_CODE_2 = "ENCAPPITEM_SUMMARY_FEED_CODE_2";
	private String mSummarySectionId1;
	private String mSummarySectionId2;

	/**
	 * Leaves both section ids null and sets no slide logos.
	 */
	public EncappItemRSSSummary()
	{
		mSummarySectionId1 = null;
		mSummarySectionId2 = null;

	}

	/**
	 * Does not set the summary slide logos; every field comes from the bundle.
	 */
	public EncappItemRSSSummary(Bundle bundle)
	{
		getFromBundle(bundle);
	}

	/**
	 * Sets the summary slide logos, which only this constructor does.
	 */
	public EncappItemRSSSummary(String name, int logoId, String sectionId, String section1, String section2)
	{
		super(name, logoId, sectionId, ITEM_TYPE_FEED_SUMMARY);
		mSummarySectionId1 = section1;
		mSummarySectionId2 = section2;
		setSlideLogos(R.drawable.sm_summary_light, R.drawable.sm_summary_dark);
	}

	public String getSummarySection1()
	{
		return mSummarySectionId1;
	}

	public String getSummarySection2()
	{
		return mSummarySectionId2;
	}


	@Override
	public Bundle getBundle()
	{
		Bundle b = super.getBundle();
		b.putString(BUNDLE_SUMMARY_FEED_CODE_1, mSummarySectionId1);
		b.putString(BUNDLE_SUMMARY_FEED_CODE_2, mSummarySectionId2);
		return b;
	}

	@Override
	public void getFromBundle(Bundle b)
	{
		super.getFromBundle(b);
		// Absent keys give null section ids.
		mSummarySectionId1 = b.getString(BUNDLE_SUMMARY_FEED_CODE_1);
		mSummarySectionId2 = b.getString(BUNDLE_SUMMARY_FEED_CODE_2);
	}


	// Parcelable

	public EncappItemRSSSummary(Parcel in)
	{
		// The superclass fields come first, then the two ids in the order writeToParcel writes
		// them.
		super(in);
		mSummarySectionId1 = in.readString();
		mSummarySectionId2 = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeString(mSummarySectionId1);
		dest.writeString(mSummarySectionId2);
	}

	public static final Parcelable.Creator<EncappItemRSSSummary> CREATOR = new Parcelable.Creator<EncappItemRSSSummary>()
	{
		@Override
		public EncappItemRSSSummary createFromParcel(Parcel in)
		{
			return new EncappItemRSSSummary(in);
		}

		@Override
		public EncappItemRSSSummary[] newArray(int size)
		{
			return new EncappItemRSSSummary[size];
		}
	};

	public Class getDisplayClass() {
		return RssSummary.class;
	}
}
