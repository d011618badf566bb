package com.caldalia.rss;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.caldalia.database.DatabaseHandler;

import java.util.ArrayList;

/**
 *  RssFeedExtended class
 *  Extends the structure to deal with the more intricate stuff, which is here for completeness.
 */
public class RssFeedExtended implements Parcelable {
    public String title;										//Note, title and description are pretty much always there.
    public String link;
    public String description;
    /**
     * The list starts non-null, because readTypedList fills the list it is given rather than
     * creating one.
     */
    public ArrayList<RssItemExtended> rssItemList = new ArrayList<RssItemExtended>();

    //Additional items
    public long pubDate = -1L;  						//date
    public long lastBuildDate = -1L;					//date
    public String language = null;
    public String copyright = null;
    public String generator = null;
    public String imageWebsiteLink = null;
    public String imageTitle = null;
    public String imageUrl = null;
    /**
     * A width or height of -1 means the feed gave none.
     */
    public int imageWidth = -1;
    public int imageHeight = -1;
    public String imageDescription = null;
    public String managingEditor = null;
    public String webmaster = null;
    /**
     * The skip arrays may stay null. writeIntArray and createIntArray carry null across a parcel.
     */
    public int[] skipDayArray = null;
    public int[] skipHourArray = null;
    public int ttl = -1;
    public ArrayList<String> categoryList = new ArrayList<String>();
    
	public String sectionId;

    
    public RssFeedExtended() {
    	//Empty constructor
    }
    
    public String getSkipDayArray(){
    	return RssUtils.getBarredList(skipDayArray);
    }

    public void setSkipDayArray(String strBarredValues){
    	skipDayArray = RssUtils.setBarredIntArray(strBarredValues);
    }

    public String getSkipHourArray(){
    	return RssUtils.getBarredList(skipHourArray);
    }
    
    public void setSkipHourArray(String strBarredValues){
    	skipHourArray = RssUtils.setBarredIntArray(strBarredValues);
    }
    
    public String getCategoryList(){
    	return RssUtils.getBarredList(categoryList);
    }

    public void setCategoryList(String strBarredValues){
    	categoryList = RssUtils.setBarredList(strBarredValues);
    }
    
    /**
     * An override must consume exactly what writeTypedList wrote in writeToParcel, or every later
     * read shifts.
     */
    protected void readRssItemList(Parcel in){
    	in.readTypedList(rssItemList, RssItemExtended.CREATOR);
    }
    
    /**
     * Reads are positional and must follow writeToParcel field for field. Add any new field at the
     * same place in both.
     */
    private RssFeedExtended(Parcel in) {
    	title = in.readString();
    	link = in.readString();
    	description = in.readString();
    	pubDate = in.readLong();
    	lastBuildDate = in.readLong();
    	language = in.readString();
    	copyright = in.readString();
    	generator = in.readString();
    	imageWebsiteLink = in.readString();
    	imageTitle = in.readString();
    	imageUrl = in.readString();
    	imageWidth = in.readInt();
    	imageHeight = in.readInt();
    	imageDescription = in.readString();
    	managingEditor = in.readString();
    	webmaster = in.readString();
    	skipDayArray = in.createIntArray();
    	skipHourArray = in.createIntArray();
    	ttl = in.readInt();
    	in.readStringList(categoryList);
    	readRssItemList(in);
    	// sectionId comes last, after the item list. It selects the deferred-status preferences
    	// file.
    	sectionId = in.readString();
    }
    

    
	@Override
	public int describeContents() {
		// The parcel holds no file descriptors.
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
    	dest.writeString(title);
    	dest.writeString(link);
    	dest.writeString(description);
    	dest.writeLong(pubDate);
    	dest.writeLong(lastBuildDate);
    	dest.writeString(language);
    	dest.writeString(copyright);
    	dest.writeString(generator);
    	dest.writeString(imageWebsiteLink);
    	dest.writeString(imageTitle);
    	dest.writeString(imageUrl);
    	dest.writeInt(imageWidth);
    	dest.writeInt(imageHeight);
    	dest.writeString(imageDescription);
    	dest.writeString(managingEditor);
    	dest.writeString(webmaster);
    	dest.writeIntArray(skipDayArray);
    	dest.writeIntArray(skipHourArray);
    	dest.writeInt(ttl);
    	dest.writeStringList(categoryList);
    	dest.writeTypedList(rssItemList);
    	dest.writeString(sectionId);
    	
    	
    	
	}

	public static final Parcelable.Creator<RssFeedExtended> CREATOR
		= new Parcelable.Creator<RssFeedExtended>() {
			public RssFeedExtended createFromParcel(Parcel in) {
				return new RssFeedExtended(in);
			}

			public RssFeedExtended[] newArray(int size) {
				return new RssFeedExtended[size];
			}
	};
	
