/*
 * A single comment record that can cross an Android Parcel; its image URLs live in a list but are
 * flattened to one string through RssUtils for the parcel and rebuilt from that string on read.
 */
package com.caldalia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.caldalia.rss.RssUtils;

import java.util.ArrayList;

public class Comment implements Parcelable {

	public long _id = 0;
	public String name = null;
	public String email = null;
    public String url = null;
	public String code = null;
	public long pubDate = 0;
	public String content = null;

    public int parentId = 0;


	public ArrayList<String> imageList = null;

	
	public String getImageList(){
		return RssUtils.getBarredList(imageList);
	}

	public void setImageList(String imageStr){
		imageList = RssUtils.setBarredList(imageStr);
	}

	/**
	 * Returns null rather than throwing when no list is set or the index is at or past its end, so
	 * asking for index 0 works on a comment with no images.
	 */
	public String getImage(int index){
		String img;
		if(imageList == null || imageList.size() <= index){
			img = null;
		} else {
			img = imageList.get(index);
		} 
		return img;
	}

	public String getPrimaryImage(){
		return getImage(0);
	}

 
	
	public Comment(){
		
	}

	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>(){
		 
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }
 
        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in
	 * either method alone shifts every later value.
	 */
	public Comment(Parcel in) {
		_id = in.readLong();
		name = in.readString();
		email = in.readString();
        url = in.readString();
		code= in.readString();
		pubDate = in.readLong();
        content = in.readString();
        parentId = in.readInt();
        setImageList(in.readString());
	}	

	@Override
	public int describeContents() {
		return 0;
	}
 
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(url);
		dest.writeString(code);
        dest.writeLong(pubDate);
        dest.writeString(content);
        dest.writeInt(parentId);
        dest.writeString(getImageList());
    }
}
