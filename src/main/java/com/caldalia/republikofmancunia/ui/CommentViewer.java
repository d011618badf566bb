/*
 * Activity that hosts the comment list for one article, described by an EncappItemComment taken
 * from the launch extras or from saved state. On a fresh launch it adds a CommentList fragment,
 * resets the in-memory comment feed for the article's section and starts UpdateService to fetch
 * comments. While resumed it listens on the Otto bus, so the fragment can ask it to refresh from
 * the network or to reload from the database; the menu's refresh item also takes the network path.
 * Other screens launch it through start().
 */
package com.caldalia.republikofmancunia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.AndroidRuntimeException;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.google.analytics.tracking.android.EasyTracker;
import com.caldalia.data.memprovider.MemoryProvider;
import com.caldalia.database.AsyncGetRssFeedExtendedIntoMemProvider;
import com.caldalia.encappsulate.EncappItemComment;
import com.caldalia.fragment.CommentList;
import com.caldalia.model.CommentFeed;
import com.caldalia.otto.BusProvider;
import com.caldalia.otto.ControlRequestEvent;
import com.caldalia.republikofmancunia.R;
import com.caldalia.republikofmancunia.service.UpdateEvent;
import com.caldalia.republikofmancunia.service.UpdateService;
import com.caldalia.republikofmancunia.service.UpdateServiceResultReceiver;
import com.caldalia.theme.ThemeHelper;
import com.squareup.otto.Subscribe;

public class CommentViewer extends SherlockFragmentActivity {
	private static final String COMMENT_VIEW_ENCAPPITEM = "COMMENT_VIEW_ENCAPPITEM";
	/**
	 * Describes the article and its section; it stays null only when the activity finishes early
	 * for lack of extras.
	 */
	private EncappItemComment mEncappItem;

	/**
	 * String resource ids are reused as menu item ids, and onOptionsItemSelected matches on them.
	 */
	private int MENU_ITEM_COMMENT = R.string.comment;
	private int MENU_ITEM_REFRESH = R.string.refresh;

	private CommentList commentFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that the action bar and fragments pick it
		// up.
		ThemeHelper.setTheme(this);
		super.onCreate(savedInstanceState);
		
		// Must be requested before any content is added, which is why it comes before the fragment
		// transaction.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		final ActionBar abar = getSupportActionBar();

		// Hide the title
		abar.setDisplayShowTitleEnabled(false);
		abar.setDisplayHomeAsUpEnabled(true);
		abar.setHomeButtonEnabled(true);

		// Saved state takes priority over the intent extras; with neither there is nothing to
		// show, so the activity closes.
		Bundle b = savedInstanceState;
		if (b == null) {
			b = getIntent().getExtras();
		}
		if (b == null) {
			finish();
		} else {
			// Saved state holds the item as a parcelable, the extras as the item's bundle.
			mEncappItem = savedInstanceState == null ? new EncappItemComment(b)
					: (EncappItemComment) savedInstanceState.getParcelable(COMMENT_VIEW_ENCAPPITEM);
			abar.setLogo(mEncappItem.getLogoId(ThemeHelper.isLightTheme(this)));

			// After a recreation the fragment manager has restored the list already.
			if (savedInstanceState == null) {
				Bundle argBundle = new Bundle();
				CommentList.setupBundleForLaunch(argBundle, mEncappItem);

				// CommentList reads the item back from these arguments, which setupBundleForLaunch
				// filled.
				commentFragment = (CommentList) SherlockFragment.instantiate(this, CommentList.class.getName(), argBundle);

				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.add(android.R.id.content, commentFragment, "comments");
				ft.commit();
			}

			// The section keeps the comments of the article last fetched: an article just opened
			// starts from none and fetches its own.
			if (savedInstanceState == null) {
				MemoryProvider.storeCommentFeed(mEncappItem.getSectionId(), new CommentFeed(mEncappItem.getSectionId()));
				retrieveDataFromNetwork();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored as a parcelable, which matches the cast that onCreate uses when restoring.
		outState.putParcelable(COMMENT_VIEW_ENCAPPITEM, mEncappItem);
	}

	/**
	 * Passes the item's bundle as extras, which onCreate turns back into an EncappItemComment.
	 */
	public static void start(Context context, EncappItemComment config) {
		Intent i = new Intent(context, CommentViewer.class);
		i.putExtras(config.getBundle());
		try {
			context.startActivity(i);
		} catch (AndroidRuntimeException e) {
			// A launch failure is replaced by an exception with a fixed message, so callers see an
			// AndroidRuntimeException either way.
			throw new AndroidRuntimeException(
					"Failed to start activity com.caldalia.republikofmancunia.ui.start");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean isLightTheme = ThemeHelper.isLightTheme(this);
		
		// Refresh shows in the bar only when there is room, while comment always shows; both icons
		// follow the light or dark theme.
		menu.add(0, MENU_ITEM_REFRESH, 0, R.string.refresh)
				.setIcon(
						isLightTheme ? R.drawable.ab_light_refresh
								: R.drawable.ab_dark_refresh)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menu.add(0, MENU_ITEM_COMMENT, 0, R.string.comment)
				.setIcon(
						isLightTheme ? R.drawable.ab_light_comment
								: R.drawable.ab_dark_comment)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up in the action bar just closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == MENU_ITEM_COMMENT) {
			// nothing to do for the comment item here
		} else if (item.getItemId() == MENU_ITEM_REFRESH) {
			retrieveDataFromNetwork();
		}

		// Every branch falls through to super, and its result is returned.
		return super.onOptionsItemSelected(item);
	}

	public void onResume() {
		super.onResume();
		// Registration is tied to the resumed state and matched by the unregister in onPause, so
		// bus events are handled only while the screen is in front.
		BusProvider.getInstance().register(this);
		EasyTracker.getInstance().setContext(this);
	}

	public void onDestroy() {
		super.onDestroy();
		// onPause has normally unregistered already, so a failure of this second unregister is
		// swallowed.
		try {
			BusProvider.getInstance().unregister(this);
		} catch (Exception e) {

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	/**
	 * Build an intent for the service and start it
	 */
	private void retrieveDataFromNetwork() {
		// Created on the main thread, so the receiver's Handler delivers service results there.
		UpdateServiceResultReceiver receiver = new UpdateServiceResultReceiver(
				new Handler());

		startService(UpdateService.buildIntent(getApplicationContext(),
				receiver, mEncappItem, ControlRequestEvent.REQUEST_REFRESH_FROM_NETWORK, 1));
	}

	/**
	 * Load data from database manually
	 */
	private void retrieveDataFromDB() {
		// When the section is already held in memory, two UpdateEvents are posted for it directly;
		// otherwise an async task loads the feed from the database into MemoryProvider.
		if (MemoryProvider.hasData(mEncappItem)) {
			BusProvider.getInstance().post(
					new UpdateEvent(mEncappItem.getSectionId(),
							3, 0, 20));

			BusProvider.getInstance().post(
					new UpdateEvent(mEncappItem.getSectionId(),
							6, 0, 100));
		} else {
			new AsyncGetRssFeedExtendedIntoMemProvider(this,
					mEncappItem.getSectionId()).execute();
		}
	}

	@Subscribe
	public void onFragmentRequest(ControlRequestEvent e) {
		// Request codes other than these two are ignored.
		switch (e.getRequest()) {
		case ControlRequestEvent.REQUEST_REFRESH_FROM_NETWORK:
			retrieveDataFromNetwork();
			break;

		case ControlRequestEvent.REQUEST_REFRESH_FROM_DB:
			retrieveDataFromDB();
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

}
