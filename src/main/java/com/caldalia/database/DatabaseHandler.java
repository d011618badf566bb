/*
 * Caches one section's content in its own SQLite file: a single web page row, a single RSS feed
 * row with its items, a single Twitter author row with its tweets, and a set of comments. The
 * feed, tweet and comment tables share one pattern: a getContentValues overload maps a model
 * object to columns, a cursorTo method maps a row back by fixed column indexes, and an
 * update-or-insert method syncs a freshly fetched feed against what is stored. Each sync loads the
 * stored keys into a HashMap, then updates or inserts each incoming item and removes its key from
 * the map. It then deletes whatever keys remain unless they are flagged to keep. Methods that take
 * a SQLiteDatabase leave opening, closing and transactions to the caller; the rest open their own
 * connection with getReadableDatabase or getWritableDatabase and close it themselves.
 */
package com.caldalia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.caldalia.logging.LogIt;
import com.caldalia.model.Comment;
import com.caldalia.model.CommentFeed;
import com.caldalia.model.WebContent;
import com.caldalia.rss.RssFeedExtended;
import com.caldalia.rss.RssItemExtended;
import com.caldalia.twitter.TwitterFeed;
import com.caldalia.twitter.TwitterItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Interface with the database which stores the tables:
 * - WebContent: general html component of the screen (HTML)
 * - RSSFeed and RSSItems: the RSS feed and all its items
 * - Twitter and Twitter Author: a list of tweets for an author
 * - Comments: a list of comments
 *
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	/**
	 * Schema version passed to SQLiteOpenHelper. When an existing file holds a lower version, the
	 * helper calls onUpgrade, which drops and recreates every table unless the stored version
	 * equals DB_ADD_TWITTER_AUTHOR_VERSION.
	 */
	private static final int DATABASE_VERSION = 13;
	/**
	 * Stored version whose schema lacks only the twitterauthor table; onUpgrade from exactly this
	 * version adds that table and keeps all other data.
	 */
	private static final int DB_ADD_TWITTER_AUTHOR_VERSION = 12;

	private static final String DB_EXTENSION = ".db";
	/**
	 * Name of the open file, kept only so onUpgrade can log which section's file it is upgrading.
	 */
	private String DATABASE_NAME;

	/**
	 * Fixed primary key of the lone feed row. Every feed read and write targets this id, and an
	 * insert happens only when an update of this id matched nothing, so the table holds at most
	 * one feed.
	 */
	private static final int FEED_INDEX = 0;

    // Store section ID
    private String sectionId;

	// Table names
	private static final String TABLE_WEB = "web";
	/**
	 * Changing a table name here does not rename the table in files that already exist. onCreate
	 * runs only for a new file, and onUpgrade only when the version rises.
	 */
	private static final String TABLE_RSSITEMS = "rss_items";
	private static final String TABLE_FEED = "feed";
	private static final String TABLE_TWITTER = "twitter";
	private static final String TABLE_TWITTER_AUTHOR = "twitterauthor";
	private static final String TABLE_COMMENTS = "comment";
	
	// SELECT query on all image lists
	public static final String SELECT_ALL_IMAGES = 
			"SELECT " + DatabaseHandler.COLUMN_COMMENTS_IMAGE_LIST + " FROM " + DatabaseHandler.TABLE_COMMENTS + " UNION " +
		    "SELECT " + DatabaseHandler.COLUMN_RSSITEMS_IMAGE_LIST + " FROM " + DatabaseHandler.TABLE_RSSITEMS + " UNION " +
			"SELECT " + DatabaseHandler.COLUMN_TWITTER_IMAGE_LIST + " FROM " + DatabaseHandler.TABLE_TWITTER + " UNION " +
		    "SELECT " + DatabaseHandler.COLUMN_WEB_IMAGE_LIST + " FROM " + DatabaseHandler.TABLE_WEB;
	
	// Global Columns for table Comments
	public static final String COLUMN_COMMENTS_ID = "_id";
	/**
	 * Unlike rss_items, the comments _id is the comment's own id, taken from the model and written
	 * explicitly on insert rather than left to SQLite to assign.
	 */
	public static final String COLUMN_COMMENTS_NAME = "name";
	public static final String COLUMN_COMMENTS_EMAIL = "email";
	public static final String COLUMN_COMMENTS_URL = "url";
	public static final String COLUMN_COMMENTS_CODE = "code";
	public static final String COLUMN_COMMENTS_PUB_DATE = "pub_date";
	public static final String COLUMN_COMMENTS_CONTENT = "content";

	// Extended Columns for table Comments
	public static final String COLUMN_COMMENTS_PARENT_ID = "parent_id";
	/**
	 * Read by getReferencedImageList as a '|'-separated list of image names, like the same-named
	 * column in the rss_items, twitter and web tables that SELECT_ALL_IMAGES also unions.
	 */
	public static final String COLUMN_COMMENTS_IMAGE_LIST = "image_list";

	// For the HashMap to detect/update comments
	public static final int COLUMN_COMMENTS_ID_HASHMAP_COLNO = 0;

	// Column number for global columns for Comments table
	private static final int COLUMN_COMMENTS_ID_COLNO = 0;
	/**
	 * Indexes into a cursor whose projection is COLUMNS_COMMENTS_ALL. They follow that array's
	 * order, not the table's, so the array and these numbers must change together.
	 */
	private static final int COLUMN_COMMENTS_NAME_COLNO = 1;
	private static final int COLUMN_COMMENTS_EMAIL_COLNO = 2;
	private static final int COLUMN_COMMENTS_URL_COLNO = 3;
	private static final int COLUMN_COMMENTS_CODE_COLNO = 4;
	private static final int COLUMN_COMMENTS_PUB_DATE_COLNO = 5;
	private static final int COLUMN_COMMENTS_CONTENT_COLNO = 6;

	// Column number for extended columns for Comments table
	private static final int COLUMN_COMMENTS_PARENT_ID_COLNO = 7;
	private static final int COLUMN_COMMENTS_IMAGE_LIST_COLNO = 8;

	// Global Columns for table Web
	public static final String COLUMN_WEB_ID = "_id";

	// Extended Columns for table Web
	public static final String COLUMN_WEB_HTML = "html";
	/**
	 * The web table keeps both image and non-image lists; only image_list takes part in
	 * SELECT_ALL_IMAGES.
	 */
	public static final String COLUMN_WEB_IMAGE_LIST = "image_list";
	public static final String COLUMN_WEB_NON_IMAGE_LIST = "non_image_list";

	// Column number for global columns for Web table
	public static final int COLUMN_WEB_ID_COLNO = 0;

	// Column number for extended columns for Web table
	public static final int COLUMN_WEB_HTML_COLNO = 1;
	/**
	 * Web indexes match the positions in COLUMNS_WEB_ALL, the projection getWeb passes to query.
	 */
	public static final int COLUMN_WEB_IMAGE_LIST_COLNO = 2;
	public static final int COLUMN_WEB_NON_IMAGE_LIST_COLNO = 3;

	// Global Columns for table Feeds
	public static final String COLUMN_FEED_ID = "_id";
	public static final String COLUMN_FEED_TITLE = "title";
	public static final String COLUMN_FEED_LINK = "link";
	public static final String COLUMN_FEED_DESCRIPTION = "description";
	public static final String COLUMN_FEED_PUB_DATE = "pub_date";
	public static final String COLUMN_FEED_LAST_BUILD_DATE = "last_build_date";
	public static final String COLUMN_FEED_LANGUAGE = "language";
	public static final String COLUMN_FEED_COPYRIGHT = "copyright";
	public static final String COLUMN_FEED_GENERATOR = "generator";
	public static final String COLUMN_FEED_IMAGE_WEBSITE_LINK = "image_website_link";
	public static final String COLUMN_FEED_IMAGE_TITLE = "image_title";
	public static final String COLUMN_FEED_IMAGE_URL = "image_url";
	public static final String COLUMN_FEED_IMAGE_WIDTH = "image_width";
	public static final String COLUMN_FEED_IMAGE_HEIGHT = "image_height";
	public static final String COLUMN_FEED_IMAGE_DESCRIPTION = "image_description";
	public static final String COLUMN_FEED_MANAGING_EDITOR = "managing_editor";
	public static final String COLUMN_FEED_WEBMASTER = "webmaster";
	public static final String COLUMN_FEED_SKIP_DAY_ARRAY = "skip_day_array";
	public static final String COLUMN_FEED_SKIP_HOUR_ARRAY = "skip_hour_array";
	public static final String COLUMN_FEED_TTL = "ttl";
	public static final String COLUMN_FEED_CATEGORY_LIST = "category_list";
	public static final String COLUMN_FEED_FEED_CODE = "feed_code";

	// Column number for global columns for Feeds table
	public static final int COLUMN_FEED_ID_COLNO = 0;
	/**
	 * Indexes match each name's position in COLUMNS_FEED_ALL, the projection getRssFeedExtended
	 * queries with. Adding a column means appending it there and giving it the next number here.
	 */
	public static final int COLUMN_FEED_TITLE_COLNO = 1;
	public static final int COLUMN_FEED_LINK_COLNO = 2;
	public static final int COLUMN_FEED_DESCRIPTION_COLNO = 3;
	public static final int COLUMN_FEED_PUB_DATE_COLNO = 4;
	public static final int COLUMN_FEED_LAST_BUILD_DATE_COLNO = 5;
	public static final int COLUMN_FEED_LANGUAGE_COLNO = 6;
	public static final int COLUMN_FEED_COPYRIGHT_COLNO = 7;
	public static final int COLUMN_FEED_GENERATOR_COLNO = 8;
	public static final int COLUMN_FEED_IMAGE_WEBSITE_LINK_COLNO = 9;
	public static final int COLUMN_FEED_IMAGE_TITLE_COLNO = 10;
	public static final int COLUMN_FEED_IMAGE_URL_COLNO = 11;
	public static final int COLUMN_FEED_IMAGE_WIDTH_COLNO = 12;
	public static final int COLUMN_FEED_IMAGE_HEIGHT_COLNO = 13;
	public static final int COLUMN_FEED_IMAGE_DESCRIPTION_COLNO = 14;
	public static final int COLUMN_FEED_MANAGING_EDITOR_COLNO = 15;
	public static final int COLUMN_FEED_WEBMASTER_COLNO = 16;
	public static final int COLUMN_FEED_SKIP_DAY_ARRAY_COLNO = 17;
	public static final int COLUMN_FEED_SKIP_HOUR_ARRAY_COLNO = 18;
	public static final int COLUMN_FEED_TTL_COLNO = 19;
	public static final int COLUMN_FEED_CATEGORY_LIST_COLNO = 20;
	public static final int COLUMN_FEED_FEED_CODE_COLNO = 21;

	// Global Columns for table RSSItems
	public static final String COLUMN_RSSITEMS_ID = "_id";
	/**
	 * pub_date in rss_items is declared NUMBER, so stored longs compare numerically;
	 * getRssFeedExtended relies on this when it orders items by pub_date DESC.
	 */
	public static final String COLUMN_RSSITEMS_TITLE = "title";
	public static final String COLUMN_RSSITEMS_LINK = "link";
	public static final String COLUMN_RSSITEMS_DESCRIPTION = "description";
	public static final String COLUMN_RSSITEMS_COMMENTS_LINK = "comments_link";
	public static final String COLUMN_RSSITEMS_PUB_DATE = "pub_date";
	public static final String COLUMN_RSSITEMS_AUTHOR = "author";
	public static final String COLUMN_RSSITEMS_ENCLOSURE_LINK = "enclosure_link";
	public static final String COLUMN_RSSITEMS_ENCLOSURE_SIZE = "enclosure_size";
	public static final String COLUMN_RSSITEMS_ENCLOSURE_MIME_TYPE = "enclosure_mime_type";
	public static final String COLUMN_RSSITEMS_GUID = "guid";
	public static final String COLUMN_RSSITEMS_IS_GUID_PERMALINK = "is_guid_permalink";
	public static final String COLUMN_RSSITEMS_CATEGORY_LIST = "category_list";
	public static final String COLUMN_RSSITEMS_ENCODED_CONTENT = "encoded_content";
	public static final String COLUMN_RSSITEMS_SOURCE_LINK = "source_link";
	public static final String COLUMN_RSSITEMS_SOURCE_TEXT = "source_text";
	public static final String COLUMN_RSSITEMS_IMAGE_LIST = "image_list";
	public static final String COLUMN_RSSITEMS_UNREAD = "unread";
	/**
	 * In the schema unread defaults to 1 and keep_this to 0. Updates that omit these columns leave
	 * the stored flags as they were.
	 */
	public static final String COLUMN_RSSITEMS_KEEP_THIS = "keep_this";

	// For the HasMap to detect/update new rss items
	public static final int COLUMN_RSSITEMS_ID_HASHMAP_COLNO = 0;
	/**
	 * Indexes into a cursor over COLUMNS_RSSITEMS_HASHMAP, used only by getUrlIdHashMap. For
	 * example, index 1 is link because link is second in that array.
	 */
	public static final int COLUMN_RSSITEMS_LINK_HASHMAP_COLNO = 1;
	public static final int COLUMN_RSSITEMS_UNREAD_HASHMAP_COLNO = 2;
	public static final int COLUMN_RSSITEMS_KEEP_THIS_HASHMAP_COLNO = 3;

	// Column number for global columns for RSSItems table
	public static final int COLUMN_RSSITEMS_ID_COLNO = 0;
	public static final int COLUMN_RSSITEMS_TITLE_COLNO = 1;
	public static final int COLUMN_RSSITEMS_LINK_COLNO = 2;
	public static final int COLUMN_RSSITEMS_DESCRIPTION_COLNO = 3;
	public static final int COLUMN_RSSITEMS_COMMENTS_LINK_COLNO = 4;
	public static final int COLUMN_RSSITEMS_PUB_DATE_COLNO = 5;
	public static final int COLUMN_RSSITEMS_AUTHOR_COLNO = 6;
	public static final int COLUMN_RSSITEMS_ENCLOSURE_LINK_COLNO = 7;
	public static final int COLUMN_RSSITEMS_ENCLOSURE_SIZE_COLNO = 8;
	public static final int COLUMN_RSSITEMS_ENCLOSURE_MIME_TYPE_COLNO = 9;
	public static final int COLUMN_RSSITEMS_GUID_COLNO = 10;
	public static final int COLUMN_RSSITEMS_IS_GUID_PERMALINK_COLNO = 11;
	public static final int COLUMN_RSSITEMS_CATEGORY_LIST_COLNO = 12;
	public static final int COLUMN_RSSITEMS_ENCODED_CONTENT_COLNO = 13;
	public static final int COLUMN_RSSITEMS_SOURCE_LINK_COLNO = 14;
	public static final int COLUMN_RSSITEMS_SOURCE_TEXT_COLNO = 15;
	public static final int COLUMN_RSSITEMS_IMAGE_LIST_COLNO = 16;
	public static final int COLUMN_RSSITEMS_UNREAD_COLNO = 17;
	public static final int COLUMN_RSSITEMS_KEEP_THIS_COLNO = 18;

	// Global Columns for Twitter
	public static final String COLUMN_TWITTER_ID = "_id";
	/**
	 * Tweets are keyed by the id they arrive with, which is written on insert and serves as the
	 * HashMap key during sync.
	 */
	public static final String COLUMN_TWITTER_TWEET = "tweet";
	public static final String COLUMN_TWITTER_PUB_DATE = "pub_date";
	public static final String COLUMN_TWITTER_AUTHOR = "author";

	// Extended Columns for Twitter
	public static final String COLUMN_TWITTER_IMAGE_LIST = "image_list";
	public static final String COLUMN_TWITTER_UNREAD = "unread";
	public static final String COLUMN_TWITTER_KEEP_THIS = "keep_this";
	
	// For the HasMap to detect/update new twitter items
	public static final int COLUMN_TWITTER_ID_HASHMAP_COLNO = 0;
	/**
	 * Indexes into a cursor over COLUMNS_TWITTER_HASHMAP: 0 is _id and 1 is keep_this.
	 */
	public static final int COLUMN_TWITTER_KEEP_THIS_HASHMAP_COLNO = 1;

	// Column number for global columns
	public static final int COLUMN_TWITTER_ID_COLNO = 0;
	public static final int COLUMN_TWITTER_TWEET_COLNO = 1;
	public static final int COLUMN_TWITTER_PUB_DATE_COLNO = 2;
	public static final int COLUMN_TWITTER_AUTHOR_COLNO = 3;
	
	// Column number for extended columns
	public static final int COLUMN_TWITTER_IMAGE_LIST_COLNO = 4;
	public static final int COLUMN_TWITTER_UNREAD_COLNO = 5;
	public static final int COLUMN_TWITTER_KEEP_THIS_COLNO = 6;

	// Global Columns for Twitter Author	
	public static final String COLUMN_TWITTER_AUTHOR_ID = "_id";
	/**
	 * The shown writes only ever create one author row, with _id 0.
	 */
	public static final String COLUMN_TWITTER_AUTHOR_AUTHOR = "author";
	public static final String COLUMN_TWITTER_AUTHOR_DESC = "desc";
	public static final String COLUMN_TWITTER_AUTHOR_FOLLOWERS = "followers";
	public static final String COLUMN_TWITTER_AUTHOR_ACTIONED = "actioned";
	
	// Column number for global columns
	public static final int COLUMN_TWITTER_AUTHOR_ID_COLNO = 0;
	public static final int COLUMN_TWITTER_AUTHOR_AUTHOR_COLNO = 1;
	public static final int COLUMN_TWITTER_AUTHOR_DESC_COLNO = 2;
	public static final int COLUMN_TWITTER_AUTHOR_FOLLOWERS_COLNO = 3;
	public static final int COLUMN_TWITTER_AUTHOR_ACTIONED_COLNO = 4;
	
	// Table Web column names
	/** Columns available on all items */
	public static final String[] COLUMNS_WEB_ALL = {
		COLUMN_WEB_ID, COLUMN_WEB_HTML, 
		COLUMN_WEB_IMAGE_LIST, COLUMN_WEB_NON_IMAGE_LIST};

	// Table Comment column names
	/** Columns available on all items */
	public static final String[] COLUMNS_COMMENTS_ALL = {
		COLUMN_COMMENTS_ID, COLUMN_COMMENTS_NAME, 
		COLUMN_COMMENTS_EMAIL, COLUMN_COMMENTS_URL, COLUMN_COMMENTS_CODE, COLUMN_COMMENTS_PUB_DATE, COLUMN_COMMENTS_CONTENT,
		COLUMN_COMMENTS_PARENT_ID, COLUMN_COMMENTS_IMAGE_LIST};

	/** Columns used to get ids (to detect new / removed items) */
	public static final String[] COLUMNS_COMMENTS_HASHMAP = {
		COLUMN_COMMENTS_ID};

	/**
	 * Projection for the feed row; its order defines the COLUMN_FEED_*_COLNO values used by
	 * cursorToRssFeedExtended.
	 */
	public static final String[] COLUMNS_FEED_ALL = {
		COLUMN_FEED_ID, COLUMN_FEED_TITLE, COLUMN_FEED_LINK,
		COLUMN_FEED_DESCRIPTION, COLUMN_FEED_PUB_DATE,
		COLUMN_FEED_LAST_BUILD_DATE, COLUMN_FEED_LANGUAGE,
		COLUMN_FEED_COPYRIGHT, COLUMN_FEED_GENERATOR,
		COLUMN_FEED_IMAGE_WEBSITE_LINK, COLUMN_FEED_IMAGE_TITLE,
		COLUMN_FEED_IMAGE_URL, COLUMN_FEED_IMAGE_WIDTH,
		COLUMN_FEED_IMAGE_HEIGHT, COLUMN_FEED_IMAGE_DESCRIPTION,
		COLUMN_FEED_MANAGING_EDITOR, COLUMN_FEED_WEBMASTER,
		COLUMN_FEED_SKIP_DAY_ARRAY, COLUMN_FEED_SKIP_HOUR_ARRAY,
		COLUMN_FEED_TTL, COLUMN_FEED_CATEGORY_LIST, COLUMN_FEED_FEED_CODE };

	/**
	 * Projection for full item reads; its order defines the COLUMN_RSSITEMS_*_COLNO values, so
	 * reordering it without renumbering those would read the wrong columns.
	 */
	public static final String[] COLUMNS_RSSITEMS_ALL = {
		COLUMN_RSSITEMS_ID, COLUMN_RSSITEMS_TITLE,
		COLUMN_RSSITEMS_LINK, COLUMN_RSSITEMS_DESCRIPTION,
		COLUMN_RSSITEMS_COMMENTS_LINK, COLUMN_RSSITEMS_PUB_DATE,
		COLUMN_RSSITEMS_AUTHOR, COLUMN_RSSITEMS_ENCLOSURE_LINK,
		COLUMN_RSSITEMS_ENCLOSURE_SIZE, COLUMN_RSSITEMS_ENCLOSURE_MIME_TYPE,
		COLUMN_RSSITEMS_GUID, COLUMN_RSSITEMS_IS_GUID_PERMALINK,
		COLUMN_RSSITEMS_CATEGORY_LIST, COLUMN_RSSITEMS_ENCODED_CONTENT,
		COLUMN_RSSITEMS_SOURCE_LINK, COLUMN_RSSITEMS_SOURCE_TEXT,
		COLUMN_RSSITEMS_IMAGE_LIST, COLUMN_RSSITEMS_UNREAD,
		COLUMN_RSSITEMS_KEEP_THIS };

	/** Columns used to get a UrlMap (to detect new / removed items) */
	public static final String[] COLUMNS_RSSITEMS_HASHMAP = {
		COLUMN_RSSITEMS_ID, COLUMN_RSSITEMS_LINK,
		COLUMN_RSSITEMS_UNREAD, COLUMN_RSSITEMS_KEEP_THIS };

	/** Columns available on all items */
	public static final String[] COLUMNS_TWITTER_ALL = {
		COLUMN_TWITTER_ID, COLUMN_TWITTER_TWEET,
		COLUMN_TWITTER_PUB_DATE, COLUMN_TWITTER_AUTHOR,
		COLUMN_TWITTER_IMAGE_LIST, COLUMN_TWITTER_UNREAD, COLUMN_TWITTER_KEEP_THIS };

	/** Columns available on all author items */
	public static final String[] COLUMNS_TWITTER_AUTHOR_ALL = {
		COLUMN_TWITTER_AUTHOR_ID, COLUMN_TWITTER_AUTHOR_AUTHOR,
		COLUMN_TWITTER_AUTHOR_DESC, COLUMN_TWITTER_AUTHOR_FOLLOWERS, 
		COLUMN_TWITTER_AUTHOR_ACTIONED };

	/** Columns used to get a list of ids  (to detect new / removed items) */
	public static final String[] COLUMNS_TWITTER_HASHMAP = {
		COLUMN_TWITTER_ID, COLUMN_TWITTER_KEEP_THIS };

	/**
	 * 
	 * @param context
	 * @param sectionId
	 *            section id, also used as database file name
	 */
	public DatabaseHandler(Context context, String sectionId) {
		// Each section gets its own database file named after its id, so a section id of news
		// opens news.db. The null argument selects the default cursor factory.
		super(context, sectionId+ DB_EXTENSION, null, DATABASE_VERSION);
		DATABASE_NAME = sectionId+DB_EXTENSION;
		// Kept to label the WebContent, TwitterFeed and CommentFeed objects built by the read
		// methods.
		this.sectionId = sectionId;
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {

		// Create web table string
		String CREATE_WEB_TABLE = "CREATE TABLE "
				+ TABLE_WEB + "("
				+ COLUMN_WEB_ID + " INTEGER PRIMARY KEY,"
				+ COLUMN_WEB_HTML + " TEXT,"
				+ COLUMN_WEB_IMAGE_LIST + " TEXT, "
				+ COLUMN_WEB_NON_IMAGE_LIST + " TEXT)";

		// Create rss feed post table string
		String CREATE_RSSITEMS_TABLE = "CREATE TABLE "
				+ TABLE_RSSITEMS + "("
				+ COLUMN_RSSITEMS_ID + " INTEGER PRIMARY KEY,"
				+ COLUMN_RSSITEMS_TITLE + " TEXT,"
				+ COLUMN_RSSITEMS_LINK + " TEXT,"
				+ COLUMN_RSSITEMS_DESCRIPTION + " TEXT,"
				+ COLUMN_RSSITEMS_COMMENTS_LINK + " TEXT,"
				+ COLUMN_RSSITEMS_PUB_DATE + " NUMBER,"
				+ COLUMN_RSSITEMS_AUTHOR + " TEXT,"
				+ COLUMN_RSSITEMS_ENCLOSURE_LINK + " TEXT,"
				+ COLUMN_RSSITEMS_ENCLOSURE_SIZE + " NUMBER,"
				+ COLUMN_RSSITEMS_ENCLOSURE_MIME_TYPE + " TEXT,"
				+ COLUMN_RSSITEMS_GUID + " TEXT,"
				+ COLUMN_RSSITEMS_IS_GUID_PERMALINK + " NUMBER,"
				+ COLUMN_RSSITEMS_CATEGORY_LIST + " TEXT,"
				+ COLUMN_RSSITEMS_ENCODED_CONTENT + " TEXT,"
				+ COLUMN_RSSITEMS_SOURCE_LINK + " TEXT,"
				+ COLUMN_RSSITEMS_SOURCE_TEXT + " TEXT,"
				+ COLUMN_RSSITEMS_IMAGE_LIST + " TEXT," 
				+ COLUMN_RSSITEMS_UNREAD + " NUMBER DEFAULT 1," 
				+ COLUMN_RSSITEMS_KEEP_THIS + " NUMBER DEFAULT 0" + ")";

		// Create twitter table string
		String CREATE_TWITTER_TABLE = "CREATE TABLE "
				+ TABLE_TWITTER + "("
				+ COLUMN_TWITTER_ID + " INTEGER PRIMARY KEY,"
				+ COLUMN_TWITTER_TWEET + " TEXT,"
				+ COLUMN_TWITTER_PUB_DATE + " NUMBER,"
				+ COLUMN_TWITTER_AUTHOR + " TEXT,"
				+ COLUMN_TWITTER_IMAGE_LIST + " TEXT," 
				+ COLUMN_TWITTER_UNREAD + " NUMBER DEFAULT 1," 
				+ COLUMN_TWITTER_KEEP_THIS + " NUMBER DEFAULT 0" + ")";

		// Create feed table string
		String CREATE_FEED_TABLE = "CREATE TABLE "
				+ TABLE_FEED + "("
				+ COLUMN_FEED_ID + " INTEGER PRIMARY KEY,"
				+ COLUMN_FEED_TITLE + " TEXT,"
				+ COLUMN_FEED_LINK + " TEXT,"
				+ COLUMN_FEED_DESCRIPTION + " TEXT,"
				+ COLUMN_FEED_PUB_DATE + " TEXT,"
				+ COLUMN_FEED_LAST_BUILD_DATE + " TEXT,"
				+ COLUMN_FEED_LANGUAGE + " TEXT,"
				+ COLUMN_FEED_COPYRIGHT + " TEXT,"
				+ COLUMN_FEED_GENERATOR + " TEXT,"
				+ COLUMN_FEED_IMAGE_WEBSITE_LINK + " TEXT,"
				+ COLUMN_FEED_IMAGE_TITLE + " TEXT,"
				+ COLUMN_FEED_IMAGE_URL + " TEXT,"
				+ COLUMN_FEED_IMAGE_WIDTH + " TEXT,"
				+ COLUMN_FEED_IMAGE_HEIGHT + " TEXT,"
				+ COLUMN_FEED_IMAGE_DESCRIPTION + " TEXT,"
				+ COLUMN_FEED_MANAGING_EDITOR + " TEXT,"
				+ COLUMN_FEED_WEBMASTER + " TEXT,"
				+ COLUMN_FEED_SKIP_DAY_ARRAY + " TEXT,"
				+ COLUMN_FEED_SKIP_HOUR_ARRAY + " TEXT,"
				+ COLUMN_FEED_TTL + " TEXT,"
				+ COLUMN_FEED_CATEGORY_LIST + " TEXT,"
				+ COLUMN_FEED_FEED_CODE + " TEXT" + ")";

		// Create comments table string
		String CREATE_COMMENTS_TABLE = "CREATE TABLE "
				+ TABLE_COMMENTS + "("
				+ COLUMN_COMMENTS_ID + " INTEGER PRIMARY KEY,"
				+ COLUMN_COMMENTS_NAME + " TEXT,"
				+ COLUMN_COMMENTS_EMAIL + " TEXT,"
				+ COLUMN_COMMENTS_URL + " TEXT,"
				+ COLUMN_COMMENTS_CODE + " TEXT,"
				+ COLUMN_COMMENTS_PUB_DATE + " TEXT,"
				+ COLUMN_COMMENTS_CONTENT + " TEXT,"
				+ COLUMN_COMMENTS_PARENT_ID + " INTEGER,"
				+ COLUMN_COMMENTS_IMAGE_LIST + " TEXT)";

		// No table declares a foreign key, so creation order does not matter to SQLite. The author
		// table goes through createTwitterAuthor so that onUpgrade can create it on its own.
		db.execSQL(CREATE_WEB_TABLE);
		db.execSQL(CREATE_FEED_TABLE);
		db.execSQL(CREATE_RSSITEMS_TABLE);
		db.execSQL(CREATE_TWITTER_TABLE);
		createTwitterAuthor(db);
		db.execSQL(CREATE_COMMENTS_TABLE);
	}

	/**
	 * Shared by onCreate and by the version-12 upgrade path, so a fresh file and an upgraded one
	 * end up with the same author table.
	 */
	private void createTwitterAuthor(SQLiteDatabase db) {

		// Create twitter author table string
		String CREATE_TWITTER_AUTHOR_TABLE = "CREATE TABLE "
				+ TABLE_TWITTER_AUTHOR + "("
				+ COLUMN_TWITTER_AUTHOR_ID + " INTEGER PRIMARY KEY,"
				+ COLUMN_TWITTER_AUTHOR_AUTHOR + " TEXT,"
				+ COLUMN_TWITTER_AUTHOR_DESC + " TEXT,"
				+ COLUMN_TWITTER_AUTHOR_FOLLOWERS + " NUMBER DEFAULT 0,"
				+ COLUMN_TWITTER_AUTHOR_ACTIONED + " NUMBER DEFAULT 0" + ")";

		db.execSQL(CREATE_TWITTER_AUTHOR_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogIt.logI("Upgrading database " +  DATABASE_NAME + ", from " + oldVersion + "/" + newVersion);

		// The choice depends only on oldVersion. Going from 12 to 13 adds the author table in
		// place, while going from 11 to 13 drops and rebuilds all six tables.
		if (oldVersion == DB_ADD_TWITTER_AUTHOR_VERSION) {
			// Only the twitter author table is missing from this version
			createTwitterAuthor(db);
		} else {
			// Drop older table if existed
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_RSSITEMS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_FEED);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_TWITTER);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_TWITTER_AUTHOR);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_WEB);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_COMMENTS);
			// Recreates every table with the current schema; all content stored under the old
			// version is gone at this point.
			onCreate(db);
		}
	}

	// /////////////////////////////////////////////
	// Operations on the Web table
	// /////////////////////////////////////////////

	// Adding WebContent Data (assume new text and update ID)
	private void addWeb(SQLiteDatabase db, WebContent webContent) {

		// Forces _id to 0 so the single web row sits at the key that updateWeb and getWeb look
		// for.
		ContentValues values = new ContentValues();

		values.put(COLUMN_WEB_ID, 0);
		values.put(COLUMN_WEB_HTML, webContent.html);
		values.put(COLUMN_WEB_IMAGE_LIST, webContent.getImageList());
		values.put(COLUMN_WEB_NON_IMAGE_LIST, webContent.getNonImageList());

		// insert returns the new rowid, here 0, or -1 when the insert fails; either value is
		// written back into the model.
		webContent._id = db.insert(TABLE_WEB, null, values);
	}

	/**
	 * Update / insert web content
	 */
	public int updateWeb(SQLiteDatabase db, WebContent webContent) {

		// Update-first upsert. The update targets row 0 and reports how many rows changed, and
		// addWeb inserts only when that row is absent.
		ContentValues values = new ContentValues();

		values.put(COLUMN_WEB_HTML, webContent.html);
		values.put(COLUMN_WEB_IMAGE_LIST, webContent.getImageList());
		values.put(COLUMN_WEB_NON_IMAGE_LIST, webContent.getNonImageList());

		// Get row to work with
		int updated = db.update(TABLE_WEB, values, COLUMN_WEB_ID + " = 0", null);

		// If no rows affected perform insert
		if (updated == 0) {
			addWeb(db, webContent);
			// Reports 1 after the insert path without checking addWeb's outcome, so callers see 1
			// either way.
			updated = 1;
		}

		return updated;
	}

	// Getting web content
	public WebContent getWeb() {
		// Starts from an empty WebContent for this section, so a missing row or a failed query
		// still returns an object rather than null.
		WebContent webContent = new WebContent(sectionId);

		try {
			// Opens its own connection, unlike updateWeb, which writes through the caller's.
			SQLiteDatabase db = this.getReadableDatabase();

			Cursor cursor = db.query(TABLE_WEB, COLUMNS_WEB_ALL,
					COLUMN_WEB_ID + "= 0", null, null, null, null, null);

			// A cursor with no rows leaves the defaults. Only the first row is read, and row 0 is
			// the only row updateWeb ever writes.
			if ((cursor != null) && (cursor.getCount() > 0)) {
				cursor.moveToFirst();
				webContent.html = cursor.getString(COLUMN_WEB_HTML_COLNO);
				webContent.setImageList(cursor.getString(COLUMN_WEB_IMAGE_LIST_COLNO));
				webContent.setNonImageList(cursor.getString(COLUMN_WEB_NON_IMAGE_LIST_COLNO));
			}
			cursor.close();

			db.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return webContent;
	}

	// /////////////////////////////////////////////
	// Operations on the Feed & RSSItems tables
	// /////////////////////////////////////////////

	// Creating RssFeed from a cursor
	private RssFeedExtended cursorToRssFeedExtended(Cursor c) {
		// Maps the cursor's current row to a feed, or returns null when the cursor is past its
		// last row; the caller must first have positioned it with moveToFirst.
		RssFeedExtended rssFeed = null;

		if (!c.isAfterLast()) {
			rssFeed = new RssFeedExtended();

			rssFeed.title = c.getString(COLUMN_FEED_TITLE_COLNO);
			rssFeed.link = c.getString(COLUMN_FEED_LINK_COLNO);
			rssFeed.description = c.getString(COLUMN_FEED_DESCRIPTION_COLNO);
			// Every feed column is declared TEXT, so numbers written by getContentValues are
			// stored as text, and getLong and getInt convert them back; a pubDate of 1700 is
			// stored as '1700' and read back as 1700.
			rssFeed.pubDate = c.getLong(COLUMN_FEED_PUB_DATE_COLNO);
			rssFeed.lastBuildDate = c.getLong(COLUMN_FEED_LAST_BUILD_DATE_COLNO);
			rssFeed.language = c.getString(COLUMN_FEED_LANGUAGE_COLNO);
			rssFeed.copyright = c.getString(COLUMN_FEED_COPYRIGHT_COLNO);
			rssFeed.generator = c.getString(COLUMN_FEED_GENERATOR_COLNO);
			rssFeed.imageWebsiteLink = c.getString(COLUMN_FEED_IMAGE_WEBSITE_LINK_COLNO);
			rssFeed.imageTitle = c.getString(COLUMN_FEED_IMAGE_TITLE_COLNO);
			rssFeed.imageUrl = c.getString(COLUMN_FEED_IMAGE_URL_COLNO);
			rssFeed.imageWidth = c.getInt(COLUMN_FEED_IMAGE_WIDTH_COLNO);
			rssFeed.imageHeight = c.getInt(COLUMN_FEED_IMAGE_HEIGHT_COLNO);
			rssFeed.imageDescription = c.getString(COLUMN_FEED_IMAGE_DESCRIPTION_COLNO);
			rssFeed.managingEditor = c.getString(COLUMN_FEED_MANAGING_EDITOR_COLNO);
			rssFeed.webmaster = c.getString(COLUMN_FEED_WEBMASTER_COLNO);
			rssFeed.setSkipDayArray(c.getString(COLUMN_FEED_SKIP_DAY_ARRAY_COLNO));
			rssFeed.setSkipHourArray(c.getString(COLUMN_FEED_SKIP_HOUR_ARRAY_COLNO));
			rssFeed.ttl = c.getInt(COLUMN_FEED_TTL_COLNO);
			rssFeed.setCategoryList(c.getString(COLUMN_FEED_CATEGORY_LIST_COLNO));
			// The feed_code column holds the section id, mirroring the write in getContentValues.
			rssFeed.sectionId = c.getString(COLUMN_FEED_FEED_CODE_COLNO);
		}

		return rssFeed;
	}

	private ContentValues getContentValues (RssFeedExtended rssFeed) {

		ContentValues values = new ContentValues();

		// The key is always FEED_INDEX. An insert with these values creates the lone feed row, and
		// an update rewrites that row's key with the same value.
		values.put(COLUMN_FEED_ID, FEED_INDEX);
		values.put(COLUMN_FEED_TITLE, rssFeed.title);
		values.put(COLUMN_FEED_LINK, rssFeed.link);
		values.put(COLUMN_FEED_DESCRIPTION, rssFeed.description);
		values.put(COLUMN_FEED_PUB_DATE, rssFeed.pubDate);
		values.put(COLUMN_FEED_LAST_BUILD_DATE, rssFeed.lastBuildDate);
		values.put(COLUMN_FEED_LANGUAGE, rssFeed.language);
		values.put(COLUMN_FEED_COPYRIGHT, rssFeed.copyright);
		values.put(COLUMN_FEED_GENERATOR, rssFeed.generator);
		values.put(COLUMN_FEED_IMAGE_WEBSITE_LINK, rssFeed.imageWebsiteLink);
		values.put(COLUMN_FEED_IMAGE_TITLE, rssFeed.imageTitle);
		values.put(COLUMN_FEED_IMAGE_URL, rssFeed.imageUrl);
		values.put(COLUMN_FEED_IMAGE_WIDTH, rssFeed.imageWidth);
		values.put(COLUMN_FEED_IMAGE_HEIGHT, rssFeed.imageHeight);
		values.put(COLUMN_FEED_IMAGE_DESCRIPTION, rssFeed.imageDescription);
		values.put(COLUMN_FEED_MANAGING_EDITOR, rssFeed.managingEditor);
		values.put(COLUMN_FEED_WEBMASTER, rssFeed.webmaster);
		values.put(COLUMN_FEED_SKIP_DAY_ARRAY, rssFeed.getSkipDayArray());
		values.put(COLUMN_FEED_SKIP_HOUR_ARRAY, rssFeed.getSkipHourArray());
		values.put(COLUMN_FEED_TTL, rssFeed.ttl);
		values.put(COLUMN_FEED_CATEGORY_LIST, rssFeed.getCategoryList());
		values.put(COLUMN_FEED_FEED_CODE, rssFeed.sectionId);

		return values;
	}

	private void addRssFeedExtended(SQLiteDatabase db, RssFeedExtended rssFeed) {

		ContentValues values = getContentValues(rssFeed);

		// The insert result is not kept, since the feed's key is fixed and it carries no row id
		// field.
		db.insert(TABLE_FEED, null, values);
	}
	
	/**
	 * Update / insert rss feed item
	 */
	public int updateRssFeedExtended(SQLiteDatabase db, RssFeedExtended rssFeed) {

		// Same update-then-insert pattern as updateWeb, keyed by FEED_INDEX. Returns 1 after an
		// insert regardless of whether the insert succeeded.
		ContentValues values = getContentValues(rssFeed);

		// Get row to work with
		int updated = db.update(TABLE_FEED, values, COLUMN_FEED_ID + " = ?", new String[] { String.valueOf(FEED_INDEX) });

		// If no rows affected perform insert
		if (updated == 0) {
			addRssFeedExtended(db, rssFeed);
			updated = 1;
		}

		return updated;
	}

	// Getting feed
	public RssFeedExtended getRssFeedExtended(Context ctx, SQLiteDatabase db) {
		// Returns null when no feed row exists or the query throws. Runs on the caller's open
		// database and leaves it open.
		RssFeedExtended rssFeed = null;

		try {
			Cursor cursor = db.query(TABLE_FEED, COLUMNS_FEED_ALL,
					COLUMN_FEED_ID + "= ?", new String[] { String.valueOf(FEED_INDEX) },
					null, null, null, null);

			if ((cursor != null) && (cursor.getCount() > 0)) {
				cursor.moveToFirst();
				rssFeed = cursorToRssFeedExtended(cursor);

				try {
					// Loads every item with no filter or limit, ordered by pub_date descending.
					// Failures here are caught separately, so the feed header is still returned
					// even when its items could not be read.
					rssFeed.rssItemList = getAllRssItemExtendeds(db, null,
							null, COLUMN_RSSITEMS_PUB_DATE + " DESC", null);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			cursor.close();		
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Update all deferred status
		if (rssFeed != null) {
			// Runs only when a feed row was found, after the cursor is closed, and is the only use
			// of the Context passed in.
			rssFeed.importDeferredStatus(ctx);
		}
		
		return rssFeed;
	}

	// Adding RssItem Data (assume first time only and update ID)
	void addRssItemExtended(SQLiteDatabase db, RssItemExtended rssItem) {

		// Always writes the unread and keep_this flags, so a new row takes the model's values
		// rather than the schema defaults.
		ContentValues values = getContentValues(rssItem, true);

		// _id is not in the values, so SQLite assigns the next rowid and insert returns it; -1
		// means the insert failed.
		rssItem._id = db.insert(TABLE_RSSITEMS, null, values);
	}

	/**
	 * withLoadStatus decides whether the unread and keep_this flags are included. When it is
	 * false, an update leaves the stored flags untouched, which the feed sync uses to keep the
	 * user's read and keep marks. _id is never included: updates find their row through the where
	 * clause, and inserts get a fresh rowid.
	 */
	private ContentValues getContentValues(RssItemExtended rssItem, boolean withLoadStatus) {

		ContentValues values = new ContentValues();

		values.put(COLUMN_RSSITEMS_TITLE, rssItem.title);
		values.put(COLUMN_RSSITEMS_LINK, rssItem.link);
		values.put(COLUMN_RSSITEMS_DESCRIPTION, rssItem.description);
		values.put(COLUMN_RSSITEMS_COMMENTS_LINK, rssItem.commentsLink);
		values.put(COLUMN_RSSITEMS_PUB_DATE, rssItem.pubDate);
		values.put(COLUMN_RSSITEMS_AUTHOR, rssItem.author);
		values.put(COLUMN_RSSITEMS_ENCLOSURE_LINK, rssItem.enclosureLink);
		values.put(COLUMN_RSSITEMS_ENCLOSURE_SIZE, rssItem.enclosureSize);
		values.put(COLUMN_RSSITEMS_ENCLOSURE_MIME_TYPE, rssItem.enclosureMimeType);
		values.put(COLUMN_RSSITEMS_GUID, rssItem.guid);
		// Booleans are stored as 1 or 0 throughout this class.
		values.put(COLUMN_RSSITEMS_IS_GUID_PERMALINK, (rssItem.isGuidPermaLink) ? 1 : 0);
		values.put(COLUMN_RSSITEMS_CATEGORY_LIST, rssItem.getCategoryList());
		values.put(COLUMN_RSSITEMS_ENCODED_CONTENT, rssItem.encodedContent);
		values.put(COLUMN_RSSITEMS_SOURCE_LINK, rssItem.sourceLink);
		values.put(COLUMN_RSSITEMS_SOURCE_TEXT, rssItem.sourceText);
		values.put(COLUMN_RSSITEMS_IMAGE_LIST, rssItem.getImageList());
		if (withLoadStatus){
			values.put(COLUMN_RSSITEMS_UNREAD, (rssItem.unread) ? 1 : 0);
			values.put(COLUMN_RSSITEMS_KEEP_THIS, (rssItem.keepThis) ? 1 : 0);
		}

		return values;
	}

	private RssItemExtended cursorToRssItemExtended(Cursor c) {

		RssItemExtended rssItem = null;

		// Returns null when the cursor is past its last row, so callers must position it first.
		if (!c.isAfterLast()) {
			rssItem = new RssItemExtended();

			rssItem._id = c.getLong(COLUMN_RSSITEMS_ID_COLNO);
			rssItem.title = c.getString(COLUMN_RSSITEMS_TITLE_COLNO);
			rssItem.link = c.getString(COLUMN_RSSITEMS_LINK_COLNO);
			rssItem.description = c.getString(COLUMN_RSSITEMS_DESCRIPTION_COLNO);
			rssItem.commentsLink = c.getString(COLUMN_RSSITEMS_COMMENTS_LINK_COLNO);
			rssItem.pubDate = c.getLong(COLUMN_RSSITEMS_PUB_DATE_COLNO);
			rssItem.author = c.getString(COLUMN_RSSITEMS_AUTHOR_COLNO);
			rssItem.enclosureLink = c.getString(COLUMN_RSSITEMS_ENCLOSURE_LINK_COLNO);
			rssItem.enclosureSize = c.getInt(COLUMN_RSSITEMS_ENCLOSURE_SIZE_COLNO);
			rssItem.enclosureMimeType = c.getString(COLUMN_RSSITEMS_ENCLOSURE_MIME_TYPE_COLNO);
			rssItem.guid = c.getString(COLUMN_RSSITEMS_GUID_COLNO);
			// Any non-zero value reads as true; the shown writes only ever store 0 or 1.
			rssItem.isGuidPermaLink = (c.getInt(COLUMN_RSSITEMS_IS_GUID_PERMALINK_COLNO) == 0) ? false : true;
			rssItem.setCategoryList(c.getString(COLUMN_RSSITEMS_CATEGORY_LIST_COLNO));
			rssItem.encodedContent = c.getString(COLUMN_RSSITEMS_ENCODED_CONTENT_COLNO);
			rssItem.sourceLink = c.getString(COLUMN_RSSITEMS_SOURCE_LINK_COLNO);
			rssItem.sourceText = c.getString(COLUMN_RSSITEMS_SOURCE_TEXT_COLNO);
			rssItem.setImageList(c.getString(COLUMN_RSSITEMS_IMAGE_LIST_COLNO));
			rssItem.unread = ((c.getInt(COLUMN_RSSITEMS_UNREAD_COLNO) != 0)) ? true : false;
			rssItem.keepThis = (c.getInt(COLUMN_RSSITEMS_KEEP_THIS_COLNO) == 0) ? false : true;
		}

		return rssItem;
	}

	/**
	 * Returns null when no row has the given rowid. The cursor is closed before returning.
	 */
	RssItemExtended getRssItemExtended(SQLiteDatabase db, int id) {
		RssItemExtended rssItem = null;

		Cursor cursor = db.query(TABLE_RSSITEMS, COLUMNS_RSSITEMS_ALL,
				COLUMN_RSSITEMS_ID + "= ?",
				new String[] { String.valueOf(id) }, null, null, null, null);

		if ((cursor != null) && (cursor.getCount() > 0)) {
			cursor.moveToFirst();
			rssItem = cursorToRssItemExtended(cursor);
		}
		cursor.close();

		return rssItem;
	}

	/**
	 * Get selection of RssItem list
	 * @param db
	 * @return raw feed list
	 */
	public ArrayList<RssItemExtended> getAllRssItemExtendeds(SQLiteDatabase db, String selection, String[] selectionArgs, String orderBy, String limit) {
		ArrayList<RssItemExtended> rssItemList = new ArrayList<>();

		try {
			// A null selection, argument array, order or limit each falls back to SQLite's
			// default, so passing all nulls returns every item. Errors are printed and swallowed,
			// and the method returns whatever was added before the failure, possibly an empty
			// list.
			Cursor cursor = db.query(TABLE_RSSITEMS, COLUMNS_RSSITEMS_ALL, selection, selectionArgs, null, null, orderBy, limit);
			if (cursor != null) {
	
				if (cursor.moveToFirst()) {
					do {
						RssItemExtended rssItem = cursorToRssItemExtended(cursor);
	
						// Adding rssItem to list
						rssItemList.add(rssItem);
					} while (cursor.moveToNext());
				}
	
				cursor.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return rssItemList;
	}

	/**
	 * Update rss item
	 */
	public int updateRssItemExtended(SQLiteDatabase db, RssItemExtended rssItem, boolean withLoadStatus) {

		// Updates by the model's _id and returns the number of rows changed: 0 when no such row
		// exists, 1 otherwise. It never inserts.
		ContentValues values = getContentValues(rssItem, withLoadStatus);

		// Get row to work with
		return db.update(TABLE_RSSITEMS, values, COLUMN_RSSITEMS_ID + " = ?",
				new String[] { String.valueOf(rssItem._id) });
	}

	/**
	 * Delete rss item
	 * @param rssItem
	 */
	public void deleteRssItemExtended(SQLiteDatabase db, RssItemExtended rssItem) {
		deleteRssItemExtended(db, rssItem._id);
	}

	/**
	 * Delete rss item
	 * @param _id
	 */
	public void deleteRssItemExtended(SQLiteDatabase db, long _id) {

		// Deleting an id that is not stored is not an error; delete simply affects no rows.
		db.delete(TABLE_RSSITEMS, COLUMN_RSSITEMS_ID + " = ?", new String[] { String.valueOf(_id) });
	}

	/**
	 * Get count of rss items
	 * @return count
	 */
	public int getRssItemExtendedsCount(SQLiteDatabase db) {
		// Counts by pulling every row into a cursor rather than with COUNT(*); the result is the
		// number of rows in rss_items.
		String countQuery = "SELECT  * FROM " + TABLE_RSSITEMS;
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();

		return count;
	}

	/**
	 * 
	 * @param db
	 * @return HashMap of raw feeds by url
	 */
	public HashMap<String, UrlIdHashMapItem> getUrlIdHashMap(SQLiteDatabase db) {
		// The map is keyed by link. If two stored rows share a link, only one survives in the map,
		// and the other is neither updated nor deleted by updateOrInsertRssItemsFromRssFeed.
		HashMap<String, UrlIdHashMapItem> hm = new HashMap<>();

		Cursor cursor = db.query(
				TABLE_RSSITEMS, 
				COLUMNS_RSSITEMS_HASHMAP,
				null, null, null, null, COLUMN_RSSITEMS_LINK + " ASC");

		if (cursor != null) {
			// Create hashMap
			if (cursor.moveToFirst()) {
				// Ordering by link does not affect the HashMap's own iteration order. Flags are
				// read here with == 1 while the cursorTo methods use != 0; the two agree because
				// only 0 and 1 are written.
				do {
					// Adding item to map
					hm.put(cursor.getString(COLUMN_RSSITEMS_LINK_HASHMAP_COLNO), 
							new UrlIdHashMapItem(
									cursor.getInt(COLUMN_RSSITEMS_ID_HASHMAP_COLNO), 
									(cursor.getInt(COLUMN_RSSITEMS_UNREAD_HASHMAP_COLNO) == 1),
									(cursor.getInt(COLUMN_RSSITEMS_KEEP_THIS_HASHMAP_COLNO) == 1)));
				} while (cursor.moveToNext());
			}
		}

		cursor.close();

		return hm;
	}

	/**
	 * Update twitter item
	 * @return number of rows updated
	 */
	public int updateTwitterItem(SQLiteDatabase db, TwitterItem twitterItem, boolean withLoadStatus) {

		// The tweet id appears both in the values and in the where clause, so the key is rewritten
		// with the same value. Returns the number of rows changed and never inserts.
		ContentValues values = getContentValues(twitterItem, withLoadStatus);

		// Get row to work with
		return db.update(TABLE_TWITTER, values, COLUMN_TWITTER_ID + " = ?",
				new String[] { String.valueOf(twitterItem.id) });
	}

	/**
	 * Update / insert rss items
	 * @param feed (updated) 
	 */
	public int updateOrInsertRssItemsFromRssFeed(SQLiteDatabase db, RssFeedExtended feed) {
		// Syncs stored items with the feed by link and returns how many were inserted. With stored
		// links A (id 3), B (id 5, keepThis) and C (id 7) and feed links A and D, A takes id 3 and
		// its stored flags and is updated without touching them. D is inserted, so added becomes
		// 1. B survives because of keepThis, and C is deleted.
		int added = 0;

		// Read hashmap to check matches
		HashMap<String, UrlIdHashMapItem> urlMap = getUrlIdHashMap(db);

		// Scan feed items (to identify any that are new / changed)
		for (RssItemExtended rssItem : feed.rssItemList) {
			// Keep / Read status is preserved on previous feed items

			// Already exists?
			if (urlMap.containsKey(rssItem.link)) {
				// Update
				rssItem._id = urlMap.get(rssItem.link)._id;
				// The stored flags overwrite the incoming item's, so the objects the caller holds
				// carry the same marks as the database, which this update leaves unchanged.
				rssItem.keepThis = urlMap.get(rssItem.link).keepThis;
				rssItem.unread = urlMap.get(rssItem.link).unread;
				updateRssItemExtended(db, rssItem, false);
				// isNew tells the caller which items this pass inserted.
				rssItem.isNew = false;
			}
			else {
				// Insert
				added++;
				// If the same link appears twice in the feed, its key is removed after the first
				// copy, so the second copy is inserted as a new row.
				addRssItemExtended(db, rssItem);	
				rssItem.isNew = true;
			}

			// Remove from list
			urlMap.remove(rssItem.link);
		}

		// Anything left in the hash map is outside the feed 
		// (and so can be deleted - unless instructed to keep)
		for (UrlIdHashMapItem item : urlMap.values()) {
			// Leftovers are stored links that are absent from the feed; those with keepThis set
			// are kept.
			if (!item.keepThis)
				deleteRssItemExtended(db, item._id);
		}

		return added;
	}

	/**
	 * Static, so it needs no handler instance. Sets both flags of one row at once; the rowid is
	 * appended to the where clause as a number rather than bound as an argument.
	 */
	public static void updateRSSIndicators(SQLiteDatabase db, long id, boolean unread, boolean keep) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_RSSITEMS_UNREAD, unread ? 1 : 0);
		values.put(COLUMN_RSSITEMS_KEEP_THIS, keep ? 1 : 0);
		db.update(TABLE_RSSITEMS, values, COLUMN_RSSITEMS_ID + " = " +  id, null);
	}

	// Building hash map item
	private class UrlIdHashMapItem {
		/**
		 * Holds what the RSS sync needs about one stored link: its rowid and the two flags it
		 * carries over to the refreshed item.
		 */
		public int _id;
		public boolean unread;
		public boolean keepThis;

		public UrlIdHashMapItem(int pId, boolean unread, boolean pKeep) {
			_id = pId;
			keepThis = pKeep;
			this.unread = unread;
		}
	}

	// ///////////////////////////////////////////////
	// Operations on the Twitter table (and author)
	// ///////////////////////////////////////////////

	// Adding TwitterItem Data (assume first time only and update ID)
	void addTwitterItemExtended(SQLiteDatabase db, TwitterItem twitterItem) {

		// Inserts with the flags and with the tweet's own id as key. insert returns that id on
		// success or -1 on failure, and the result replaces the model's id.
		ContentValues values = getContentValues(twitterItem, true);

		twitterItem.id = db.insert(TABLE_TWITTER, null, values);
	}
	
	/**
	 * Unlike the RSS version, this includes the id, because tweets are keyed by the id they arrive
	 * with. When withLoadStatus is false the flags are omitted, so an update keeps the stored
	 * values.
	 */
	private ContentValues getContentValues(TwitterItem twitterItem, boolean withLoadStatus) {
		ContentValues values = new ContentValues();

		values.put(COLUMN_TWITTER_ID, twitterItem.id);
		values.put(COLUMN_TWITTER_TWEET, twitterItem.tweet);
		values.put(COLUMN_TWITTER_PUB_DATE, twitterItem.pubDate);
		values.put(COLUMN_TWITTER_AUTHOR, twitterItem.author);
		values.put(COLUMN_TWITTER_IMAGE_LIST, twitterItem.getImageList());
		if (withLoadStatus) {
			values.put(COLUMN_TWITTER_UNREAD, (twitterItem.unread) ? 1 : 0);
			values.put(COLUMN_TWITTER_KEEP_THIS, (twitterItem.keepThis) ? 1 : 0);
		}
		return values;
	}

	private TwitterItem cursorToTwitterItem(Cursor c) {

		TwitterItem twitterItem = null;

		// Returns null when the cursor is past its last row; the caller must have moved it onto a
		// row.
		if (!c.isAfterLast()) {
			twitterItem = new TwitterItem();

			twitterItem.id = c.getLong(COLUMN_TWITTER_ID_COLNO);
			twitterItem.tweet = c.getString(COLUMN_TWITTER_TWEET_COLNO);
			twitterItem.pubDate = c.getLong(COLUMN_TWITTER_PUB_DATE_COLNO);
			twitterItem.author = c.getString(COLUMN_TWITTER_AUTHOR_COLNO);
			twitterItem.setImageList(c.getString(COLUMN_TWITTER_IMAGE_LIST_COLNO));
			twitterItem.unread = (c.getInt(COLUMN_TWITTER_UNREAD_COLNO) != 0) ? true : false;
			twitterItem.keepThis = (c.getInt(COLUMN_TWITTER_KEEP_THIS_COLNO) == 0) ? false : true;
		}

		return twitterItem;
	}

	/**
	 * Returns null when no tweet has the given id.
	 */
	TwitterItem getTwitterItem(SQLiteDatabase db, long id) {
		TwitterItem twitterItem = null;

		Cursor cursor = db.query(TABLE_TWITTER, COLUMNS_TWITTER_ALL,
				COLUMN_TWITTER_ID + "= ?", new String[] { String.valueOf(id) },
				null, null, null, null);

		if ((cursor != null) && (cursor.getCount() > 0)) {
			cursor.moveToFirst();
			twitterItem = cursorToTwitterItem(cursor);
		}
		cursor.close();

		return twitterItem;
	}

	/**
	 * Get selection of TwitterItem list
	 * @return raw feed list
	 */
	public TwitterFeed getAllTwitterItem(String selection, String[] selectionArgs, String orderBy, String limit) {
		// Fills a TwitterFeed in two independent steps, author first and then tweets. Each step
		// has its own catch, so a failure in one still lets the other fill in.
		TwitterFeed twitterItemList = new TwitterFeed(sectionId);
		SQLiteDatabase db = this.getReadableDatabase();

		try {
			// Get first (and only) record from author table
			Cursor cursor = db.query(TABLE_TWITTER_AUTHOR, COLUMNS_TWITTER_AUTHOR_ALL, null, null, null, null, null, null);
			// The author query has no where clause and takes whichever row comes first. The shown
			// writes only ever create the row with _id 0.
			if (cursor != null) {

				if (cursor.moveToFirst()) {
					twitterItemList.author = cursor.getString(COLUMN_TWITTER_AUTHOR_AUTHOR_COLNO);
					twitterItemList.authorDesc = cursor.getString(COLUMN_TWITTER_AUTHOR_DESC_COLNO);
					twitterItemList.followers = cursor.getInt(COLUMN_TWITTER_AUTHOR_FOLLOWERS_COLNO);
					// actioned is true only when the stored value is 1.
					twitterItemList.actioned = cursor.getInt(COLUMN_TWITTER_AUTHOR_ACTIONED_COLNO) == 1;
				}

				cursor.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// The selection, arguments, order and limit pass straight to query; all nulls return
			// every tweet.
			Cursor cursor = db.query(TABLE_TWITTER, COLUMNS_TWITTER_ALL, selection, selectionArgs, null, null, orderBy, limit);
			if (cursor != null) {
	
				if (cursor.moveToFirst()) {
					do {
						TwitterItem twitterItem = cursorToTwitterItem(cursor);
	
						// Adding twitterItem to list
						twitterItemList.add(twitterItem);
					} while (cursor.moveToNext());
				}
	
				cursor.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// close db connection
		db.close();

		// Return twitter feed
		return twitterItemList;
	}

	/**
	 * Delete twitter item
	 * @param twitterItem
	 */
	public void deleteTwitterItem(SQLiteDatabase db, TwitterItem twitterItem) {
		deleteTwitterItem(db, twitterItem.id);
	}

	/**
	 * Delete twitter item
	 * @param id
	 */
	public void deleteTwitterItem(SQLiteDatabase db, long id) {

		db.delete(TABLE_TWITTER, COLUMN_TWITTER_ID + " = ?", new String[] { String.valueOf(id) });
	}

	/**
	 * Get count of twitter items
	 * @return count
	 */
	public int getTwitterItemCount(SQLiteDatabase db) {
		// Counts by loading every row of the twitter table into a cursor and reading its size.
		String countQuery = "SELECT  * FROM " + TABLE_TWITTER;
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();

		return count;
	}

	/**
	 * Get hash map of items in a twitter feed (by id)
	 * @param db
	 * @return raw feed hash map
	 */
	public HashMap<String, IdHashMapItem> getTwitterIdHashMap(SQLiteDatabase db) {
		// Keys are the tweet id as decimal text, read with getString from the integer column. The
		// sync looks them up with "" + id, which yields the same text, so id 1234 matches key
		// "1234".
		HashMap<String, IdHashMapItem> hm = new HashMap<>();

		Cursor cursor = db.query(
				TABLE_TWITTER, 
				COLUMNS_TWITTER_HASHMAP,
				null, null, null, null, COLUMN_TWITTER_ID + " ASC");

		if (cursor != null) {
			// Create hashMap
			if (cursor.moveToFirst()) {
				do {
					// Adding item to map
					hm.put(cursor.getString(COLUMN_TWITTER_ID_HASHMAP_COLNO), 
							new IdHashMapItem(
									cursor.getLong(COLUMN_TWITTER_ID_HASHMAP_COLNO), 
									(cursor.getInt(COLUMN_TWITTER_KEEP_THIS_HASHMAP_COLNO) == 1)));
				} while (cursor.moveToNext());
			}
		}

		cursor.close();

		return hm;
	}

	/**
	 * Get hash map of stored comments (by id)
	 * @param db
	 * @return comment hash map
	 */
	public HashMap<String, IdHashMapItem> getCommentIdHashMap(SQLiteDatabase db) {
		// The comments table has no keep flag, so every entry gets keepThis false and any stored
		// comment missing from the next feed is deleted.
		HashMap<String, IdHashMapItem> hm = new HashMap<>();

		Cursor cursor = db.query(
				TABLE_COMMENTS, 
				COLUMNS_COMMENTS_HASHMAP,
				null, null, null, null, COLUMN_COMMENTS_ID + " ASC");

		if (cursor != null) {
			// Create hashMap
			if (cursor.moveToFirst()) {
				do {
					// Adding item to map
					hm.put(cursor.getString(COLUMN_COMMENTS_ID_HASHMAP_COLNO), 
							new IdHashMapItem(
									cursor.getLong(COLUMN_COMMENTS_ID_HASHMAP_COLNO), 
									false));
				} while (cursor.moveToNext());
			}
		}

		cursor.close();

		return hm;
	}

	/**
	 * Set the actioned flag of the twitter author
	 * @param value
	 */
	public void setTwitterActioned(boolean value) {
		// Changes only the actioned column of row 0. If no author row exists yet, the update
		// matches nothing and the flag is not saved.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues auth = new ContentValues();

		auth.put(COLUMN_TWITTER_AUTHOR_ACTIONED, value ? 1 : 0);
		db.update(TABLE_TWITTER_AUTHOR, auth, COLUMN_TWITTER_AUTHOR_ID + " = 0", null);

		db.close();
	}

	/**
	 * Update / insert twitter items from feed
	 * @param feed (updated) 
	 */
	public void updateOrInsertFromTwitterFeed(TwitterFeed feed) {

		// A null feed is ignored and no connection is opened.
		if (feed != null) {

			SQLiteDatabase db = this.getWritableDatabase();
			// One transaction covers the author upsert and the tweet sync, although
			// yieldIfContendedSafely below may commit it and start a new one partway through.
			db.beginTransaction();

			// Insert/update author fields
			try {
				ContentValues auth = new ContentValues();
				// The author always uses key 0, the same row that setTwitterActioned and the
				// actioned read below target.
				auth.put(COLUMN_TWITTER_AUTHOR_ID, 0);
				auth.put(COLUMN_TWITTER_AUTHOR_AUTHOR, feed.author);
				auth.put(COLUMN_TWITTER_AUTHOR_DESC, feed.authorDesc);
				// actioned is not among these values, so an update keeps the stored flag, and a
				// first insert takes the schema default of 0.
				auth.put(COLUMN_TWITTER_AUTHOR_FOLLOWERS, feed.followers);

				// Update row (always 0)
				if (db.update(TABLE_TWITTER_AUTHOR, auth, COLUMN_TWITTER_AUTHOR_ID + " = 0", null) == 0) {
					// Insert new author
					db.insert(TABLE_TWITTER_AUTHOR, null, auth);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// Retrieve actioned flag
			try {
				// Copies the stored actioned flag back into the feed, so the caller's object
				// reflects the database even though the fetched feed did not supply it.
				Cursor cursor = db.query(TABLE_TWITTER_AUTHOR, new String[]{COLUMN_TWITTER_AUTHOR_ACTIONED}, COLUMN_TWITTER_AUTHOR_ID + " = 0", null, null, null, null);
				if ((cursor != null) && (cursor.getCount() > 0)) {
					cursor.moveToFirst();
					feed.actioned = cursor.getInt(0) == 1;
				}
				cursor.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// Read hashmap to check matches
			HashMap<String, IdHashMapItem> idMap = getTwitterIdHashMap(db);

			// Scan feed items (to identify any that are new)
			for (TwitterItem twitterItem : feed.twitterList) {
				// Keep / Read status is preserved on previous feed items

				// Already exists?
				if (!idMap.containsKey("" + twitterItem.id)) {
					// Only tweets not already stored are inserted. Existing rows are left as they
					// are, so their text, image list and flags are not refreshed from the feed,
					// whereas the RSS sync updates matching rows.
					addTwitterItemExtended(db, twitterItem);
				}

				// Remove from list
				idMap.remove("" + twitterItem.id);

				// Lets other threads use the database during a long sync. If the database is
				// contended, the work done so far is committed and a new transaction begins, so a
				// later failure does not undo that earlier part.
				db.yieldIfContendedSafely();
			}

			// Anything left in the hash map is outside the feed 
			// (and so can be deleted - unless instructed to keep)
			for (IdHashMapItem item : idMap.values()) {
				// Leftover ids are stored tweets absent from the feed; those flagged keepThis
				// stay.
				if (!item.keepThis)
					deleteTwitterItem(db, item.id);
				db.yieldIfContendedSafely();
			}

			// Marks the transaction successful so that endTransaction commits; without it,
			// endTransaction would roll back.
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Simple Id & keepThis map
	 *
	 */
	private class IdHashMapItem {
		/**
		 * Row key and keep flag for one stored tweet or comment, shared by both id-keyed syncs.
		 */
		public long id;
		public boolean keepThis;

		public IdHashMapItem(long id, boolean pKeep) {
			this.id = id;
			keepThis = pKeep;
		}
	}

	// ///////////////////////////////////////////////
	// Operations on the Comments table
	// ///////////////////////////////////////////////

	// Creating Comment from a cursor
	public Comment cursorToComment(Cursor c) {
		// Being public, it can map any cursor whose columns follow the COLUMNS_COMMENTS_ALL order.
		// Returns null when the cursor is past its last row.
		Comment comment = null;

		if (!c.isAfterLast()) {
			comment = new Comment();

			comment._id = c.getInt(COLUMN_COMMENTS_ID_COLNO);
			comment.name = c.getString(COLUMN_COMMENTS_NAME_COLNO);
			comment.email = c.getString(COLUMN_COMMENTS_EMAIL_COLNO);
			comment.url = c.getString(COLUMN_COMMENTS_URL_COLNO);
			comment.code = c.getString(COLUMN_COMMENTS_CODE_COLNO);
			// pub_date is declared TEXT here, so the number written by getContentValues is stored
			// as text and getLong converts it back.
			comment.pubDate = c.getLong(COLUMN_COMMENTS_PUB_DATE_COLNO);
			comment.content = c.getString(COLUMN_COMMENTS_CONTENT_COLNO);
			comment.parentId = c.getInt(COLUMN_COMMENTS_PARENT_ID_COLNO);
			comment.setImageList(c.getString(COLUMN_COMMENTS_IMAGE_LIST_COLNO));
		}

		return comment;
	}

	/**
	 * Includes _id, so an insert keeps the comment's own id as its key, and an update rewrites
	 * that key with the same value.
	 */
	private ContentValues getContentValues(Comment comment) {

		ContentValues values = new ContentValues();

		values.put(COLUMN_COMMENTS_ID, comment._id);
		values.put(COLUMN_COMMENTS_NAME, comment.name);
		values.put(COLUMN_COMMENTS_EMAIL, comment.email);
		values.put(COLUMN_COMMENTS_URL, comment.url);
		values.put(COLUMN_COMMENTS_CODE, comment.code);
		values.put(COLUMN_COMMENTS_PUB_DATE, comment.pubDate);
		values.put(COLUMN_COMMENTS_CONTENT, comment.content);
		values.put(COLUMN_COMMENTS_PARENT_ID, comment.parentId);
		values.put(COLUMN_COMMENTS_IMAGE_LIST, comment.getImageList());

		return values;
	}

	private void addComment(SQLiteDatabase db, Comment comment) {

		ContentValues values = getContentValues(comment);

		// insert returns the rowid, which equals the id supplied, or -1 on failure; the result
		// replaces the model's id.
		comment._id = db.insert(TABLE_COMMENTS, null, values);
	}

	// Getting comment
	public Comment getComment(SQLiteDatabase db) {
		// Fetches only the comment whose id is 0. Returns null when there is none or the query
		// throws.
		Comment comment = null;

		try {
			Cursor cursor = db.query(TABLE_COMMENTS, COLUMNS_COMMENTS_ALL,
					COLUMN_COMMENTS_ID + "= ?", new String[] { String.valueOf(0) },
					null, null, null, null);

			if ((cursor != null) && (cursor.getCount() > 0)) {
				cursor.moveToFirst();
				comment = cursorToComment(cursor);
			}
			cursor.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return comment;
	}

	/**
	 * Get selection of Comment items
	 * @return raw feed list
	 */
	public CommentFeed getAllComments(String selection, String[] selectionArgs, String orderBy, String limit) {
		// A null selection, argument array, order or limit falls back to SQLite's defaults, so all
		// nulls return every stored comment.
		CommentFeed commentFeed = new CommentFeed(sectionId);
		SQLiteDatabase db = this.getReadableDatabase();

		try {
			Cursor cursor = db.query(TABLE_COMMENTS, COLUMNS_COMMENTS_ALL, selection, selectionArgs, null, null, orderBy, limit);
			if (cursor != null) {
	
				if (cursor.moveToFirst()) {
					do {
						Comment commentItem = cursorToComment(cursor);
	
						// Adding commentItem to list
						commentFeed.add(commentItem);
					} while (cursor.moveToNext());
				}
	
				cursor.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// close db connection
		db.close();

		// Return comment feed
		return commentFeed;
	}

	/**
	 * Update / insert comment
	 */
	public int updateComment(SQLiteDatabase db, Comment comment) {

		// Same update-then-insert pattern as updateWeb, keyed by the comment's own id. Returns 1
		// after an insert without checking it.
		ContentValues values = getContentValues(comment);

		// Get row to work with
		int updated = db.update(TABLE_COMMENTS,
				values,
				COLUMN_COMMENTS_ID + " = ?",
				new String[] { String.valueOf(comment._id) });

		// If no rows affected perform insert
		if (updated == 0) {
			addComment(db, comment);
			updated = 1;
		}

		return updated;
	}

	/**
	 * Update / insert comment items
	 * @param feed (updated) 
	 */
	public void updateOrInsertFromCommentFeed(SQLiteDatabase db, CommentFeed feed) {

		// Read hashmap to check matches
		HashMap<String, IdHashMapItem> idMap = getCommentIdHashMap(db);

		// Scan feed items (to identify any that are new / changed)
		for (Comment commentItem : feed.commentList) {

			// Already exists?
			if (idMap.containsKey("" + commentItem._id)) {
				// Ids found in the map go through updateComment, which rewrites every column. Ids
				// not found go straight to addComment and skip the update attempt.
				updateComment(db, commentItem);
			}
			else {
				addComment(db, commentItem);
			}

			// Remove from list
			idMap.remove("" + commentItem._id);
		}

		// Anything left in the hash map is outside the feed 
		// (and so can be deleted - unless instructed to keep)
		for (IdHashMapItem item : idMap.values()) {
			// keepThis is always false for comments, so every leftover is deleted. With stored ids
			// 1, 2 and 3 and feed ids 2 and 4, the sync updates 2, inserts 4, and deletes 1 and 3.
			if (!item.keepThis)
				deleteComment(db, item.id);
		}
	}

	/**
	 * Delete comment
	 * @param comment
	 */
	public void deleteComment(SQLiteDatabase db, Comment comment) {
		deleteComment(db, comment._id);
	}

	/**
	 * Delete comment
	 * @param _id comment id
	 */
	public void deleteComment(SQLiteDatabase db, long _id) {

		db.delete(TABLE_COMMENTS, COLUMN_COMMENTS_ID + " = ?", new String[] { String.valueOf(_id) });
	}

	/**
	 * Adds the images referenced in the DB to the given list
	 */
	public void getReferencedImageList(ArrayList<String> refImages) {

		// A null argument is replaced by a list local to this call, so the loop below can add
		// entries without a null check.
		if(refImages == null){
			refImages = new ArrayList<>();
		}

		SQLiteDatabase db = this.getReadableDatabase();
		try {
			// UNION drops duplicate image_list strings across all four tables, but only exact
			// whole-string matches merge, so an image named inside two different lists is added
			// twice.
			Cursor cursor = db.rawQuery(SELECT_ALL_IMAGES, null);
			if (cursor != null) {
	
				if (cursor.moveToFirst()) {
					do {
						String images = cursor.getString(0);
						if (images != null && !images.equals("")) {
							// split takes a regular expression, so the pipe is escaped. Trailing
							// empty pieces are dropped but inner ones stay, so "a.jpg||b.png|"
							// gives a.jpg, an empty string and b.png.
							String[] imageList = images.split("\\|");
							for (int i=0; i < imageList.length; i++) {
								refImages.add(imageList[i]);
							}
						}
					} while (cursor.moveToNext());
				}
	
				cursor.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Sits outside the try, so the connection is closed even when the query throws.
		db.close();
	}

}
