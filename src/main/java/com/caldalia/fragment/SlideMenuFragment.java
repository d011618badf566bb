/*
 * Builds the sliding menu from EncappConfig's slide menu items and shows, for each section, its
 * logo for the current theme, its title and its unread count. addMe places the fragment behind a
 * SlidingFragmentActivity. A tap posts a slide-menu select request on the bus, carrying the
 * section id. setResultSectionId lets a viewer activity hand a chosen section back to its caller.
 * While the fragment is resumed it stays registered on the bus, so rows are redrawn whenever
 * section data reaches memory.
 */
package com.caldalia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappItem;
import com.caldalia.otto.BusProvider;
import com.caldalia.otto.ControlRequestEvent;
import com.caldalia.republikofmancunia.R;
import com.caldalia.republikofmancunia.service.UpdateEvent;
import com.caldalia.republikofmancunia.ui.TwitterViewer;
import com.caldalia.rss.RssUtils;
import com.caldalia.theme.ThemeHelper;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.squareup.otto.Subscribe;

/**
 * The slide menu: one row per section of EncappConfig.getEncappSlideMenuItems(), with its slide
 * logo, title and unread count. A tap posts ControlRequestEvent 6 with the section id; the host
 * activity decides what to do with it.
 */
public class SlideMenuFragment extends SherlockListFragment {

	/**
	 * The extra TwitterViewer.getResultSectionId reads, so every viewer hands a section back to
	 * Launch the same way.
	 */
	private static final String BUNDLE_SECTION_ID = "BUNDLE_SECTION_ID";

	/** How much of the content stays on screen while the menu shows. */
	private static final int BEHIND_OFFSET_DP = 60;

	/**
	 * Created in onActivityCreated; onResume and onUpdateEvent use it, so they rely on that step
	 * having run first.
	 */
	private SlideMenuAdapter mAdapter;

	/**
	 * Puts the slide menu behind the activity. Call it in onCreate; the fragment manager adds the
	 * menu once the activity starts.
	 */
	public static void addMe(SlidingFragmentActivity activity) {
		activity.setBehindContentView(R.layout.menu_frame);
		// The offset is converted from dp to pixels; at a density of 2.0 the 60 dp become 120 px
		// of content left showing.
		activity.getSlidingMenu().setBehindOffset(
				(int) (BEHIND_OFFSET_DP * activity.getResources().getDisplayMetrics().density));

		// replace keeps at most one menu fragment in the frame; commit runs later, so the menu
		// appears only once the transaction executes.
		activity.getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, new SlideMenuFragment()).commit();
	}

	/**
	 * Sets the activity's result to TwitterViewer.RESULT_SLIDE_SELECT with the section, which the
	 * caller (Launch) then shows.
	 */
	public static void setResultSectionId(Activity activity, String sectionId) {
		// The same key must be used when the result is read back.
		Intent i = new Intent().putExtra(BUNDLE_SECTION_ID, sectionId);
		activity.setResult(TwitterViewer.RESULT_SLIDE_SELECT, i);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new SlideMenuAdapter();
		setListAdapter(mAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Articles read elsewhere change the unread counts.
		mAdapter.notifyDataSetChanged();
		// Registered only between onResume and onPause, so updates that arrive while paused are
		// missed; the refresh above covers them.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The position is the menu item's index, because the adapter lists the items in
		// EncappConfig order with no header row.
		ControlRequestEvent.post(ControlRequestEvent.REQUEST_SLIDEMENU_SELECT, EncappConfig.getSlideMenuItem(position).getSectionId());
	}

	/**
	 * A section stored in memory has a new unread count.
	 */
	@Subscribe
	public void onUpdateEvent(UpdateEvent e) {
		// Only state 3, data in memory, can change an unread count; all other states are ignored.
		if (e.mState == 3) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private class SlideMenuAdapter extends BaseAdapter {

		public int getCount() {
			// Count and items are read from EncappConfig on every call, so the list always follows
			// the configuration.
			return EncappConfig.getSlideMenuCount();
		}

		public Object getItem(int position) {
			return EncappConfig.getSlideMenuItem(position);
		}

		public long getItemId(int position) {
			// The id is simply the position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; a new row is inflated with attachToRoot false, because the
			// ListView attaches it itself.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.slide_menu_item,
						parent, false);
			}
			EncappItem item = EncappConfig.getSlideMenuItem(position);
			// The count is read again each time a row is drawn, which is why notifyDataSetChanged
			// is enough to refresh it.
			int unread = RssUtils.getUnreadCount(getActivity(), item.getSectionId());

			((ImageView) convertView.findViewById(R.id.ivImage)).setImageResource(item
					.getSlideLogo(ThemeHelper.isLightTheme(getActivity())));
			((TextView) convertView.findViewById(R.id.tvLabel)).setText(item.getTitle());

			TextView tvUnread = (TextView) convertView.findViewById(R.id.tvUnread);
			tvUnread.setText(String.valueOf(unread));
			// Zero hides the badge; 5 shows "5".
			tvUnread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
