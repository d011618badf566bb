/*
 * A section id paired with an ordered list of Comment objects, parcelled as the id followed by a
 * typed list that is rebuilt with Comment.CREATOR; get, size and add simply delegate to that list.
 */
package com.caldalia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CommentFeed implements Parcelable {
	
	public String sectionId = null;
    public ArrayList<Comment> commentList = null;
	
	
	/**
	 * The list is kept by reference, and a null list makes get, size and add throw
	 * NullPointerException.
	 */
	public CommentFeed(String id, ArrayList<Comment> items ){
		sectionId = id;
		commentList = items;
	}

	public CommentFeed(String id){
		sectionId = id;
		commentList = new ArrayList<Comment>();
	}

	
	@SuppressWarnings("unused")
	public static final Parcelable.Creator<CommentFeed> CREATOR = new Parcelable.Creator<CommentFeed>(){
		 
        @Override
        public CommentFeed createFromParcel(Parcel in) {
            return new CommentFeed(in);
        }
 
        @Override
        public CommentFeed[] newArray(int size) {
            return new CommentFeed[size];
        }
    };
	
	private CommentFeed(Parcel in) {
		
		sectionId = in.readString();
		
		readCommentList(in);
		
	}

	/**
	 * Always starts from a fresh list, so the parcel contents replace whatever was there before.
	 */
	protected void readCommentList(Parcel in) {
		
		commentList = new ArrayList<Comment>();
		
		in.readTypedList(commentList, Comment.CREATOR);
		
	}

	@Override
	public int describeContents() {
		return 0;
	}
 
    @Override
    public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(sectionId);
		
		dest.writeTypedList(commentList);
	}

	public Comment get(int position) {
		return commentList.get(position);
	}
	
	public int size() {
		return commentList.size();
	}

	public void add(Comment item) {
		commentList.add(item);
	}  
	


}
