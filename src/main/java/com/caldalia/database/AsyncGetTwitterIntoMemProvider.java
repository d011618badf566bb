/*
 * Reads every stored tweet of the section, ordered by the pub-date column descending, and then
 * closes the handler. The result goes into MemoryProvider only when it holds at least one tweet.
 * onPostExecute then posts the two events on the UI thread regardless.
 */
package com.caldalia.database;

import android.content.Context;
import android.os.AsyncTask;

import com.caldalia.data.memprovider.MemoryProvider;
import com.caldalia.otto.BusProvider;
import com.caldalia.republikofmancunia.service.UpdateEvent;
import com.caldalia.twitter.TwitterFeed;

/**
 * Loads a section's tweets from its database into MemoryProvider, newest first, then posts
 * UpdateEvents 3 (data in memory) and 6 (done) on the bus. A section with no tweets stored yet
 * leaves MemoryProvider as it was.
 */
public class AsyncGetTwitterIntoMemProvider extends AsyncTask<Void, Void, Void> {

	private final Context mContext;
	private final String mSectionId;

	public AsyncGetTwitterIntoMemProvider(Context ctx, String sectionId) {
		mContext = ctx;
		mSectionId = sectionId;
	}

	@Override
	protected Void doInBackground(Void... params) {
		DatabaseHandler dbh = new DatabaseHandler(mContext, mSectionId);
		TwitterFeed feed = dbh.getAllTwitterItem(null, null, DatabaseHandler.COLUMN_TWITTER_PUB_DATE + " DESC", null);
		dbh.close();

		if (feed.size() > 0) {
			MemoryProvider.storeTwitterFeed(mSectionId, feed);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Listeners redraw on these even when no tweet was found, so a section with nothing stored
		// still stops waiting.
		BusProvider.getInstance().post(new UpdateEvent(mSectionId, 3, 0, 20));
		BusProvider.getInstance().post(new UpdateEvent(mSectionId, 6, 0, 100));
	}
}
