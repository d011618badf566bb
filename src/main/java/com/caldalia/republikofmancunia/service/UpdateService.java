/*
 * Runs on the IntentService worker thread, one intent at a time. buildIntent packs the receiver,
 * item, request and image flag, and onHandleIntent acts only on a network refresh request. refresh
 * reports state 1 and checks the network. It expands a summary into its two sections and refreshes
 * each in turn, stopping at the first failure. On success it reports 3, optionally caches images
 * through Progress, reports 6 and starts the widget update. Every report goes through report to
 * the receiver.
 */
package com.caldalia.republikofmancunia.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.androidquery.callback.AjaxCallback;
import com.caldalia.data.memprovider.MemoryProvider;
import com.caldalia.database.DatabaseHandler;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappItem;
import com.caldalia.encappsulate.EncappItemComment;
import com.caldalia.encappsulate.EncappItemRSSSummary;
import com.caldalia.image.ImageCacheCallback;
import com.caldalia.image.ImageCacher;
import com.caldalia.logging.LogIt;
import com.caldalia.model.CommentFeed;
import com.caldalia.model.CommentFeedFactory;
import com.caldalia.otto.ControlRequestEvent;
import com.caldalia.republikofmancunia.widget.WidgetProvider;
import com.caldalia.util.NetworkUtil;

import org.json.JSONException;

/**
 * Refreshes one item from the network (types 1 RSS, 2 both sections of a summary, 4 Twitter,
 * 6 comments), stores it in the database and MemoryProvider, optionally caches its images, and
 * reports each UpdateEvent state to the receiver under the item's section id. A refresh that
 * succeeds then updates the home-screen widgets.
 */
public class UpdateService extends IntentService {

	/**
	 * The extra keys are private, so intents must be built with buildIntent.
	 */
	private static final String EXTRA_RECEIVER = "com.caldalia.republikofmancunia.service.receiver";
	private static final String EXTRA_ITEM = "com.caldalia.republikofmancunia.service.item";
	private static final String EXTRA_REQUEST = "com.caldalia.republikofmancunia.service.request";
	private static final String EXTRA_CACHE_IMAGES = "com.caldalia.republikofmancunia.service.cacheImages";

	/** Keys of the Bundle sent to the receiver; the result code is the UpdateEvent state. */
	public static final String RESULT_SECTION_ID = "com.caldalia.republikofmancunia.service.sectionId";
	public static final String RESULT_ERROR_CODE = "com.caldalia.republikofmancunia.service.errorCode";
	public static final String RESULT_PROGRESS = "com.caldalia.republikofmancunia.service.progress";

	public UpdateService() {
		super("UpdateService");
	}

	/**
	 * @param request ControlRequestEvent.REQUEST_REFRESH_FROM_NETWORK
	 * @param cacheImages 1 to cache the images after the data, 0 not to
	 */
	public static Intent buildIntent(Context ctx, ResultReceiver receiver, EncappItem item, int request, int cacheImages) {
		Intent intent = new Intent(ctx, UpdateService.class);
		intent.putExtra(EXTRA_RECEIVER, receiver);
		intent.putExtra(EXTRA_ITEM, item);
		intent.putExtra(EXTRA_REQUEST, request);
		intent.putExtra(EXTRA_CACHE_IMAGES, cacheImages);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
		EncappItem item = intent.getParcelableExtra(EXTRA_ITEM);

		// A missing request reads as 0 and is ignored, as is any other request.
		if (intent.getIntExtra(EXTRA_REQUEST, 0) == ControlRequestEvent.REQUEST_REFRESH_FROM_NETWORK) {
			// Only exactly 1 turns image caching on.
			refresh(receiver, item, intent.getIntExtra(EXTRA_CACHE_IMAGES, 0) == 1);
		}
	}

