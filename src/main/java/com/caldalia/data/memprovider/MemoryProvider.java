/*
 * Keeps a process-wide in-memory cache of section content in four maps keyed by section ID: web
 * pages, RSS feeds, Twitter feeds and comment feeds. Every static accessor goes through
 * getInstance(), which creates the singleton lazily, so callers never hold the instance
 * themselves. resetInstance() drops it, and the next access starts again with four empty maps.
 * Storing an RSS feed also writes its unread count through RssUtils. getData and hasData pick the
 * map from an EncappItem's type, and getCacheStatus renders a one-line text summary of everything
 * held.
 */
package com.caldalia.data.memprovider;

import android.content.Context;

import com.caldalia.encappsulate.EncappItem;
import com.caldalia.encappsulate.EncappItemRSSSummary;
import com.caldalia.model.CommentFeed;
import com.caldalia.model.WebContent;
import com.caldalia.rss.RssFeedExtended;
import com.caldalia.rss.RssUtils;
import com.caldalia.twitter.TwitterFeed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MemoryProvider {
    // pointer to singleton
    private static MemoryProvider instance = null;

    // singleton
    private MemoryProvider() {
        // All four maps start empty, and these fields are assigned only here.
        web = new HashMap<String,WebContent>();
        rssFeeds = new HashMap<String,RssFeedExtended>();
        twitterFeeds = new HashMap<String,TwitterFeed>();
        comments = new HashMap<String,CommentFeed>();
    }

    // get the singleton
    public static MemoryProvider getInstance() {
        // Created on first use; cached data then lives until resetInstance is called.
        if (instance == null) {
            instance = new MemoryProvider();
        }
        return instance;
    }

    // discard the singleton and all of its data
    public static void resetInstance(){
        // Only the static reference is cleared; the next getInstance() builds a new instance with
        // empty maps.
        instance = null;
    }

    //Web
    private HashMap<String,WebContent> web;
    
    // get a web cache from memory
    public static WebContent getWeb(final String sectionId) {
        // Returns null both for an unknown ID and for an ID stored with a null value, because
        // HashMap allows null values.
        return getInstance().web.containsKey(sectionId)?getInstance().web.get(sectionId):null;
    }
    public static void storeWeb(final String sectionId,final WebContent webContent) {
        // put replaces any existing entry, so afterwards the map holds exactly webContent for
        // sectionId, even when webContent is null.
        if (getInstance().web.containsKey(sectionId)) getInstance().web.remove(sectionId);
        getInstance().web.put(sectionId,webContent);
    }
    public static void clearWeb(final String sectionId) {
        if (getInstance().web.containsKey(sectionId)) getInstance().web.remove(sectionId);
    }
    public static void clearWeb() {
        // Empties only the web map; the other three caches are untouched.
        getInstance().web.clear();
    }

    //Comment Feeds
    private HashMap<String, CommentFeed> comments;
    public static CommentFeed getCommentFeed(final String sectionId) {
        return getInstance().comments.containsKey(sectionId)?getInstance().comments.get(sectionId):null;
    }
    /**
     * Same replace rule as storeWeb, applied to the comments map.
     */
    public static void storeCommentFeed(final String sectionId,final CommentFeed comments) {
        if (getInstance().comments.containsKey(sectionId)) getInstance().comments.remove(sectionId);
        getInstance().comments.put(sectionId,comments);
    }
    public static void clearComments(final String sectionId) {
        if (getInstance().comments.containsKey(sectionId)) getInstance().comments.remove(sectionId);
    }
    public static void clearComments() {
        getInstance().comments.clear();
    }

    //Twitter feeds
    private HashMap<String, TwitterFeed> twitterFeeds;

    public static TwitterFeed getTwitterFeed(final String sectionId) {
        return getInstance().twitterFeeds.containsKey(sectionId) ? getInstance().twitterFeeds.get(sectionId) : null;
    }

    /**
     * Same replace rule as storeWeb, applied to the Twitter map.
     */
    public static void storeTwitterFeed(final String sectionId, final TwitterFeed twitterFeed) {
        if (getInstance().twitterFeeds.containsKey(sectionId)) getInstance().twitterFeeds.remove(sectionId);

        getInstance().twitterFeeds.put(sectionId, twitterFeed);
    }

    public static void clearTwitterFeed(final String sectionId) {
        if (getInstance().twitterFeeds.containsKey(sectionId)) getInstance().twitterFeeds.remove(sectionId);
    }

    public static void clearTwitterFeeds() {
        getInstance().twitterFeeds.clear();
    }

    // Rss feeds
    private HashMap<String, RssFeedExtended> rssFeeds;

    public static RssFeedExtended getRssFeed(final String sectionId) {
        return getInstance().rssFeeds.containsKey(sectionId) ? getInstance().rssFeeds.get(sectionId) : null;
    }

    /**
     * Returns the value for whichever key the key set's iterator yields first. HashMap has no
     * defined order, so with feeds under "a" and "b" either one may come back. Returns null when
     * the map is empty or when that first key holds null.
     */
    public static RssFeedExtended getAnyRssFeed() {
        return getInstance().rssFeeds.size()>0 ? getInstance().rssFeeds.get(getInstance().rssFeeds.keySet().iterator().next()) : null;
    }

    /**
     * ctx is used only for the unread count update below.
     */
    public static void storeRssFeed(Context ctx,final String sectionId, final RssFeedExtended rssFeed) {
        if (getInstance().rssFeeds.containsKey(sectionId)) getInstance().rssFeeds.remove(sectionId);

        getInstance().rssFeeds.put(sectionId, rssFeed);

        // A null feed is still cached under its key, so getRssFeedExists reports true for it, but
        // no unread count is written.
        if (rssFeed!=null)
        RssUtils.setUnreadCount(ctx, sectionId, rssFeed.unread());
    }

    public static void clearRssFeed(final String sectionId) {
        if (getInstance().rssFeeds.containsKey(sectionId)) getInstance().rssFeeds.remove(sectionId);
    }

    public static void clearRssFeeds() {
        getInstance().rssFeeds.clear();
    }

    // returns the cached data for the item's section type, or null
    public static Object getData(final EncappItem item) {
        Object data=null;
        // Only feed and Twitter items return data; a summary item, a comment item or any other
        // type returns null.
        switch(item.getType()){
            case EncappItem.ITEM_TYPE_FEED:
                data = getRssFeed(item.getSectionId());
                break;
            case EncappItem.ITEM_TYPE_FEED_SUMMARY:
                break;
            case EncappItem.ITEM_TYPE_TWITTER:
                data = getTwitterFeed(item.getSectionId());
                break;
        }
        return data;
    }

    public static boolean hasData(final EncappItem item) {
        boolean has=false;
        switch(item.getType()) {
            case EncappItem.ITEM_TYPE_FEED:
                // Key presence is checked, not the value, so a section stored with a null feed
                // still counts as having data.
                has = getInstance().rssFeeds.containsKey(item.getSectionId());
                break;
            case EncappItem.ITEM_TYPE_FEED_SUMMARY:
                // A summary item needs two RSS sections and counts as cached only when both keys
                // are present; with section 1 cached and section 2 missing, this is false. A
                // summary-typed item must be an EncappItemRSSSummary, or the cast throws
                // ClassCastException.
                has = ( getInstance().rssFeeds.containsKey(((EncappItemRSSSummary)item).getSummarySection1() ) &&
                        getInstance().rssFeeds.containsKey(((EncappItemRSSSummary)item).getSummarySection2() ) );
                break;
            case EncappItem.ITEM_TYPE_TWITTER:
                has = getInstance().twitterFeeds.containsKey(item.getSectionId());
                break;
            case EncappItem.ITEM_TYPE_COMMENT:
                has = getInstance().comments.containsKey(item.getSectionId());
                break;
        }
        return has;
    }

    public static boolean getRssFeedExists(String sectionId) {
        // Tests only for the key, so an entry stored as null still gives true.
        return getInstance().rssFeeds==null?false:getInstance().rssFeeds.containsKey(sectionId);
    }

    public static boolean getTwitterFeedExists(String sectionId) {
        return getInstance().twitterFeeds==null?false:getInstance().twitterFeeds.containsKey(sectionId);
    }

    public static boolean getCommentFeedExists(String sectionId) {
        return getInstance().comments==null?false:getInstance().comments.containsKey(sectionId);
    }

    /**
     * Builds a diagnostic string with one sentence per map, in the order RSS, Twitter, web,
     * comments. For example, one RSS feed whose sectionId is "news" with 3 items, and nothing
     * else, gives "has rssFeeds news(3).has twitterFeeds .has web .has comments .".
     */
    public static String getCacheStatus() {
        String result = "";
        // Reads the static field directly rather than calling getInstance(), so asking for the
        // status never creates the singleton.
        if (instance == null) {
            result = "uninstantiated";
        } else {
            if (getInstance().rssFeeds==null) {
                result += "has no rssFeed.";
            } else {
                result += "has rssFeeds ";
                // firstTime keeps the ", " separator off the first entry.
                boolean firstTime = true;
                Iterator it = getInstance().rssFeeds.entrySet().iterator();
                while (it.hasNext() ) {
                    Map.Entry pairs = (Map.Entry)it.next();
                    RssFeedExtended feed = (RssFeedExtended)pairs.getValue();
                    if (feed==null) {
                        result += "null feed";
                    } else {
                        // Prints the feed's own sectionId field rather than the map key, followed
                        // by its item count in parentheses, or "null" when the item list is unset.
                        result += (firstTime?"":", ")+feed.sectionId+"("+(feed.rssItemList==null?"null":feed.rssItemList.size())+")";
                    }
                    firstTime = false;
                }
                result +=".";
            }
            if (getInstance().twitterFeeds==null) {
                result += "has no twitterFeed.";
            } else {
                result += "has twitterFeeds ";
                Boolean firstTime = true;
                Iterator it = getInstance().twitterFeeds.entrySet().iterator();
                while (it.hasNext() ) {
                    Map.Entry pairs = (Map.Entry)it.next();
                    TwitterFeed feed = (TwitterFeed)pairs.getValue();
                    if (feed==null) {
                        result += "null feed";
                    } else {
                        // Same format as the RSS entries, counting tweets in twitterList.
                        result += (firstTime?"":", ")+feed.sectionId+"("+(feed.twitterList==null?"null":feed.twitterList.size())+")";
                    }
                    firstTime = false;
                }
                result +=".";
            }
            if (getInstance().web==null) {
                result += "has no web.";
            } else {
                result += "has web ";
                Boolean firstTime = true;
                Iterator it = getInstance().web.entrySet().iterator();
                while (it.hasNext() ) {
                    Map.Entry pairs = (Map.Entry)it.next();
                    WebContent webContent = (WebContent)pairs.getValue();
                    if (webContent==null) {
                        result += "null web";
                    } else {
                        // Web entries show only the section ID, with no size.
                        result += (firstTime?"":", ")+webContent.sectionId;
                    }
                    firstTime = false;
                }
                result +=".";
            }
            if (getInstance().comments==null) {
                result += "has no comments.";
            } else {
                result += "has comments ";
                Boolean firstTime = true;
                Iterator it = getInstance().comments.entrySet().iterator();
                while (it.hasNext() ) {
                    Map.Entry pairs = (Map.Entry)it.next();
                    CommentFeed commentContent = (CommentFeed)pairs.getValue();
                    if (commentContent==null) {
                        result += "null web";
                    } else {
                        // Comment entries also show only the section ID.
                        result += (firstTime?"":", ")+commentContent.sectionId;
                    }
                    firstTime = false;
                }
                result +=".";
            }

        }
        // Returns "uninstantiated" when no instance exists yet.
        return result;
    }


}
