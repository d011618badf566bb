/*
 * Turns a JSON web-service reply into a CommentFeed: the comments array under the post object is
 * walked in order, and each entry becomes a Comment whose date text is converted to epoch
 * milliseconds. Any missing key or malformed date raises JSONException and aborts the whole parse,
 * so no partial feed is returned.
 */
package com.caldalia.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentFeedFactory {
	
	private static final String JSON_POST_TAG = "post";
	private static final String JSON_COMMENTS = "comments";
	private static final String JSON_ID_TAG = "id";


	private static final String JSON_PARENT_ID_TAG = "parent";
    private static final String JSON_NAME_TAG = "name";
    private static final String JSON_URL_TAG = "url";

    private static final String JSON_DATE_TAG = "date";
    private static final String JSON_CONTENT_TAG = "content";

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Built without an explicit time zone or locale, so date strings are interpreted in the
     * device's default zone.
     */
    private static final SimpleDateFormat mSdf = new SimpleDateFormat(DATE_FORMAT);

	
	public static CommentFeed parseResult(String section, String wsResponse) 
			throws JSONException {
		
		CommentFeed commentItemList = new CommentFeed(section);
		JSONObject mainObj = new JSONObject(wsResponse);

        JSONObject post = mainObj.getJSONObject(JSON_POST_TAG);
        JSONArray commentArray = post.getJSONArray(JSON_COMMENTS);
        int count = commentArray.length();
		
		Comment commentItem;
		JSONObject jsonCommentItem;
		for(int i = 0; i < count; i++){
			jsonCommentItem = commentArray.getJSONObject(i);
			commentItem = new Comment();
			commentItem._id = jsonCommentItem.getInt(JSON_ID_TAG);
            commentItem.parentId = jsonCommentItem.getInt(JSON_PARENT_ID_TAG);
            commentItem.name = jsonCommentItem.getString(JSON_NAME_TAG);
            commentItem.url = jsonCommentItem.getString(JSON_URL_TAG);
            commentItem.content = jsonCommentItem.getString(JSON_CONTENT_TAG);
			// The reply carries no images, so an empty list is set and getImageList has a list to
			// flatten when the comment is parcelled.
			commentItem.imageList = new ArrayList<String>();
            commentItem.pubDate = getMillisFromDate(jsonCommentItem.getString(JSON_DATE_TAG));

            commentItemList.add(commentItem);
		}
		
		return commentItemList;
	}
	
	/**
	 * Wraps ParseException in JSONException so callers of parseResult handle a single checked
	 * exception type.
	 */
	private static long getMillisFromDate(String apiDate) 
			throws JSONException { 
		Date dateTime;
		try {
			dateTime = mSdf.parse(apiDate);
		} catch (ParseException e) {
			throw new JSONException(e.toString());
		}
		return dateTime.getTime();
	}

}
