/*
 * Holds one debug button that deletes the first cached story of the ladyarse section from that
 * section's database, then drops the section's in-memory feed, reporting the result in a crouton.
 * Croutons still queued are cancelled when the fragment is destroyed.
 */
package com.caldalia.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.caldalia.data.memprovider.MemoryProvider;
import com.caldalia.database.DatabaseHandler;
import com.caldalia.republikofmancunia.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class Debug extends SherlockFragment  {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.debug, container, false);
			Button deleteRecentBlog = (Button) v.findViewById(R.id.btnDebug);
			deleteRecentBlog.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Both checks run before get(0), so an absent or empty feed shows an alert
					// instead of throwing.
					if (!MemoryProvider.getRssFeedExists("ladyarse")
							|| MemoryProvider.getRssFeed("ladyarse").rssItemList.isEmpty()) {
						Crouton.makeText(getSherlockActivity(), "No cached item to delete", Style.ALERT).show();
						return;
					}
					long _id = MemoryProvider.getRssFeed("ladyarse").rssItemList.get(0)._id;
					DatabaseHandler dbh = new DatabaseHandler(getActivity(), "ladyarse");
					dbh.deleteRssItemExtended(dbh.getWritableDatabase(), _id);
					// Closed straight after the single delete; each click creates a new handler.
					dbh.close();
					MemoryProvider.clearRssFeed("ladyarse");
					Crouton.makeText(getSherlockActivity(), "Deleting id " + _id
							, Style.CONFIRM).show();
				}
			});
		return v;
	}

	@Override
	public void onDestroy() {
		Crouton.cancelAllCroutons();
		super.onDestroy();
	}
}