	/**
	 *  Does this feed have no content?
	 *  return true if no content (this should only happen straight after setup)
	 */
	public boolean hasNoContent(){
		if (rssItemList==null || rssItemList.size()==0){
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 *  Return the position in list which matches searchId.
	 *  @param searchId
	 *  @return pos, -1 if not found.
	 */
	public int getIdPos(long searchId){
		// Returns -1 when there is no match, including for an empty or null list.
		if (rssItemList==null || rssItemList.size() == 0){
			return -1;
		}
		for (int j = 0; j<rssItemList.size() ; j++){
			if (rssItemList.get(j)._id==searchId){
				return j;
			}
		}
		return -1;				
	}

	
	/**
	 *  Returns the number of unread items in the rssFeed
	 *  @return count of those flagged unread
	 */
	public int unread(){
		if (hasNoContent()){
			return 0;
		}
		int unread = 0;
		for (int i = 0; i < rssItemList.size(); i++){
			// Counts in-memory flags, so it includes deferred changes not yet written to the
			// database.
			if (rssItemList.get(i).unread == true){
				unread++;
			}
		}
		return unread;
	}


	// for any of the deferred values, the general idea is that we write the intended values to 
	// preferences (and to the screen) but not to the database.  
	// We then apply the new values to the database later.
	// The preference names are defined by "type_id", where type is U (unread) K (keep).
	public void setUnreadDeferred(Context ctx, int position, boolean unreadStatus){
		// Positions at or past the end of the list are ignored.
		if (rssItemList != null && rssItemList.size() > position){
			rssItemList.get(position).unread = unreadStatus;
			// The key uses the item _id, not its position, e.g. "U_57", so stored flags still
			// match after the list is reloaded or reordered.
			recordUpdate(ctx, position, "U", unreadStatus);
		}
	}

	public void setKeepDeferred(Context ctx, int position, boolean keepStatus){
		if (rssItemList != null && rssItemList.size() > position){
			rssItemList.get(position).keepThis = keepStatus;
			recordUpdate(ctx, position, "K", keepStatus);
		}
	}
	
	// repopulate the values from the preferences store
	public void importDeferredStatus(Context ctx){
		if (rssItemList != null){
			SharedPreferences preferences = getDeferredStatusPreferences(ctx);
			int max = rssItemList.size();
			for (int i = 0 ; i < max ; i++ ){
				String before = (rssItemList.get(i).unread?"U":"-")+(rssItemList.get(i).keepThis?"L":"-");
				Long id = rssItemList.get(i)._id;
				// A stored flag wins. With no key, the item keeps its current value.
				rssItemList.get(i).unread = preferences.getBoolean("U_" + id, rssItemList.get(i).unread);
				rssItemList.get(i).keepThis = preferences.getBoolean("K_" + id, rssItemList.get(i).keepThis);
				String after = (rssItemList.get(i).unread?"U":"-")+(rssItemList.get(i).keepThis?"L":"-");
			}
		}
	}
	
	// apply the stored values, write the changed ones to the database and clear the store
	public void applyDeferredStatus(Context ctx, SQLiteDatabase db){
		if (rssItemList != null){
			SharedPreferences preferences = getDeferredStatusPreferences(ctx);
			int max = rssItemList.size();
			for (int i = 0 ; i < max ; i++ ){
				String before = (rssItemList.get(i).unread?"U":"-")+(rssItemList.get(i).keepThis?"L":"-");
				Long id = rssItemList.get(i)._id;
				rssItemList.get(i).unread = preferences.getBoolean("U_" + id, rssItemList.get(i).unread);
				rssItemList.get(i).keepThis = preferences.getBoolean("K_" + id, rssItemList.get(i).keepThis);
				String after = (rssItemList.get(i).unread?"U":"-")+(rssItemList.get(i).keepThis?"L":"-");
				// Only items whose unread or keep flag actually changed get a database write.
				if (!after.equals(before)){
					DatabaseHandler.updateRSSIndicators(db, id,
							rssItemList.get(i).unread, rssItemList.get(i).keepThis);
				}
			}
			// Cleared after the loop, so the same flags are not applied twice. The store is
			// emptied even when nothing changed.
			clearDeferredStatus(ctx);
		}
	}

	// write the values to the preferences store.  Do not go to the database.
	public void recordUpdate(Context ctx, int position, String what, boolean status){
		Long id = rssItemList.get(position)._id;
		SharedPreferences preferences = getDeferredStatusPreferences(ctx);
		// commit writes synchronously, so the flag is on disk before this returns.
		preferences.edit().putBoolean(what +"_"+ id, status).commit();
	}
	/* clear the stored deferral updates */
	public void clearDeferredStatus(Context ctx){
		SharedPreferences preferences = getDeferredStatusPreferences(ctx);
		// This empties the whole file, which holds only this section's deferred flags.
		preferences.edit().clear().commit();
	}
	
	private SharedPreferences getDeferredStatusPreferences(Context ctx){
		// One file per section, e.g. section "news" uses "news_keep". sectionId must be set before
		// any deferred call.
		return ctx.getSharedPreferences(sectionId+"_keep", Context.MODE_PRIVATE);
	}
	


    
    

}// End of class
