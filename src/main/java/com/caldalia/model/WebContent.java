/*
 * Holds a section's HTML body together with two URL lists, imageList and nonImageList, and carries
 * them through an Android Parcel; each list is flattened to one string via RssUtils on write and
 * rebuilt from it on read.
 */
package com.caldalia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.caldalia.rss.RssUtils;

import java.util.ArrayList;

public class WebContent implements Parcelable {
	
	public long _id = 0;
	public String sectionId = null;
	
	public String html = null;

	public ArrayList<String> imageList = null;
	public ArrayList<String> nonImageList = null;
	
	public String getImageList(){
		return RssUtils.getBarredList(imageList);
	}

	public void setImageList(String imageStr){
		imageList = RssUtils.setBarredList(imageStr);
	}

	public String getNonImageList(){
		return RssUtils.getBarredList(nonImageList);
	}
	
	public void setNonImageList(String nonImageStr){
		nonImageList = RssUtils.setBarredList(nonImageStr);
	}
	
	public WebContent(String id){
		sectionId = id;
	}
	
	public static final Parcelable.Creator<WebContent> CREATOR
			= new Parcelable.Creator<WebContent>() {
			public WebContent createFromParcel(Parcel in) {
				return new WebContent(in);
			}
		
			public WebContent[] newArray(int size) {
				return new WebContent[size];
			}
		};
	
	/**
	 * Reads the id, the HTML and both list strings in the order writeToParcel writes them;
	 * sectionId is not part of the parcel, so it stays null on an object built here.
	 */
	public WebContent(Parcel in) {
		_id = in.readLong();
		html = in.readString();
		setImageList(in.readString());
		setNonImageList(in.readString());
	}	

	@Override
	public int describeContents() {
		return 0;
	}
 
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeString(html);
        dest.writeString(getImageList());
        dest.writeString(getNonImageList());
    }
}
