/*
 * Turns a JSON array of tweets from a Twitter web service into a TwitterFeed. Each array element
 * becomes one TwitterItem; when an element carries a retweet, the embedded original tweet is read
 * instead. The feed's author, description and follower count are copied from the user object of
 * any tweet whose screen name equals the given userId, so a later matching tweet overwrites an
 * earlier one. A missing tag or an unparseable date aborts the whole parse with JSONException.
 */
package com.caldalia.twitter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory to create a list of TwitterItem objects from a JSON twitter
 * web service response. Only some of the tags in the response are read.
 */
public class TwitterListFactory
  {
  private static final String DATE_FORMAT = "EEE MMM dd HH:mm:ss Z yyyy";
  private static final String JSON_FOLLOWERS_TAG = "followers_count";
  private static final String JSON_TEXT_TAG = "text";
  private static final String JSON_ID_TAG = "id";
  private static final String JSON_PUB_DATE_TAG = "created_at";
  private static final String JSON_USER_TAG = "user";
  private static final String JSON_AUTHOR_TAG = "screen_name";
  private static final String JSON_DESCRIPTION_TAG = "description";
  private static final String JSON_AVATAR_TAG = "profile_image_url";
  private static final String JSON_RETWEET_TAG = "retweeted_status";
  
  /**
   * Shared by every call; the UK locale lets English day and month names parse whatever the device
   * locale is.
   */
  private static final SimpleDateFormat mSdf = new SimpleDateFormat(DATE_FORMAT, Locale.UK);
  
  
  public static TwitterFeed parseResult (String sectionId, String userId, String wsResponse)
      throws JSONException
    {
    TwitterItem item;
    TwitterFeed twitterItemList = new TwitterFeed (sectionId);
    JSONArray jsonTwitterItemArray = new JSONArray (wsResponse);
    int arraySize = jsonTwitterItemArray.length();
    for (int i = 0; i < arraySize; i++)
      {
      JSONObject jsonTwitterItem = jsonTwitterItemArray.getJSONObject (i);
      
      // Sometimes the item isn't the tweet, it's the retweet
      if (jsonTwitterItem.has (JSON_RETWEET_TAG))
        {
        // From here on, the id, author, text, avatar and date all come from the original tweet,
        // not from the retweeting post.
        jsonTwitterItem = jsonTwitterItem.getJSONObject (JSON_RETWEET_TAG);
        }

      item = new TwitterItem();
      item.id = jsonTwitterItem.getLong (JSON_ID_TAG);
      JSONObject user = jsonTwitterItem.getJSONObject (JSON_USER_TAG);
      item.author = user.getString(JSON_AUTHOR_TAG);
      item.tweet = jsonTwitterItem.getString (JSON_TEXT_TAG);
      item.imageList = new ArrayList<String>();
      // The author's avatar URL becomes the item's only image.
      item.imageList.add (user.getString(JSON_AVATAR_TAG));
      item.pubDate = getMillisFromDate (jsonTwitterItem.getString (JSON_PUB_DATE_TAG));
      
      // Take the descriptive user information from items written by userId.
      if (item.author.equals(userId))
        {
        twitterItemList.author = user.getString(JSON_AUTHOR_TAG);
        twitterItemList.authorDesc = user.getString(JSON_DESCRIPTION_TAG);
        twitterItemList.followers = user.getInt (JSON_FOLLOWERS_TAG);
        twitterItemList.author = user.getString(JSON_AUTHOR_TAG);
        }

      twitterItemList.add(item);
      }
    return twitterItemList;
    }

  
  private static long getMillisFromDate (String dateStr)
    throws JSONException 
    {
    try
      {
      return mSdf.parse(dateStr).getTime();
      } 
    catch (ParseException e)
      {
      // Wraps the parse failure so callers handle only one exception type.
      throw new JSONException (e.toString());
      }
    }
  
  }