	private void refresh(ResultReceiver receiver, EncappItem item, boolean cacheImages) {
		String sectionId = item.getSectionId();
		report(receiver, sectionId, 1, 0, 0);

		if (!NetworkUtil.isNetworkAvailable(this)) {
			// State 2 with error 2: no network, so nothing is fetched.
			report(receiver, sectionId, 2, 2, 0);
			return;
		}

		// a summary is refreshed through the two sections it shows
		EncappItem[] items;
		// The two sections are fetched, but all reports still use the summary's id, so listeners
		// waiting on the summary receive them.
		if (item.getType() == EncappItem.ITEM_TYPE_FEED_SUMMARY) {
			items = new EncappItem[] {
					EncappConfig.getItem(((EncappItemRSSSummary) item).getSummarySection1()),
					EncappConfig.getItem(((EncappItemRSSSummary) item).getSummarySection2()) };
		} else {
			items = new EncappItem[] { item };
		}

		// Results run parallel to items, so image caching gets each item's own fetched data.
		Object[] results = new Object[items.length];
		for (int i = 0; i < items.length; i++) {
			results[i] = refreshFromNetwork(items[i]);
			// 1 means success. The first failure ends the refresh with state 2 and that item's
			// code; sections fetched before it are not undone.
			if (items[i].mErrorCode != 1) {
				LogIt.logE("Update of " + items[i].getSectionId() + " failed: " + items[i].mErrorCode);
				report(receiver, sectionId, 2, items[i].mErrorCode, 0);
				return;
			}
		}
		// Data is in memory; progress is set to 20 of 100.
		report(receiver, sectionId, 3, 0, 20);

		if (cacheImages) {
			for (int i = 0; i < items.length; i++) {
				// Every item reports under the summary's section id.
				ImageCacher.cachePrimaryAndSecondaryImages(this, items[i], results[i], new Progress(receiver, sectionId));
			}
		}
		report(receiver, sectionId, 6, 0, 100);
		// Widgets are updated only after a refresh that succeeded.
		WidgetProvider.startUpdateWidgetsService(this);
	}

	/**
	 * Leaves item.mErrorCode at 1 on success, as the items' own refreshFromNetwork do.
	 */
	private Object refreshFromNetwork(EncappItem item) {
		// Any exception becomes error 4 with a null result, so refresh sees the failure through
		// mErrorCode alone.
		try {
			if (item.getType() == EncappItem.ITEM_TYPE_COMMENT) {
				return refreshComments((EncappItemComment) item);
			}
			return item.refreshFromNetwork(this);
		} catch (Exception e) {
			LogIt.logE("Failed to update, exception", e);
			item.mErrorCode = 4;
			return null;
		}
	}

	/**
	 * Comments come as WordPress JSON from the item's URL.
	 */
	private CommentFeed refreshComments(EncappItemComment item) {
		// Starts at 4, so any step left without setting a code counts as a failure.
		item.mErrorCode = 4;

		AjaxCallback<String> cb = new AjaxCallback<String>();
		cb.url(item.getUrl()).type(String.class).header("User-Agent", item.getUserAgent());
		// sync blocks until the response arrives, which is acceptable on this worker thread.
		EncappConfig.getAquery(this).sync(cb);

		// A missing body or a status other than 200 counts as error 3, fetch failed.
		if (cb.getResult() == null || cb.getStatus().getCode() != 200) {
			item.mErrorCode = 3;
			return null;
		}

		CommentFeed feed;
		try {
			feed = CommentFeedFactory.parseResult(item.getSectionId(), cb.getResult());
		} catch (JSONException e) {
			LogIt.logE("Comments of " + item.getSectionId() + " not parsed", e);
			item.mErrorCode = 3;
			return null;
		}

		// Written to the database first, then to memory, so listeners of state 3 find the feed in
		// MemoryProvider.
		DatabaseHandler dbh = new DatabaseHandler(this, item.getSectionId());
		SQLiteDatabase db = dbh.getWritableDatabase();
		dbh.updateOrInsertFromCommentFeed(db, feed);
		db.close();
		dbh.close();

		MemoryProvider.storeCommentFeed(item.getSectionId(), feed);

		item.mErrorCode = 1;
		return feed;
	}

	private static void report(ResultReceiver receiver, String sectionId, int state, int errorCode, int progress) {
		Bundle b = new Bundle();
		b.putString(RESULT_SECTION_ID, sectionId);
		b.putInt(RESULT_ERROR_CODE, errorCode);
		b.putInt(RESULT_PROGRESS, progress);
		// The result code is the UpdateEvent state.
		receiver.send(state, b);
	}

	/**
	 * ImageCacher's jobs 4 (primary images cached) and 5 (image progress) are the UpdateEvent
	 * states of the same numbers.
	 */
	private static class Progress implements ImageCacheCallback {
		private final ResultReceiver mReceiver;
		private final String mSectionId;

		Progress(ResultReceiver receiver, String sectionId) {
			mReceiver = receiver;
			mSectionId = sectionId;
		}

		@Override
		public void respond(String sectionId, int job, int percentage) {
			// The job number is sent as the state, and the stored section id replaces the
			// callback's.
			report(mReceiver, mSectionId, job, 0, percentage);
		}

		@Override
		public void respond(String sectionId, int job, int index, int percentage) {
			// The item index is dropped; only the percentage is reported.
			report(mReceiver, mSectionId, job, 0, percentage);
		}
	}
}
