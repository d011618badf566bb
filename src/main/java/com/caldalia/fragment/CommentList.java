package com.caldalia.fragment;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.androidquery.AQuery;
import com.caldalia.data.memprovider.MemoryProvider;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappItemComment;
import com.caldalia.fonts.LocalFont;
import com.caldalia.model.Comment;
import com.caldalia.otto.BusProvider;
import com.caldalia.otto.ControlRequestEvent;
import com.caldalia.republikofmancunia.R;
import com.caldalia.republikofmancunia.service.UpdateEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Date;

import org.ocpsoft.pretty.time.PrettyTime;

/**
 * Shows the comments for one item. They are read from MemoryProvider by the item's section id and
 * reloaded when an UpdateEvent with state 3 arrives.
 */
public class CommentList extends SherlockListFragment {
	public static final String BUNDLE_FRAGMENT_ENCAPPITEM = "com.caldalia.fragment.encappitem";
	private PrettyTime timeFormat;
	private CommentListAdapter mAdapter;
	private EncappItemComment mItem;
	private LayoutInflater mInflater;
	private View mLayout;

	/**
	 * mItem stays null until onCreate reads it from the saved state or the arguments.
	 */
	public CommentList() {
		super();
		timeFormat = new PrettyTime();
		mItem = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readItem(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mInflater = inflater;
		mLayout = mInflater.inflate(R.layout.twitter_list, container, false);

		// mItem is read again here, replacing the copy from onCreate. It must be set before
		// setCommentData uses its section id.
		readItem(savedInstanceState);
		
		setCommentData();
		return mLayout;
	}

	/**
	 * A saved state takes priority over the launch arguments. A saved bundle without the key
	 * yields a null mItem, and setCommentData then throws.
	 */
	private void readItem(Bundle savedInstanceState) {
		/*
		 * restore the item from the saved state if we are being restored,
		 * otherwise read it from the launch arguments
		 */

		if (savedInstanceState != null) {
			mItem = savedInstanceState
					.getParcelable(BUNDLE_FRAGMENT_ENCAPPITEM);
		} else {
			mItem = new EncappItemComment(getArguments());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered before the request, so the UpdateEvent answering it reaches this list.
		BusProvider.getInstance().register(this);
		ControlRequestEvent.post(ControlRequestEvent.REQUEST_REFRESH_FROM_DB);
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
	}

	@Subscribe
	public void onUpdateEvent(UpdateEvent e) {
		switch (e.mState) {
		// State 3 rebuilds the adapter from MemoryProvider. Every other state is ignored.
		case 3: {
			setCommentData();
		}
			break;
		default:
			break;

		}
	}

	private void setCommentData() {
		ArrayList<Comment> comments = null;
		// A section with no cached feed gets an empty list, so the list shows no rows instead of
		// failing.
		if (MemoryProvider.getCommentFeedExists(mItem.getSectionId())) {
			comments = MemoryProvider.getCommentFeed(mItem
					.getSectionId()).commentList;
		} else {
			comments = new ArrayList<Comment>();
		}
		// A fresh adapter is set on every refresh. The adapter's observer methods are empty, so
		// notifyDataSetChanged alone would not redraw the list.
		mAdapter = new CommentListAdapter(getSherlockActivity(),
				R.layout.twitter_item, comments);
		setListAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(BUNDLE_FRAGMENT_ENCAPPITEM, mItem);
	}

	public static void setupBundleForLaunch(Bundle b, EncappItemComment pItem) {
		b.putAll(pItem.getBundle());
	}

	private class CommentListAdapter extends ArrayAdapter<Comment> {
		int layoutId = 0;
		ArrayList<Comment> commentList;

		public CommentListAdapter(Context context, int layoutResourceId,
				ArrayList<Comment> comments) {
			// The super class only gets a one-element placeholder array. Count, item and id are
			// all overridden to read commentList, so ArrayAdapter's add, remove and clear never
			// change what is shown.
			super(context, layoutResourceId, new Comment[1]);
			this.layoutId = layoutResourceId;
			this.commentList = comments;
		}

		/**
		 * <p>
		 * Returns the number of types of Views that will be created by
		 * {@link #getView(int, android.view.View, android.view.ViewGroup)}.
		 * Each type represents a set of views that can be converted in
		 * {@link #getView(int, android.view.View, android.view.ViewGroup)}. If
		 * the adapter always returns the same type of View for all items, this
		 * method should return 1.
		 * </p>
		 * 
		 * @return The number of types Views that will be created by this adapter
		 */
		public int getViewTypeCount() {
			return 1;
		}

		/**
		 * Indicates whether the item ids are stable across changes to the
		 * underlying data.
		 * 
		 * @return True if the same id always refers to the same object.
		 */
		public boolean hasStableIds() {
			// This relies on each Comment's _id being unique within the list.
			return true;
		}

		/**
		 * Indicates whether this adapter contains no data.
		 * 
		 * @return True if this adapter contains no data, False otherwise
		 */
		public boolean isEmpty() {
			return (getCount() == 0);
		}

		/**
		 * Observers are never stored, so the ListView is never told about data changes. New data
		 * shows only when a new adapter is set.
		 */
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {

		}

		/**
		 * Indicates whether all the items in this adapter are enabled. If true
		 * is returned, all items are enabled and respond to click events.
		 * 
		 * @return True if all items are enabled, false otherwise.
		 */

		public boolean areAllItemsEnabled() {
			return true;
		}

		/**
		 * Returns true if the item at the specified position is not a separator.
		 * (A separator is a non-selectable, non-clickable item).
		 * 
		 * @return True if the item is not a separator
		 */
		public boolean isEnabled(int position) {
			return true;
		}

		public int getCount() {
			// A null list counts as empty, so getItem and getItemId are never called on it.
			return (commentList == null) ? 0 : commentList.size();
		}

		public Comment getItem(int position) {
			return commentList.get(position);
		}

		public long getItemId(int position) {
			return commentList.get(position)._id;
		}

		/**
		 * <p>
		 * Returns the type of View that will be created by
		 * {@link #getView(int, android.view.View, android.view.ViewGroup)} for the
		 * specified item.
		 * </p>
		 * 
		 * @param position
		 *          The position of the item within the adapter's data set whose
		 *          view type we want.
		 * @return An integer representing the type of View. Two views should share
		 *         the same type if one can be converted to the other in
		 *         {@link #getView(int, android.view.View, android.view.ViewGroup)}.
		 *         Note: Integers must be in the range 0 to {@link #getViewTypeCount}
		 * - 1.
		 *         {@link android.widget.Adapter#IGNORE_ITEM_VIEW_TYPE} can also be
		 *         returned.
		 * @see #getViewTypeCount()
		 * @see android.widget.Adapter#IGNORE_ITEM_VIEW_TYPE
		 */
		public int getItemViewType(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				// A new row is inflated only when there is none to recycle. Recycled rows reuse
				// the holder stored in their tag, which is set below each time.
				convertView = mInflater.inflate(layoutId, null);
				holder.author = (TextView) convertView
						.findViewById(R.id.tvTwitterAuthor);
				holder.pubDate = (TextView) convertView
						.findViewById(R.id.tvTwitterPubDate);
				holder.tweet = (TextView) convertView
						.findViewById(R.id.tvTwitterTweet);
				holder.avatar = (ImageView) convertView
						.findViewById(R.id.tvTwitterAvatar);
				// Fonts are applied once per inflated row. Recycled rows keep them.
				holder.setFonts(getActivity());
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Comment item = commentList.get(position);
			holder.author.setText(item.name);
			// pubDate is taken as milliseconds since the epoch. PrettyTime renders it as relative
			// text, such as "3 minutes ago".
			holder.pubDate.setText(timeFormat.format(new Date(item.pubDate)));
			// Content is parsed as HTML, so its tags render as formatting instead of showing as
			// text.
			holder.tweet.setText(Html.fromHtml(item.content));
			loadImage(holder.avatar, item.getPrimaryImage(), item._id);

			convertView.setTag(holder);
			return convertView;
		}

		/*
		 * Deferred loading of avatar images, run once the view has been laid out.
		 */
		private class DeferredImageLoader implements Runnable {

			ImageView v;
			String url;

			public DeferredImageLoader(ImageView v, String url, long id) {
				super();
				this.v = v;
				this.url = url;
			}

			/**
			 * This runs from a post, after layout, so the view is usually measured. Only the width
			 * is passed to AQuery, as the target width. If either side is unmeasured (0 or less),
			 * 300 is used.
			 */
			public void run() {
				int w = v.getMeasuredWidth();
				int h = v.getMeasuredHeight();
				if ((w <= 0) || (h <= 0)) {
					w = 300;
				}
				AQuery aq = EncappConfig.getAquery(getActivity());
				// Memory and file caching are on. R.drawable.image_broken is shown if the download
				// fails.
				aq.id(v).policy(AQuery.CACHE_PERSISTENT)
						.image(url, true, true, w, R.drawable.image_broken,
								EncappConfig.getLoadingImage(), 0, 0);

			}
		}

		public void loadImage(ImageView v, String url, long id) {
			// A null or empty URL shows the broken-image drawable at once, with no request made.
			if ((url == null) || (url.length() == 0)) {
				v.setImageResource(R.drawable.image_broken);
			} else {
				v.post(new DeferredImageLoader(v, url, id));
			}

		}

		class ViewHolder {
			TextView author;
			TextView pubDate;
			TextView tweet;
			ImageView avatar;

			public void setFonts(Context ctx) {
				author.setTypeface(LocalFont.getInstance(ctx).getTypeface(
						LocalFont.TYPEFACE_BOLD_CONDENSED));
				pubDate.setTypeface(LocalFont.getInstance(ctx).getTypeface(
						LocalFont.TYPEFACE_ITALIC));
				tweet.setTypeface(LocalFont.getInstance(ctx).getTypeface(
						LocalFont.TYPEFACE_REGULAR));
			}
		}


	}
}
