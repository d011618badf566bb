/*
 * Hosts a TwitterList fragment inside a sliding-menu activity for one EncappItemTwitter and
 * coordinates its refreshes over the Otto bus. onCreate restores the item from saved state or
 * builds it from the Intent extras that start() filled, and adds the fragment only on a first
 * creation. Network refreshes from the menu or a ControlRequestEvent start UpdateService; memory
 * refreshes either post UpdateEvents or run AsyncGetTwitterIntoMemProvider. Incoming UpdateEvents
 * drive the animator, progress bar and error croutons. Picking another section in the slide menu
 * ends the activity with RESULT_SLIDE_SELECT, read back with getResultSectionId.
 */
package com.caldalia.republikofmancunia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.AndroidRuntimeException;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.google.analytics.tracking.android.EasyTracker;
import com.caldalia.animation.RefreshAnimator;
import com.caldalia.data.memprovider.MemoryProvider;
import com.caldalia.database.AsyncGetTwitterIntoMemProvider;
import com.caldalia.encappsulate.EncappItem;
import com.caldalia.encappsulate.EncappItemTwitter;
import com.caldalia.fragment.SlideMenuFragment;
import com.caldalia.fragment.TwitterList;
import com.caldalia.otto.BusProvider;
import com.caldalia.otto.ControlRequestEvent;
import com.caldalia.republikofmancunia.R;
import com.caldalia.republikofmancunia.service.UpdateEvent;
import com.caldalia.republikofmancunia.service.UpdateService;
import com.caldalia.republikofmancunia.service.UpdateServiceResultReceiver;
import com.caldalia.theme.ThemeHelper;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class TwitterViewer extends SlidingFragmentActivity {

	/**
	 * Result code set when a different section is picked in the slide menu; the chosen id travels
	 * under BUNDLE_SECTION_ID.
	 */
	public static final int RESULT_SLIDE_SELECT = 98768;

	private static final String BUNDLE_SECTION_ID = "BUNDLE_SECTION_ID";

	private final static String TWITTER_VIEW_ENCAPPITEM = "TWITTER_VIEW_ENCAPPITEM";
	private int MENU_ITEM_REFRESH = R.string.refresh;
	
	protected ListFragment mFrag;

	private EncappItemTwitter mEncappItem;

	private RefreshAnimator mRefreshAnimator;
	private TwitterList twitterFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the window is created with it.
		ThemeHelper.setTheme(TwitterViewer.this);

		super.onCreate(savedInstanceState);

		
		// The progress feature has to be requested before setContentView adds content to the
		// window.
		requestWindowFeature(Window.FEATURE_PROGRESS);

		SlideMenuFragment.addMe(this);
		
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		setContentView(R.layout.full_frame);

		// Check whether we're recreating a previously destroyed instance
		Bundle b = savedInstanceState;

		if (b == null) {
			b = getIntent().getExtras();
		}

		if (b == null) {
			finish();
		} else {
			// Saved state holds the item as a parcelable, the extras as the item's bundle.
			mEncappItem = savedInstanceState == null ? new EncappItemTwitter(b)
					: (EncappItemTwitter) savedInstanceState.getParcelable(TWITTER_VIEW_ENCAPPITEM);

			// The logo is changed only when the item gives a non-zero drawable id for the current
			// title-bar style.
			if (mEncappItem.getLogoId(ThemeHelper.isLightTitleBar(this)) != 0) {
				getSupportActionBar().setLogo(
						mEncappItem.getLogoId(ThemeHelper
								.isLightTitleBar(TwitterViewer.this)));
			}

			// After a recreation the fragment manager has restored the list already.
			if (savedInstanceState == null) {
				// A first creation builds the fragment's arguments from the item and adds it to
				// R.id.frameLayout; after a recreation twitterFragment is left null.
				Bundle argBundle = new Bundle();
				TwitterList.setupBundleForLaunch(argBundle, mEncappItem);

				twitterFragment = (TwitterList) SherlockFragment.instantiate(
						TwitterViewer.this, TwitterList.class.getName(),
						argBundle);

				// redisplay
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();

				ft.add(R.id.frameLayout, twitterFragment);

				ft.commit();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(TWITTER_VIEW_ENCAPPITEM, mEncappItem);
	}

	/**
	 * The item travels as its own bundle of extras, which onCreate turns back into an
	 * EncappItemTwitter; a failing launch is rethrown with a fixed message.
	 */
	public static void start(Activity act, EncappItemTwitter config) {
		Intent i = new Intent(act, TwitterViewer.class);
		i.putExtras(config.getBundle());

		try {
			act.startActivityForResult(i, 0);
		} catch (AndroidRuntimeException e) {
			throw new AndroidRuntimeException("Failed to start activity "
					+ "com.caldalia.republikofmancunia.ui." + "start");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean isLight = ThemeHelper.isLightTitleBar(this);

		// refresh
		menu.add(0, MENU_ITEM_REFRESH, 0, R.string.null_string)
				.setIcon(
						isLight ? R.drawable.ab_light_refresh
								: R.drawable.ab_dark_refresh)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT );

		// R.string.refresh is the same value as MENU_ITEM_REFRESH, so this finds the item just
		// added.
		mRefreshAnimator = new RefreshAnimator(this,
				menu.findItem(R.string.refresh));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == MENU_ITEM_REFRESH) {
			retrieveDataFromNetwork();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registering here and unregistering in onPause limits Subscribe callbacks to the
		// foreground; the unregister in onDestroy is wrapped because the activity is normally
		// already unregistered by then.
		BusProvider.getInstance().register(this);

		EasyTracker.getInstance().setContext(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending croutons are cancelled so none are left queued for this activity.
		Crouton.cancelAllCroutons();
		try {
			BusProvider.getInstance().unregister(this);
		}

		// may already be unregistered in onPause
		catch (Exception e) {
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	/**
	 * Only feed, feed summary and Twitter items start UpdateService; for any other type a refresh
	 * does nothing.
	 */
	private void retrieveDataFromNetwork() {
		UpdateServiceResultReceiver receiver;

		// What are we trying to refresh (item types 1, 2 and 4)
		switch (mEncappItem.getType()) {
		case EncappItem.ITEM_TYPE_FEED:
		case EncappItem.ITEM_TYPE_FEED_SUMMARY:
		case EncappItem.ITEM_TYPE_TWITTER:
			// The receiver's Handler is created on the calling thread, so results are posted back
			// to that thread's looper.
			receiver = new UpdateServiceResultReceiver(new Handler());

			startService(UpdateService.buildIntent(getApplicationContext(),
					receiver, mEncappItem, ControlRequestEvent.REQUEST_REFRESH_FROM_NETWORK, 1));
			break;
		}
	}

	private void retrieveDataFromDB() {

		// When MemoryProvider already holds data for the item, two UpdateEvents are posted
		// straight to the bus; otherwise the async task loads the section into memory first.
		if (MemoryProvider.hasData(mEncappItem)) {
			BusProvider
					.getInstance()
					.post(new UpdateEvent(mEncappItem.getSectionId(),
							3, 0, 20));

			BusProvider
					.getInstance()
					.post(new UpdateEvent(mEncappItem.getSectionId(),
							6, 0, 100));

		} else {
			new AsyncGetTwitterIntoMemProvider(
					TwitterViewer.this, mEncappItem.getSectionId()).execute();
		}
	}

	// a function control request comes in have to react to it
	// (1: refresh from network, 2: refresh from memory, 6: slide menu)
	@Subscribe
	public void onFragmentRequest(ControlRequestEvent e) {
		switch (e.getRequest()) {
		case ControlRequestEvent.REQUEST_REFRESH_FROM_NETWORK:
			retrieveDataFromNetwork();
			break;
		case ControlRequestEvent.REQUEST_REFRESH_FROM_DB:
			retrieveDataFromDB();
			break;
		// toggle() flips the sliding menu. Picking a different section, e.g. b while showing a,
		// sets RESULT_SLIDE_SELECT with b and finishes, while picking the current section only
		// toggles the menu.
		case ControlRequestEvent.REQUEST_SLIDEMENU_SELECT:
			// slide callback
			toggle();

			// do we need to select a new section ... set result then
			if (!e.getSectionId().equals(mEncappItem.getSectionId())) {
				Intent i = new Intent().putExtra(BUNDLE_SECTION_ID,
						e.getSectionId());
				setResult(RESULT_SLIDE_SELECT, i);
				finish();
			}

			break;
		default:
			break;
		}
	}

	// states: 1 refreshing, 2 error, 6 success
	@Subscribe
	public void onUpdateEvent(UpdateEvent e) {
		// Progress is scaled by 100 before it is shown, e.g. mProgress 5 sets progress 500.
		setSupportProgress(e.mProgress * 100);

		switch (e.mState) {
		case 1:

			if (mRefreshAnimator != null) {
				mRefreshAnimator.animateRefresh(true);
			}

			setSupportProgressBarVisibility(true);
			break;
		case 2:

			if (mRefreshAnimator != null) {
				mRefreshAnimator.animateRefresh(false);
			}

			setSupportProgressBarVisibility(false);

			// what type of error
			String message = "Unknown error code: " + e.mErrorCode;

			// Error codes 2, 3 and 4 get fixed messages; any other code keeps the default, e.g. 7
			// shows "Unknown error code: 7".
			switch (e.mErrorCode) {
			case 2:
				message = "Internet connection is not available, try later";
				break;
			case 3:
				message = "Couldn't get the latest updates, are you connected to the internet?";
				break;
			case 4:
				message = "Something went wrong, ensure you are connected and try again";
				break;
			}

			setSupportProgress(e.mProgress);
			// The message is shown as an ALERT crouton; cancelAllCroutons in onDestroy clears any
			// that are still queued.
			Crouton.makeText(this, message, Style.ALERT).show();
			break;
		case 6:

			if (mRefreshAnimator != null) {
				mRefreshAnimator.animateRefresh(false);
			}

			setSupportProgressBarVisibility(false);
			break;
		}
	}

	/**
	 * Reads the chosen section from the result Intent's extras bundle; a missing key gives null.
	 */
	public static String getResultSectionId(Bundle b) {
		return b.getString(BUNDLE_SECTION_ID);
	}
	
	/**
	 * Analytics tracking starts in onStart and stops in onStop.
	 */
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
