/*
 * Shows one Twitter item's feed as a list of tweets, with an author line as a non-selectable
 * header. The item is rebuilt from the launch arguments on first creation and from saved state
 * after that. onViewCreated adds the header and draws. onResume registers on the bus, then either
 * requests a load from the database or draws at once and posts draw-complete. Each draw, in
 * setTwitterData, fills the header and sets a fresh TwitterListAdapter from the feed in
 * MemoryProvider. Rows get fonts, a relative time and an optional avatar.
 */
package com.caldalia.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.caldalia.data.memprovider.MemoryProvider;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappItemTwitter;
import com.caldalia.fonts.LocalFont;
import com.caldalia.otto.BusProvider;
import com.caldalia.otto.ControlRequestEvent;
import com.caldalia.republikofmancunia.R;
import com.caldalia.republikofmancunia.service.UpdateEvent;
import com.caldalia.twitter.TwitterFeed;
import com.caldalia.twitter.TwitterItem;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Date;

import org.ocpsoft.pretty.time.PrettyTime;

/**
 * Shows the tweets of one Twitter item, under a line about the feed's author. They are read from
 * MemoryProvider by the item's section id and redrawn when an UpdateEvent with state 3 or 6
 * arrives.
 */
public class TwitterList extends SherlockListFragment {
	/**
	 * Used only for saved instance state; launch arguments carry the item's own bundle keys
	 * instead.
	 */
	public static final String BUNDLE_FRAGMENT_ENCAPPITEM = "com.caldalia.fragment.twitterlist.encappitem";
	/**
	 * Formats each tweet's time relative to now.
	 */
	private PrettyTime timeFormat = new PrettyTime();
	/**
	 * Set in onCreate and used by every later lifecycle step, so it is never null after onCreate.
	 */
	private EncappItemTwitter mItem = null;
	/**
	 * Kept from onCreateView; both the header and the rows are inflated with it.
	 */
	private LayoutInflater mInflater;
	/**
	 * Also serves as the sign that a view exists: non-null from onViewCreated until onDestroyView.
	 */
	private View mAuthorLine = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Saved state takes precedence over the arguments.
			mItem = savedInstanceState.getParcelable(BUNDLE_FRAGMENT_ENCAPPITEM);
		} else {
			mItem = new EncappItemTwitter(getArguments());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		return inflater.inflate(R.layout.twitter_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The author line goes in as a list header, which must be added before any adapter is set.
		mAuthorLine = mInflater.inflate(R.layout.twitter_author, getListView(), false);
		getListView().addHeaderView(mAuthorLine, null, false);
		setTwitterData();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so that setTwitterData does nothing while no view exists.
		mAuthorLine = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered before any request is posted, so an UpdateEvent answering it reaches this
		// fragment.
		BusProvider.getInstance().register(this);

		// Without data, a load is requested and drawing waits for the UpdateEvent.
		if (!MemoryProvider.hasData(mItem)) {
			// The answer comes back as an UpdateEvent, which onUpdateEvent turns into a draw.
			ControlRequestEvent.post(ControlRequestEvent.REQUEST_REFRESH_FROM_DB, mItem.getSectionId());
		} else {
			setTwitterData();
			// Posted only after a draw from data already in memory.
			ControlRequestEvent.post(ControlRequestEvent.NOTIFY_DRAW_COMPLETE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Events that arrive while paused are not received; the next onResume draws from memory
		// instead.
		BusProvider.getInstance().unregister(this);
	}

	@Subscribe
	public void onUpdateEvent(UpdateEvent e) {
		switch (e.mState) {
		// States 3 (data in memory) and 6 (done) redraw. The event's section id is not checked, so
		// an update for any section redraws this list.
		case 3:
		case 6:
			setTwitterData();
			break;
		default:
			break;
		}
	}

	/**
	 * Skipped until the list view exists, because bus events can arrive before it does.
	 */
	private void setTwitterData() {
		if (mAuthorLine == null) {
			return;
		}
		TwitterFeed feed = MemoryProvider.getTwitterFeed(mItem.getSectionId());
		// With no feed the list is empty and only the header shows.
		ArrayList<TwitterItem> tweets = (feed == null) ? new ArrayList<TwitterItem>() : feed.twitterList;

		// The author details are only known once a tweet by the named user has been read.
		TextView author = (TextView) mAuthorLine.findViewById(R.id.tvTwitterFeedAuthor);
		TextView authorDesc = (TextView) mAuthorLine.findViewById(R.id.tvTwitterFeedAuthorDesc);
		author.setTypeface(LocalFont.getInstance(getActivity()).getTypeface(LocalFont.TYPEFACE_BOLD_CONDENSED));
		authorDesc.setTypeface(LocalFont.getInstance(getActivity()).getTypeface(LocalFont.TYPEFACE_ITALIC));
		// Without author details the configured name is shown; with author "name" and 120
		// followers the line reads "@name - 120 followers".
		if (feed == null || feed.author == null) {
			author.setText("@" + mItem.getTwitterName());
			authorDesc.setVisibility(View.GONE);
		} else {
			author.setText("@" + feed.author + " - " + feed.followers + " followers");
			authorDesc.setText(feed.authorDesc);
			authorDesc.setVisibility(View.VISIBLE);
		}

		// A new adapter replaces the old one on every draw, rather than the old one being
		// notified.
		setListAdapter(new TwitterListAdapter(getSherlockActivity(), R.layout.twitter_item, tweets));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that onCreate can restore the item without reading the arguments.
		outState.putParcelable(BUNDLE_FRAGMENT_ENCAPPITEM, mItem);
	}

	/**
	 * Helper to setup an arguments bundle for launching the fragment
	 * @param argBundle existing bundle of args
	 * @param encappItem encapItem launch args to add to bundle
	 */
	public static void setupBundleForLaunch(Bundle argBundle, EncappItemTwitter encappItem) {
		// The item's bundle is merged in so onCreate can rebuild it from getArguments().
		argBundle.putAll(encappItem.getBundle());
	}

	private class TwitterListAdapter extends ArrayAdapter<TwitterItem> {
		/**
		 * Row layout passed in by setTwitterData.
		 */
		int layoutId;

		public TwitterListAdapter(Context context, int layoutResourceId, ArrayList<TwitterItem> tweets) {
			super(context, layoutResourceId, tweets);
			this.layoutId = layoutResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			// The ViewHolder is kept in the tag, so the lookups and font setup happen once per row
			// view, not once per bind.
			if (convertView == null) {
				convertView = mInflater.inflate(layoutId, parent, false);
				holder = new ViewHolder();
				holder.author = (TextView) convertView.findViewById(R.id.tvTwitterAuthor);
				holder.pubDate = (TextView) convertView.findViewById(R.id.tvTwitterPubDate);
				holder.tweet = (TextView) convertView.findViewById(R.id.tvTwitterTweet);
				holder.avatar = (ImageView) convertView.findViewById(R.id.tvTwitterAvatar);
				holder.author.setTypeface(LocalFont.getInstance(getContext()).getTypeface(LocalFont.TYPEFACE_BOLD_CONDENSED));
				holder.pubDate.setTypeface(LocalFont.getInstance(getContext()).getTypeface(LocalFont.TYPEFACE_ITALIC));
				holder.tweet.setTypeface(LocalFont.getInstance(getContext()).getTypeface(LocalFont.TYPEFACE_REGULAR));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			TwitterItem item = getItem(position);
			holder.author.setText(item.author);
			// pubDate is treated as milliseconds since the epoch, as Date(long) expects.
			holder.pubDate.setText(timeFormat.format(new Date(item.pubDate)));
			holder.tweet.setText(item.tweet);

			// The avatar is the tweet's primary image; the item decides whether it is shown.
			if (mItem.isShowIcon()) {
				holder.avatar.setVisibility(View.VISIBLE);
				String url = item.getPrimaryImage();
				// A null or empty URL shows the broken image directly, without a load.
				if (url == null || url.length() == 0) {
					holder.avatar.setImageResource(R.drawable.image_broken);
				} else {
					// AQuery loads the URL into the avatar, caching it in memory and on file, with
					// no target width and the broken image as the fallback.
					EncappConfig.getAquery(getContext()).id(holder.avatar)
							.image(url, true, true, 0, R.drawable.image_broken);
				}
			} else {
				// GONE rather than INVISIBLE, so the text takes up the avatar's space.
				holder.avatar.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Caches one row's views.
	 */
	private class ViewHolder {
		TextView author;
		TextView pubDate;
		TextView tweet;
		ImageView avatar;
	}
}
