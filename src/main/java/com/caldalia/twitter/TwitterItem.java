/*
 * Holds one tweet and passes it through Parcels: its id, text, author, publish time in
 * milliseconds, image URLs and two read-state flags. writeToParcel and the Parcel constructor must
 * list the fields in the same order: long, string, long, string, string list, then two ints. The
 * image URLs can also be exchanged as one barred string through RssUtils.
 */
package com.caldalia.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import com.caldalia.rss.RssUtils;

import java.util.ArrayList;

public class TwitterItem implements Parcelable
  {
  public long id;
  /** List of images in the post. */
  public ArrayList<String> imageList = new ArrayList<String>();
  public String tweet;
  public String author;
  public boolean unread;
  public boolean keepThis;
  /**
   * -1 means no publish time has been set.
   */
  public long pubDate  = -1;

  
  public TwitterItem()
    {
    super();
    unread = true;
    keepThis = false;
    // A new item has no image list; getImage checks for null, so callers get null rather than an
    // exception.
    imageList = null;
    tweet = "";
    author = "";
    id = -1;
    }
  
  private TwitterItem(Parcel in) 
    {        
    id = in.readLong();
    tweet = in.readString();
    pubDate = in.readLong();
    author = in.readString();
    imageList = new ArrayList<String>();
    in.readStringList(imageList);
    unread = in.readInt() == 1;
    keepThis = in.readInt() == 1;
    }
  
  
  /**
   * Convenience function; get the first image associated with this item.
   * @return The URL of the first image, otherwise null.
   */
  public String getPrimaryImage()
    {
    return getImage (0);
    }
  
  public String getImage (int index)
    {
    // A null or empty list returns null for index 0, as it does for any index past the end; a
    // negative index passes the check and reaches ArrayList.get, which throws.
    if (imageList != null && imageList.size() > index)
      {
      return imageList.get(index);
      }
    return null;
    }
  
  public String getImageList()
    {
    // Converts the list to one string through RssUtils; setImageList does the reverse, and the
    // format is defined there.
    return RssUtils.getBarredList(imageList);
    }
  
  public void setImageList (String list)
  {
  imageList = RssUtils.setBarredList(list);
  }
  
  public int describeContents() 
    {
    return 0;
    }

  public void writeToParcel(Parcel dest, int flags) 
    {
    dest.writeLong(id);
    dest.writeString(tweet);
    dest.writeLong(pubDate);
    dest.writeString(author);
    dest.writeStringList(imageList);
    dest.writeInt(unread?1:0);
    dest.writeInt(keepThis?1:0);
    }

  public static final Parcelable.Creator<TwitterItem> CREATOR
          = new Parcelable.Creator<TwitterItem>() 
    {
    public TwitterItem createFromParcel(Parcel in) 
      {
      return new TwitterItem(in);
      }

    public TwitterItem[] newArray(int size) 
      {
      return new TwitterItem[size];
      }
    };
  
  }
