/*
 * doInBackground opens a per-section DatabaseHandler, reads the stored feed, and closes the
 * database and the handler. Only then does it store a non-null result. onPostExecute runs on the
 * UI thread afterwards, whether or not anything was stored.
 */
package com.caldalia.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.caldalia.data.memprovider.MemoryProvider;
import com.caldalia.otto.BusProvider;
import com.caldalia.republikofmancunia.service.UpdateEvent;
import com.caldalia.rss.RssFeedExtended;

/**
 * Loads a section's RSS feed from its database into MemoryProvider, then posts UpdateEvents 3
 * (data in memory) and 6 (done) on the bus. A section with nothing stored yet leaves
 * MemoryProvider as it was.
 */
public class AsyncGetRssFeedExtendedIntoMemProvider extends AsyncTask<Void, Void, Void> {

	private final Context mContext;
	private final String mSectionId;

	public AsyncGetRssFeedExtendedIntoMemProvider(Context ctx, String sectionId) {
		mContext = ctx;
		mSectionId = sectionId;
	}

	@Override
	protected Void doInBackground(Void... params) {
		DatabaseHandler dbh = new DatabaseHandler(mContext, mSectionId);
		SQLiteDatabase db = dbh.getReadableDatabase();
		RssFeedExtended feed = dbh.getRssFeedExtended(mContext, db);
		// Both are closed before the feed is handed on, so the database is released even when the
		// feed is null.
		db.close();
		dbh.close();

		if (feed != null) {
			MemoryProvider.storeRssFeed(mContext, mSectionId, feed);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Posted from the UI thread, so subscribers such as RssViewPager redraw on it; both events
		// go out even when nothing was loaded.
		BusProvider.getInstance().post(new UpdateEvent(mSectionId, 3, 0, 20));
		BusProvider.getInstance().post(new UpdateEvent(mSectionId, 6, 0, 100));
	}
}
