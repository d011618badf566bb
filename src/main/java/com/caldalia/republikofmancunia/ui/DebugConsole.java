/*
 * Preference screen of debug actions in which each row, found by key in the debug_console XML,
 * gets a click listener. The listeners reset stored flags, toggle debug modes, edit cached data or
 * gather diagnostics. Most actions report through a Crouton banner, and onDestroy cancels the
 * banners along with the Otto bus registration made in onCreate. Some actions edit both the
 * per-section database and MemoryProvider so the two stay in step, and the blog deletion then asks
 * the widgets to refresh. getOtherDebugUsefulInfo is public and static, so other code can attach
 * the same device and push summary.
 */
package com.caldalia.republikofmancunia.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;

import com.androidquery.util.AQUtility;
import com.google.analytics.tracking.android.EasyTracker;
import com.levelup.logcatutils.LogCollectorEmail;
import com.levelup.logcatutils.LogUtils;
import com.caldalia.data.memprovider.MemoryProvider;
import com.caldalia.database.DatabaseHandler;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappItem;
import com.caldalia.encappsulate.EncappItemRSS;
import com.caldalia.image.ImageCacher;
import com.caldalia.logging.LogIt;
import com.caldalia.otto.BusProvider;
import com.caldalia.otto.ControlRequestEvent;
import com.caldalia.preferences.AppPreferences;
import com.caldalia.republikofmancunia.GCMIntentService;
import com.caldalia.republikofmancunia.R;
import com.caldalia.republikofmancunia.service.UpdateEvent;
import com.caldalia.republikofmancunia.service.UpdateService;
import com.caldalia.republikofmancunia.service.UpdateServiceResultReceiver;
import com.caldalia.republikofmancunia.widget.WidgetProvider;
import com.caldalia.rss.RssFeedExtended;
import com.caldalia.rss.RssItemExtended;
import com.caldalia.storage.Cache;
import com.caldalia.twitter.TwitterFeed;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class DebugConsole extends PreferenceActivity {

	public static final int RESULT_FALSE = 1000;
	public static final int RESULT_TRUE = 1001;

	/**
	 * Created on first use by debugStartService and reused on later calls.
	 */
	private UpdateServiceResultReceiver mReceiver = null;
	private Preference sendDebugLog;

	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Registered for the whole life of the screen, not only while resumed; onUpdateEvent logs
		// every event it receives.
		BusProvider.getInstance().register(this);
		addPreferencesFromResource(R.xml.debug_console);

		//
		// Action - Delete Latest Blog Stuff
		//
		Preference deleteLatestBlog = findPreference("deleteLatestBlog");
		deleteLatestBlog
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						debugDeleteLatestBlog();
						return true;
					}
				});

		//
		// Action - Generate Debug Log
		//
		sendDebugLog = setOption("sendDebugLog", new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				debugSendLog();
				return true;
			}
		});
		sendDebugLog.setEnabled(true);

		//
		// Action - Something Generic
		//
		setOption("genericDebugAction", new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Writes listings of both the app cache directory and the Cache location to
				// logcat.
				listFiles(getCacheDir().getAbsolutePath());
				listFiles(Cache.getCacheLocation(DebugConsole.this).getAbsolutePath());

				return true;
			}
		});

		//
		// Action - Redo EULA
		//
		setOption("redoEULA", new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Clears the stored EULA acceptance so the agreement is asked for again.
				Eula.cancel(getApplicationContext());
				Crouton.makeText(DebugConsole.this, "EULA Acceptance Cancelled", Style.CONFIRM).show();
				return true;
			}
		});
		
		//
		// Action - Set Network Debugging
		//
		setOption("aqDebug", new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Flips AQuery's global debug flag, and the banner reports the new state.
				if (AQUtility.isDebug()) {
					Crouton.makeText(DebugConsole.this, "Network Debugging Set Off", Style.CONFIRM).show();
					AQUtility.setDebug(false);
				} else {
					Crouton.makeText(DebugConsole.this, "Network Debugging Set On", Style.CONFIRM).show();
					AQUtility.setDebug(true);
				}
				return true;
			}
		});

		//
		// Action - Reset Twitter
		//
		setOption("resetTwitter", new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				debugDeacknowledgeTwitter();
				// Unlike the other rows, this one returns false, reporting the click as not
				// handled.
				return false;
			}
		});
		
		//
		// Action - ChangeLog
		//
		Preference redoChangeLog = findPreference("redoChangeLog");
		redoChangeLog.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// ChangeLog.cancel blanks the accepted version, so the change log dialog appears
				// again on its next show().
				ChangeLog.cancel(getApplicationContext());
				Crouton.makeText(DebugConsole.this, "ChangeLog Acceptance Cancelled", Style.CONFIRM).show();
				return true;
			}
		});

		//
		// Action - Show Network Traffic
		//
		Preference showNetTraffic = findPreference("showNetTraffic");
		showNetTraffic.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Shows the text held in Launch.networkResponsePartial.
				new AlertDialog.Builder(DebugConsole.this)
					.setTitle("Network Traffic")
					.setMessage(Launch.networkResponsePartial)
					.show();
				return true;
			}
		});

		//
		// Action - Ask Push Again
		//
		Preference redoAskPush = findPreference("redoAskPush");
		redoAskPush.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Resets the first-time flag so the push opt-in prompt can be asked again.
				AppPreferences.setBoolean(DebugConsole.this,
						AppPreferences.PREF_PUSH_ASKED_FIRST_TIME, false);
				Crouton.makeText(DebugConsole.this, "Ask Push First Time Reset", Style.CONFIRM).show();
				return true;
			}
		});

		//
		// Action - Spoof a Notification
		//
		Preference spoofNotify = findPreference("spoofNotify");
		spoofNotify
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						debugGenerateNotification();
						return true;
					}
				});

		//
		// Action - Show RAW HTML instead of HTML
		//
		Preference showRawHTML = findPreference("showRawHTML");
		showRawHTML
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						Crouton.makeText(DebugConsole.this, "Blogs Set To Show Raw HTML", Style.CONFIRM).show();
						// Switches EncappConfig's HTML mode to raw, which the blogs then use to
						// display articles.
						EncappConfig
								.setHtmlMode(EncappConfig.DEBUG_HTML_RAW);
						return true;
					}
				});

		//
		// Wipe the imagecache
		//
		Preference clearImageCache = findPreference("clearImageCache");
		clearImageCache
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						// AQuery's cache directory, the one named in the banner, is the directory
						// that ImageCacher clears.
						File cacheDir = AQUtility.getCacheDir(DebugConsole.this);
						Crouton.makeText(DebugConsole.this, "Clearing Image Cache " + cacheDir.getAbsolutePath(), Style.INFO).show();
						ImageCacher.trashImageCache(DebugConsole.this, cacheDir);
						return true;
					}
				});
	}
	
	/**
	 * Looks up the row by key and binds the listener to it; a key missing from the XML gives null,
	 * and the call fails with a NullPointerException.
	 */
	private Preference setOption (String option, OnPreferenceClickListener onPreferenceClickListener) {
		Preference thisPref = findPreference(option);
		thisPref.setOnPreferenceClickListener(onPreferenceClickListener);
		return thisPref;
	}

	protected void onDestroy() {
		BusProvider.getInstance().unregister(this);
		// Drops pending banners so that none are shown for a destroyed activity.
		Crouton.cancelAllCroutons();
		super.onDestroy();
	}

	/**
	 * Email a debug log
	 */
	private void debugSendLog() {
		// figure out version number
		String versionNo = "Unknown";
		try {
			// versionNo stays "Unknown" if the package lookup fails.
			versionNo = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
		}

		Crouton.makeText(this, "Generating a debug log - please wait", Style.INFO).show();
		// Disabled to block repeated taps while the log is generated.
		sendDebugLog.setEnabled(false);
		LogIt.logI("Generating Debug Log For " + EncappConfig.getTAG());
		
		String[] recipients = new String[] { "info@mail.example" };
		// The subject is the tag followed directly by the version, and the body asks for comments
		// and appends the device and push summary.
		LogCollectorEmail emailLog = new LogCollectorEmail(this,
		    recipients, "Debug Log From " + EncappConfig.getTAG() + versionNo, "Send Debug Log",
		    getString(R.string.dbg_add_any_extra_comments_here) + "\n\n" + getOtherDebugUsefulInfo(this));
		// LogUtils collects the log using this email collector.
		LogUtils.generateLog(emailLog, new String[] { " " });
	}
	
	/**
	 * Plain-text summary of the device make and model, OS release and API level, and the stored
	 * push message, result, registration id and enabled flag, followed by the last network
	 * response; a push string that was never stored shows as "not set".
	 */
	public static String getOtherDebugUsefulInfo (Context ctx) {
		return "Device Info\n\nDevice: " + android.os.Build.MANUFACTURER + " "
				+ Build.MODEL + "\n" + "OS: " + android.os.Build.VERSION.RELEASE
				+ " (" + android.os.Build.VERSION.SDK_INT + ")\n" +

				"Push Info\n\n" + "Last Msg: "
				+ AppPreferences.getString(ctx, AppPreferences.PREF_PUSH_LAST_MESSAGE, "not set") + "\n"
				+ "Last Rslt: "
				+ AppPreferences.getString(ctx, AppPreferences.PREF_PUSH_LAST_RESULT, "not set")
				+ "\n"
				+ "Reg Id: "
				+ AppPreferences.getString(ctx, AppPreferences.PREF_PUSH_REG_ID, "not set")
				+ "\n" + "Enabled: "
				+ (AppPreferences.getBoolean(ctx, AppPreferences.PREF_PUSH_ENABLED) ? "Enabled" : "Disabled")
				+ "\n" +

				"\n\nLast Network Response\n\n" + Launch.networkResponsePartial;
	}

	/**
	 * For every feed-type item, deletes the first stored item of its section, then reloads the
	 * feed from the database into MemoryProvider so memory matches; a section with no items is
	 * left alone.
	 */
	private void debugDeleteLatestBlog() {
		for (int i=0; i<EncappConfig.getEncappItems().length; i++ ) {
			if (EncappConfig.getEncappItems()[i].getType() == EncappItem.ITEM_TYPE_FEED) {
				String sectionId = EncappConfig.getEncappItems()[i].getSectionId();
				DatabaseHandler dbh = new DatabaseHandler(this, sectionId);
				SQLiteDatabase db = dbh.getWritableDatabase();
				
				RssFeedExtended feed = dbh.getRssFeedExtended(this, db);
				
				if (feed != null && feed.rssItemList != null && feed.rssItemList.size() != 0) {
					LogIt.logI("deleting feed " + feed.sectionId + ", db: " + db.isOpen());
					// The first element of rssItemList is treated as the latest one.
					dbh.deleteRssItemExtended(db, feed.rssItemList.get(0));
					MemoryProvider.storeRssFeed(this, sectionId,
							dbh.getRssFeedExtended(this, db));
				}
				// The database and handler are closed for each feed section, whether or not
				// anything was deleted.
				db.close();
				dbh.close();
			}
		}
		
		// The widgets are refreshed once, after all sections are done.
		WidgetProvider.startUpdateWidgetsService(this);
		Crouton.makeText(this, "Deleted Latest Blogs", Style.CONFIRM).show();
	}

	private void debugGenerateNotification() {
		// generate a notification from the first item of any cached rss feed
		RssFeedExtended feed = MemoryProvider.getAnyRssFeed();

		if (feed == null || feed.rssItemList.isEmpty()) {
			Crouton.makeText(this, "Can't generate a notification as there are no RSS feeds cached",
							Style.ALERT).show();
		} else {
			RssItemExtended article = feed.rssItemList.get(0);
			// The cast relies on the section's item being an RSS item; its title and article
			// format fill the notification.
			EncappItemRSS item = (EncappItemRSS)EncappConfig.getItem(feed.sectionId);

			GCMIntentService
					.generateNotification(
							this,
							"1 new item in " + item.getTitle(),
							article.title,
							feed.sectionId,
							article._id,
							article.getPrimaryImage(item.getArticleFormat()));
		}

	}

	/**
	 * Starts a network refresh of the RSS feed that EncappConfig returns, reusing one receiver
	 * across calls.
	 */
	private void debugStartService() {
		if (mReceiver ==  null) {
			mReceiver = new UpdateServiceResultReceiver(new Handler());
		}
			
		startService(UpdateService.buildIntent(getApplicationContext(), mReceiver, EncappConfig.getAnyRssFeed(),
				ControlRequestEvent.REQUEST_REFRESH_FROM_NETWORK,
				1));
	}
	
	@Subscribe
	public void onUpdateEvent(UpdateEvent e) {
		LogIt.whereAmI("Debug Console, update event " + e.mSectionId + ":" + e.mErrorCode + ", state:" + e.mState);
	}
	
	/**
	 * Runs ls -l -R on the path and logs each output line through LogIt, then ends the process; on
	 * IOException only the stack trace is printed and no banner is shown.
	 */
	public void listFiles (String root) {			
	    try {
	        Process process = Runtime.getRuntime().exec("ls -l -R " + root);
	        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        String line;
	        while ((line = in.readLine()) != null) {
	        	LogIt.logI(line);
	        }
	        in.close();
	        process.destroy();
	        
			Crouton.makeText(this, "Directory listing of " + root + " written to logcat",
					Style.CONFIRM).show();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		EasyTracker.getInstance().setContext(this);
	}
	
	/**
	 * For every Twitter item, clears the actioned flag both in the database and on the cached
	 * feed, then stores that feed in MemoryProvider; sections whose feed reads back null are
	 * skipped.
	 */
	private void debugDeacknowledgeTwitter() {
		for (int i=0; i<EncappConfig.getEncappItems().length; i++ ) {
			if (EncappConfig.getEncappItems()[i].getType() == EncappItem.ITEM_TYPE_TWITTER) {
				String sectionId = EncappConfig.getEncappItems()[i].getSectionId();
				DatabaseHandler dbh = new DatabaseHandler(this, sectionId);
				TwitterFeed feed = dbh.getAllTwitterItem(null, null, null, null);
				
				if (feed != null) {
					dbh.setTwitterActioned(false);
					feed.actioned = false;
					SQLiteDatabase db = dbh.getWritableDatabase();
					MemoryProvider.storeTwitterFeed(sectionId, feed);
					db.close();
					dbh.close();
				}
			}
		}
		Crouton.makeText(this, "Deacknowledge All Twitter", Style.CONFIRM).show();
	}
	
	@Override
	public void onStart() {
	   super.onStart();
	   // Analytics tracking starts here and is matched by activityStop in onStop.
	   EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop() {
	   super.onStop();
	   EasyTracker.getInstance().activityStop(this);
	}
}
