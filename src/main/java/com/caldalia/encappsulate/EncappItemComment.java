/*
 * Describes a comment-list item of type ITEM_TYPE_COMMENT that carries an article id and a comment
 * URL and is shown by CommentList. It adds both values to the base bundle and parcel forms after
 * the inherited fields.
 */
package com.caldalia.encappsulate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.caldalia.fragment.CommentList;

/**
 * Encapsulation of comment item.
 */
public class EncappItemComment extends EncappItem {

	/**
	 * Stores the article id and the comment URL for a comment list.
	 */
	public static final String	BUNDLE_ARTICLE_ID	= "ENCAPPITEM_ARTICLE_ID";
	/**
	 * The URL is stored under this key and the article id under BUNDLE_ARTICLE_ID.
	 */
	public static final String	BUNDLE_URL	= "ENCAPPITEM_COMMENT_URL";
	
	/**
	 * Stays 0 when the item is built with no article id, or when the bundle has no id key.
	 */
	private int mArticleId=0;
	private String mUrl;
	
	public EncappItemComment() {
	}
	
	/**
	 * The implicit super() runs initialise first, and then the bundle overwrites both base and
	 * comment fields.
	 */
	public EncappItemComment(Bundle b) {
		getFromBundle(b);
	}
	
	public EncappItemComment(String title, int logoId, String feedId, int articleId, String commentUrl) {
		super(title, logoId, feedId, ITEM_TYPE_COMMENT);
		mArticleId = articleId;
		mUrl = commentUrl;
	}
	
	public int getArticleId() {
		return mArticleId;
	}
	
	public Bundle getBundle() {
		Bundle b = super.getBundle();
		b.putInt(BUNDLE_ARTICLE_ID,mArticleId);
		b.putString(BUNDLE_URL, mUrl);
		return b;
	}
	
	public void getFromBundle(Bundle b) {
		super.getFromBundle(b);
		mArticleId = b.getInt(BUNDLE_ARTICLE_ID);
		mUrl = b.getString(BUNDLE_URL);
	}
	
	// -------------------------------------------------------
	// For the Parcelable implementation
	// -------------------------------------------------------
	
	public EncappItemComment(Parcel in) {
		// The base fields are read first because the base class wrote them first; the id and URL
		// follow in the order writeToParcel puts them.
		super(in);
	
		mArticleId = in.readInt();
		mUrl = in.readString();
	}
	
	/**
	 * The id and URL must stay in this order to match the Parcel constructor.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(mArticleId);
		dest.writeString(mUrl);
	}
	
	public static final Parcelable.Creator<EncappItemComment>	CREATOR	= new Parcelable.Creator<EncappItemComment>() {
																	@Override
																	public EncappItemComment createFromParcel(Parcel in) {
																		return new EncappItemComment(in);
																	}
																	@Override
																	public EncappItemComment[] newArray(int size) {
																		return new EncappItemComment[size];
																	}
																};

	/** Gets the comment list URL. */
	public String getUrl() { return mUrl; }
	/** Sets the comment list URL. */
	public void setUrl(String url) { this.mUrl = url; }
	/**
	 * Overrides the base null so that CommentList displays this item.
	 */
	public Class getDisplayClass() { return CommentList.class; }
}
