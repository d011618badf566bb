/*
 * Holds one section's tweets together with the profile details of the account the feed belongs to,
 * and passes them between Android components as a Parcelable. The Parcel constructor reads the
 * fields in exactly the order writeToParcel writes them: three strings, two ints, then the typed
 * list. Changing one side therefore means changing the other. The single-argument constructor
 * gives an empty, writable list so a parser can add items one at a time.
 */
package com.caldalia.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TwitterFeed implements Parcelable
  {
  public String sectionId;
  public ArrayList<TwitterItem> twitterList;
  public String author;
  public String authorDesc;
  /**
   * Parcelled as an int, 1 for true and 0 for false.
   */
  public boolean actioned;
  public int followers;
  
  
  public TwitterFeed (String sectionId, ArrayList<TwitterItem> twitterList, 
              String author, String authorDesc, int followers, boolean actioned)
    {
    this.sectionId = sectionId;
    this.twitterList = twitterList;
    this.author = author;
    this.authorDesc = authorDesc;
    this.actioned = actioned;
    this.followers = followers;
    }
  
  /**
   * Starts with an empty list, no author and zero followers; the author fields stay null until a
   * parser fills them.
   */
  public TwitterFeed (String sectionId)
    {
    this.sectionId = sectionId;
    this.twitterList = new ArrayList<TwitterItem>();
    this.author = null;
    this.authorDesc = null;
    this.actioned = false;
    this.followers = 0;
    }
  
  private TwitterFeed(Parcel in) 
    {
    sectionId = in.readString();
    author = in.readString();
    authorDesc = in.readString();

    followers = in.readInt();
    actioned = in.readInt() == 1;
    readTwitterList(in);
    }

  /**
   * Rebuilds the list with TwitterItem.CREATOR to match writeTypedList in writeToParcel; a
   * subclass can override this to read the list differently.
   */
  protected void readTwitterList(Parcel in) 
    {
    twitterList = new ArrayList<TwitterItem>();
    in.readTypedList(twitterList, TwitterItem.CREATOR);
    }
  
  public int describeContents() 
    {
    return 0;
    }

  public void writeToParcel(Parcel dest, int flags) 
    {
    dest.writeString(sectionId);
    dest.writeString(author);
    dest.writeString(authorDesc);
    dest.writeInt(followers);
    dest.writeInt(actioned?1:0);
    dest.writeTypedList(twitterList);
    }

  public static final Parcelable.Creator<TwitterFeed> CREATOR
          = new Parcelable.Creator<TwitterFeed>() 
    {
    public TwitterFeed createFromParcel(Parcel in) 
      {
      return new TwitterFeed(in);
      }

    public TwitterFeed[] newArray(int size) 
      {
      return new TwitterFeed[size];
      }
    };
  
  //--- Convenience Methods
  public TwitterItem get(int position)
    {
    // Throws IndexOutOfBoundsException when position is outside 0 to size() - 1.
    return twitterList.get(position);
    }
  
  public int size()
    {
    return twitterList.size();
    }
  
  public void add (TwitterItem item)
    {
    twitterList.add(item);
    }
  }
