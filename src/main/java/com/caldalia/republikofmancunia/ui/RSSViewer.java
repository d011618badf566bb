package com.caldalia.republikofmancunia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.AndroidRuntimeException;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.caldalia.animation.RefreshAnimator;
import com.caldalia.data.memprovider.MemoryProvider;
import com.caldalia.database.AsyncGetRssFeedExtendedIntoMemProvider;
import com.caldalia.database.AsyncGetTwitterIntoMemProvider;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappConfigBase;
import com.caldalia.encappsulate.EncappItem;
import com.caldalia.encappsulate.EncappItemRSSSummary;
import com.caldalia.fragment.SlideMenuFragment;
import com.caldalia.otto.BusProvider;
import com.caldalia.otto.ControlRequestEvent;
import com.caldalia.otto.RefreshSpinnerBusEvent;
import com.caldalia.republikofmancunia.R;
import com.caldalia.republikofmancunia.service.UpdateEvent;
import com.caldalia.republikofmancunia.service.UpdateService;
import com.caldalia.republikofmancunia.service.UpdateServiceResultReceiver;
import com.caldalia.theme.ThemeHelper;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashSet;

/**
 * Shows one section on its own, outside Launch's tabs, with the slide menu behind it: an RSS feed
 * (the About demo, a feed of the grid or the slide menu), or any other section with no viewer of
 * its own (summary, web page, local page, grid). The item's display fragment gets the item's
 * bundle as its arguments. A section picked in the slide menu is handed back to Launch.
 */
public class RSSViewer extends SlidingFragmentActivity {

	private static final String RSS_VIEW_ENCAPPITEM = "RSS_VIEW_ENCAPPITEM";

	private int MENU_ITEM_REFRESH = R.string.refresh;

	private EncappItem mEncappItem;

	private RefreshAnimator mRefreshAnimator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate() so it applies to the window.
		ThemeHelper.setTheme(this);
		super.onCreate(savedInstanceState);

		SlideMenuFragment.addMe(this);

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		setContentView(R.layout.full_frame);

		// The intent keeps the item when the activity is recreated, and the fragment manager then
		// restores the fragment itself.
		mEncappItem = getIntent().getParcelableExtra(RSS_VIEW_ENCAPPITEM);

		// A logo id of 0 means there is no logo, so the default is kept.
		if (mEncappItem.getLogoId(ThemeHelper.isLightTitleBar(this)) != 0) {
			getSupportActionBar().setLogo(mEncappItem.getLogoId(ThemeHelper.isLightTitleBar(this)));
		}

