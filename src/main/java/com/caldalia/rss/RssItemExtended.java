package com.caldalia.rss;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.caldalia.encappsulate.ArticleFormat;
import com.caldalia.image.ImageCacher;

import java.io.File;
import java.util.ArrayList;

/**
 *  A separate class for an individual entry in the RSS feed.
 *  Like RSSFeedExtended, it has the additional fields which are available in the RSS specification
 */
public class RssItemExtended implements Parcelable{

    /**
     * Measured in bytes of the cached file. Only a file longer than 3000 bytes counts as large, so
     * exactly 3000 is small.
     */
    private static final int IMAGE_SIZE_THRESHOLD = 3000;
    /**
     * Return codes of isImageResonablySized. Only IMAGE_SIZE_LARGE qualifies an image for display.
     */
    private static final int IMAGE_SIZE_SMALL = 1;
    private static final int IMAGE_SIZE_UNKNOWN = 2;
    private static final int IMAGE_SIZE_LARGE = 3;

    public String title;										//Note, title and description are pretty much always filled in.
	public String link;
    public String description;
    public boolean isNew = false;								//Not part of XML spec, but got dates in later
    public String commentsLink = null;
    public long pubDate = -1L;							//date
    public String author = null;
    public String enclosureLink = null;
    public int enclosureSize = -1;
    public String enclosureMimeType = null;
    public String guid = null;
    public boolean isGuidPermaLink = false;
    public ArrayList<String> categoryList = new ArrayList<String> ();
    public long _id = -1;
    public String encodedContent = null;
    public String sourceLink;
    public String sourceText;

    public ArrayList<String> imageList=null;
    /**
     * New items start unread and not kept.
     */
    public boolean unread = true;
    public boolean keepThis = false;
    
    public RssItemExtended() {
    	//Empty constructor
   }
    
	
	// return the first image.  I have a suspicion that is the common usage, so I could make the list structure
    // redundant.
	public String getPrimaryImage(ArticleFormat af){
	    // With no insignificant patterns, this is simply the first image, or null. Otherwise it is
	    // the first image not matched, or null.
	    if (af.insignificantImage != null && af.insignificantImage.length != 0){
	    	// go through looking, returning the first one that is significant
	    	for (int i = 0; imageList != null && i < imageList.size(); i++){
	        	if (! ArticleFormat.isImageInsignificant(getImage(i), af.insignificantImage)){
	        		return getImage(i);
	        	}
	    	}
	    	// ok, out of images, none significant
	    	return null;
	    }
	    else {
	    	return getImage(0);
	    }
	}
	
	// keep checking for an image until we get one which is a reasonable size, if we can't find one, return null. 
	// With no size information about the image, we have to judge just on the file size, which we only have 
	// if we have downloaded the file.  If we haven't, then return null.
	public String getPrimaryImageForDisplay(Context context, ArticleFormat af){
    	// go through looking, returning the first one that is significant
    	for (int i = 0; imageList != null && i < imageList.size(); i++){
    		// Uses the same significance test and also requires a large cached file. Uncached
    		// images report IMAGE_SIZE_UNKNOWN and are passed over.
    		if ((af.insignificantImage == null || af.insignificantImage.length == 0 || !ArticleFormat.isImageInsignificant(getImage(i), af.insignificantImage))
    				&& isImageResonablySized(context, getImage(i)) == IMAGE_SIZE_LARGE){
    			return getImage(i);
    		}
    	}
    	// ok, out of images, none reasonable
    	return null;

	}

	private int isImageResonablySized(Context context, String url){
		File imageFile = ImageCacher.getCacheFilename(context, url);
		// Without a cached file there is no size to judge, so the answer is unknown rather than
		// small.
		if (imageFile.exists()){
			if (imageFile.length() > IMAGE_SIZE_THRESHOLD){
				return IMAGE_SIZE_LARGE;
			}
			else {
				return IMAGE_SIZE_SMALL;
			}
		}
		else {
			return IMAGE_SIZE_UNKNOWN;
		}
	}

	
	//  return the image url at position pos, or null.
	public String  getImage(int pos){
		// A null list or a position past the end yields null.
		if (imageList!=null && imageList.size() > pos){
			return imageList.get(pos);
		}
		return null;
		
	}
	public String getImageList(){
    	return RssUtils.getBarredList(imageList);
	}

	public String getCategoryList(){
    	return RssUtils.getBarredList(categoryList);
	}
    
    public void setImageList(String strBarredValues){
    	imageList = RssUtils.setBarredList(strBarredValues);
    }

    public void setCategoryList(String strBarredValues){
    	categoryList = RssUtils.setBarredList(strBarredValues);
    }

    private RssItemExtended(Parcel in) {
    	_id = in.readLong();
    	title = in.readString();
    	link = in.readString();
    	description = in.readString();
    	commentsLink = in.readString();
    	pubDate = in.readLong();
    	author = in.readString();
    	enclosureLink = in.readString();
    	enclosureSize = in.readInt();
    	enclosureMimeType = in.readString();
    	guid = in.readString();
    	// Booleans travel as ints, and only 1 reads back as true.
    	isGuidPermaLink = in.readInt()==1;
    	in.readStringList(categoryList);
    	encodedContent = in.readString();
    	sourceLink = in.readString();
    	sourceText = in.readString();
    	// A fresh list is needed because readStringList fills the list it is given.
    	imageList = new ArrayList<String>();
    	in.readStringList(imageList);
    	unread = in.readInt()==1;
    	keepThis = in.readInt()==1;
    }
    

    
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
    	dest.writeLong(_id);
    	dest.writeString(title);
    	dest.writeString(link);
    	dest.writeString(description);
    	dest.writeString(commentsLink);
    	dest.writeLong(pubDate);
    	dest.writeString(author);
    	dest.writeString(enclosureLink);
    	dest.writeInt(enclosureSize);
    	dest.writeString(enclosureMimeType);
    	dest.writeString(guid);
    	dest.writeInt(isGuidPermaLink?1:0);
    	dest.writeStringList(categoryList);
    	dest.writeString(encodedContent);
    	dest.writeString(sourceLink);
    	dest.writeString(sourceText);
    	dest.writeStringList(imageList);
    	dest.writeInt(unread?1:0);
    	dest.writeInt(keepThis?1:0);
    	
	}

	public static final Parcelable.Creator<RssItemExtended> CREATOR
		= new Parcelable.Creator<RssItemExtended>() {
			public RssItemExtended createFromParcel(Parcel in) {
				return new RssItemExtended(in);
			}

			public RssItemExtended[] newArray(int size) {
				return new RssItemExtended[size];
			}
	};
	 
}