		if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.frameLayout,
							Fragment.instantiate(this, mEncappItem.getDisplayClass().getName(),
									mEncappItem.getBundle())).commit();
			// a test drive (About) opens on the feed just typed
			if (EncappConfigBase.ENCAPP_DEMO_ITEM.equals(mEncappItem.getSectionId())) {
				sFetchedAtStart.add(mEncappItem.getSectionId());
				retrieveDataFromNetwork(this, mEncappItem);
			}
		}
	}

	public static void start(Activity act, EncappItem item) {
		Intent i = new Intent(act, RSSViewer.class);
		i.putExtra(RSS_VIEW_ENCAPPITEM, item);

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

		menu.add(0, MENU_ITEM_REFRESH, 0, R.string.null_string)
				.setIcon(isLight ? R.drawable.ab_light_refresh : R.drawable.ab_dark_refresh)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		mRefreshAnimator = new RefreshAnimator(this, menu.findItem(MENU_ITEM_REFRESH));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == MENU_ITEM_REFRESH) {
			retrieveDataFromNetwork(this, mEncappItem);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The bus is registered only between onResume and onPause.
		BusProvider.getInstance().register(this);
		EasyTracker.getInstance().setContext(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending croutons are cancelled so none try to show over a destroyed activity.
		Crouton.cancelAllCroutons();
	}

	/**
	 * 1 and 2 load this section (or the one named), 3, 4 and 6 hand another section back to
	 * Launch, 5 hides the slide menu.
	 */
	@Subscribe
	public void onFragmentRequest(ControlRequestEvent e) {
		switch (e.getRequest()) {
		case ControlRequestEvent.REQUEST_REFRESH_FROM_NETWORK:
			retrieveDataFromNetwork(this, mEncappItem);
			break;
		case ControlRequestEvent.REQUEST_REFRESH_FROM_DB:
			retrieveDataFromDB(this, e.getSectionId() == null ? mEncappItem : EncappConfig.getItem(e.getSectionId()));
			break;
		case ControlRequestEvent.REQUEST_SLIDEMENU_SELECT:
			toggle();
			// fall through: a different section is shown by Launch
		case ControlRequestEvent.REQUEST_SELECT_TAB:
		case ControlRequestEvent.REQUEST_QUIT_TO_MAIN:
			if (e.getSectionId() != null && !e.getSectionId().equals(mEncappItem.getSectionId())) {
				SlideMenuFragment.setResultSectionId(this, e.getSectionId());
				finish();
			}
			break;
		case ControlRequestEvent.REQUEST_HIDE_SLIDEMENU:
			showContent();
			break;
		default:
			break;
		}
	}

	@Subscribe
	public void onUpdateEvent(UpdateEvent e) {
		showUpdate(this, mRefreshAnimator, e);
	}

	/**
	 * A web page tells whether it is loading.
	 */
	@Subscribe
	public void onRefreshSpinner(RefreshSpinnerBusEvent e) {
		if (mRefreshAnimator != null) {
			mRefreshAnimator.animateRefresh(e.spinning);
		}
	}

	/**
	 * Refreshes a section from the network through UpdateService, which reports on the bus. A
	 * web page reloads itself on state 1; other types have nothing to refresh.
	 */
	static void retrieveDataFromNetwork(Context ctx, EncappItem item) {
		switch (item.getType()) {
		case EncappItem.ITEM_TYPE_FEED:
		case EncappItem.ITEM_TYPE_FEED_SUMMARY:
		case EncappItem.ITEM_TYPE_TWITTER:
		case EncappItem.ITEM_TYPE_COMMENT:
			ctx.startService(UpdateService.buildIntent(ctx.getApplicationContext(),
					new UpdateServiceResultReceiver(new Handler()), item, ControlRequestEvent.REQUEST_REFRESH_FROM_NETWORK, 1));
			break;
		case EncappItem.ITEM_TYPE_WEB:
			BusProvider.getInstance().post(new UpdateEvent(item.getSectionId(), 1, 0, 0));
			break;
		default:
			break;
		}
	}

	/**
	 * Puts a section's stored data in memory. When it is there already, the events are posted
	 * straight away; otherwise it is loaded in the background, which posts them when done. A
	 * summary loads both of its sections.
	 */
	static void retrieveDataFromDB(Context ctx, EncappItem item) {
		if (MemoryProvider.hasData(item)) {
			BusProvider.getInstance().post(new UpdateEvent(item.getSectionId(), 3, 0, 20));
			BusProvider.getInstance().post(new UpdateEvent(item.getSectionId(), 6, 0, 100));
		} else {
			switch (item.getType()) {
			case EncappItem.ITEM_TYPE_FEED:
				new AsyncGetRssFeedExtendedIntoMemProvider(ctx, item.getSectionId()).execute();
				break;
			case EncappItem.ITEM_TYPE_FEED_SUMMARY:
				retrieveDataFromDB(ctx, EncappConfig.getItem(((EncappItemRSSSummary) item).getSummarySection1()));
				retrieveDataFromDB(ctx, EncappConfig.getItem(((EncappItemRSSSummary) item).getSummarySection2()));
				break;
			case EncappItem.ITEM_TYPE_TWITTER:
				new AsyncGetTwitterIntoMemProvider(ctx, item.getSectionId()).execute();
				break;
			default:
				break;
			}
		}
	}

	/** Sections fetched from the network because nothing of them was stored yet. */
	private static HashSet<String> sFetchedAtStart = new HashSet<String>();

	/**
	 * Shows an update on the refresh item (states 1 refreshing, 2 error, 6 done) and an error as a
	 * crouton. A section still without data when done (nothing stored yet) is fetched from the
	 * network, once per run.
	 */
	static void showUpdate(Activity activity, RefreshAnimator refreshAnimator, UpdateEvent e) {
		switch (e.mState) {
		case 1:
			if (refreshAnimator != null) {
				refreshAnimator.animateRefresh(true);
			}
			break;
		case 2:
			if (refreshAnimator != null) {
				refreshAnimator.animateRefresh(false);
			}

			// Codes not listed here keep the default message, which shows the raw code.
			String message = "Unknown error code: " + e.mErrorCode;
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
			Crouton.makeText(activity, message, Style.ALERT).show();
			break;
		case 6:
			if (refreshAnimator != null) {
				refreshAnimator.animateRefresh(false);
			}

			EncappItem item = EncappConfig.getItem(e.mSectionId);
			if (item != null && !MemoryProvider.hasData(item) && sFetchedAtStart.add(e.mSectionId)) {
				retrieveDataFromNetwork(activity, item);
			}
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
