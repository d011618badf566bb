/*
 * Tests push registration, push message handling and the home-screen widget against the stubs
 * server. Each test starts from Host.resetApp with a feed whose two newest items are missing from
 * an older one-item feed. Tests switch the served feed between the old and new versions to make
 * items new. They deliver messages through GCMBroadcastReceiver, run the resulting services, then
 * check preferences, the list read from the stub push host, notifications and widget views.
 * Activity results are passed between separately built activities by hand through receiveResult.
 */
package com.caldalia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldalia.data.memprovider.MemoryProvider;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.preferences.AppPreferences;
import com.caldalia.republikofmancunia.R;
import com.caldalia.republikofmancunia.RegistrationActivity;
import com.caldalia.republikofmancunia.service.UpdateService;
import com.caldalia.republikofmancunia.service.UpdateServiceResultReceiver;
import com.caldalia.republikofmancunia.ui.ArticleViewer;
import com.caldalia.republikofmancunia.ui.Launch;
import com.caldalia.republikofmancunia.ui.Settings;
import com.caldalia.republikofmancunia.widget.WidgetConfigure;
import com.caldalia.republikofmancunia.widget.WidgetProvider;
import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Calendar;
import java.util.Scanner;
import java.util.concurrent.Callable;

import stubs.server.StubServer;

/**
 * Push turned on and off, push messages and their notifications, the home-screen widget.
 */
@RunWith(RobolectricTestRunner.class)
public class PushWidgetTest {

	/**
	 * Shared channel header; each feed appends its items and closes the text with the channel and
	 * rss end tags.
	 */
	private static final String FEED_HEAD = "<rss version=\"2.0\"><channel><title>News</title><link>http://news.example/</link><description>d</description>";
	/**
	 * The only item of the older feed; FEED ends with it, so moving from the old feed to FEED
	 * makes exactly two items new.
	 */
	private static final String OLD_ITEM = item("Cup draw", "cup", "Mon, 01 Apr", "Draw");
	/** Newest first: two items the first feed had not. */
	private static final String FEED = FEED_HEAD
			+ item("Derby day", "derby", "Wed, 03 Apr", "<p><img src=\"http://news.example/derby.png\"/>Derby</p>")
			+ item("Team news", "team", "Tue, 02 Apr", "Team") + OLD_ITEM + "</channel></rss>";

	/**
	 * Builds one RSS item dated in 2013 at 10:00 UTC, with the description in CDATA so HTML needs
	 * no escaping; item("Team news", "team", "Tue, 02 Apr", "Team") links to the /team/ path.
	 */
	private static String item(String title, String path, String day, String html) {
		return "<item><title>" + title + "</title><link>http://news.example/" + path + "/</link><pubDate>" + day
				+ " 2013 10:00:00 +0000</pubDate><description><![CDATA[" + html + "]]></description></item>";
	}

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.resetApp();
		// The newest feed is served by default; tests that need new articles put the one-item feed
		// first.
		Host.put("news.example/feed/index.xml", FEED);
		// a 6x4 PNG, the image of the newest article
		Files.write(new File(Host.site(), "news.example/derby.png").toPath(), Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAYAAAAECAIAAAAiZtkUAAAAEklEQVR4nGP4z8CAhtD5RAsBAKTRF+lZezHiAAAAAElFTkSuQmCC"));
		// An empty JSON array as the timeline, for the twitter section that a push can refresh.
		Host.put("api.twitter.com/1/statuses/user_timeline-newsexample.json", "[]");
	}

	@Test
	public void pushTurnedOnAtFirstStartAndOffInSettings() throws Exception {
		// After the three positive clicks, Launch has requested RegistrationActivity for a result.
		Launch launch = firstStartSayingYesToPush();
		// RESULT_FIRST_USER is the success result expected from the registration in these tests.
		assertEquals(Activity.RESULT_FIRST_USER, answerPushRequest(launch));
		assertTrue(AppPreferences.getBoolean(app, AppPreferences.PREF_PUSH_ENABLED));
		String regId = GCMRegistrar.getRegistrationId(app);
		// The id that GCMRegistrar stored must appear in the body served by the stub push host.
		assertTrue(registered().contains(regId));

		// The options menu must be created on a RoboMenu before clickMenuItem can find
		// menu_settings.
		launch.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(launch));
		shadowOf(launch).clickMenuItem(R.id.menu_settings);
		Intent settingsIntent = shadowOf(launch).getNextStartedActivity();
		Settings settings = Robolectric.buildActivity(Settings.class, settingsIntent).setup().get();
		((CheckBoxPreference) settings.findPreference(AppPreferences.PREF_PUSH_ENABLED)).setChecked(false);
		// Handing back the Settings result makes Launch request RegistrationActivity again, as
		// answerPushRequest expects; with push unchecked, that run ends RESULT_CANCELED and the id
		// is no longer listed.
		shadowOf(launch).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);

		assertEquals(Activity.RESULT_CANCELED, answerPushRequest(launch));
		assertFalse(AppPreferences.getBoolean(app, AppPreferences.PREF_PUSH_ENABLED));
		assertFalse(registered().contains(regId));
	}

	@Test
	public void pushTurnedOnThoughTheScreenTurnsMeanwhile() throws Exception {
		// The request is taken before anything runs the registration services.
		Intent request = shadowOf(firstStartSayingYesToPush()).getNextStartedActivityForResult().intent;
		// recreate() rebuilds the activity, as a rotation would, before the services run; the new
		// instance must still be waiting and must get the success result once they finish.
		Activity registration = Robolectric.buildActivity(RegistrationActivity.class, request).setup().recreate().get();
		assertFalse(registration.isFinishing());
		Host.runStartedServices();
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(registration).getResultCode());
	}

	@Test
	public void registrationRefusedByTheServerLeavesPushOff() throws Exception {
		Launch launch = firstStartSayingYesToPush();
		// With the stub server down, the registration cannot reach a server.
		StubServer.stop();
		try {
			assertEquals(Activity.RESULT_CANCELED, answerPushRequest(launch));
		} finally {
			// Restarted in finally so a failed assertion does not leave later tests without a
			// server.
			StubServer.start(Host.site(), 80);
		}
		assertFalse(AppPreferences.getBoolean(app, AppPreferences.PREF_PUSH_ENABLED));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
	}

	@Test
	public void sectionMessageNotifiesNewArticlesAndTheTapOpensTheFirst() throws Exception {
		// Starts from the one-item feed, so the first push stores only the old item.
		Host.put("news.example/feed/index.xml", FEED_HEAD + OLD_ITEM + "</channel></rss>");
		push("news");
		// Launch is built after the first push and kept in a controller, so the notification tap
		// later reaches this same instance.
		ActivityController<Launch> controller = Robolectric.buildActivity(Launch.class).setup();
		// Switching to FEED makes Derby day and Team news new for the next push.
		Host.put("news.example/feed/index.xml", FEED);

		// unknown ids are skipped; a Twitter section is refreshed too
		push("news nosuchsection twitter");

		// Notification id 0: the title counts the two new items, and the text is the newest item's
		// title.
		Notification n = shadowOf(notificationManager()).getNotification(0);
		assertEquals("2 new articles", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Derby day", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(2, n.number);
		// A picture is attached because the newest item's description holds the image that setUp
		// wrote to the site.
		assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
		// No alert mode is set in this test, and both sound and vibrate are requested.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
		assertTrue(AppPreferences.getString(app, AppPreferences.PREF_PUSH_LAST_RESULT).endsWith("processed news"));

		// the tap reaches the running Launch (singleTop), paused around the new intent as on a device
		controller.pause().newIntent(shadowOf(n.contentIntent).getSavedIntent()).resume();
		assertArticleOpened(controller.get(), "Derby day");
	}

	@Test
	public void plainMessageFollowsAlertModeAndQuietHours() throws Exception {
		// The mode is stored as the decimal text of the PUSH_ALERT_VIBRATE constant.
		AppPreferences.setString(app, AppPreferences.PREF_PUSH_ALERT_MODE, "" + AppPreferences.PUSH_ALERT_VIBRATE);
		// A message starting with '!' is shown as text instead of being read as section ids, and
		// the '!' does not appear in the title.
		push("!Kick-off delayed");
		Notification n = shadowOf(notificationManager()).getNotification(0);
		assertEquals("Kick-off delayed", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);

		// quiet from a minute ago to two minutes on
		AppPreferences.setBoolean(app, AppPreferences.PREF_PUSH_QUIET_ENABLED, true);
		// hhmm(-1) and hhmm(2) bracket the current minute, so the current time falls inside the
		// quiet window; near midnight the window crosses 00:00.
		AppPreferences.setInt(app, AppPreferences.PREF_PUSH_QUIET_START_TIME, hhmm(-1));
		AppPreferences.setInt(app, AppPreferences.PREF_PUSH_QUIET_END_TIME, hhmm(2));
		push("!Goal");
		n = shadowOf(notificationManager()).getNotification(0);
		assertEquals("Goal", n.extras.getString(Notification.EXTRA_TITLE));
		// In quiet hours defaults is 0, so there is no sound or vibration, though the notification
		// is still posted.
		assertEquals(0, n.defaults);
	}

	@Test
	public void widgetConfiguredShowsNewestArticleAndItsTapOpensIt() throws Exception {
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// createWidget binds a new widget id to WidgetProvider with the widget layout before the
		// configure activity is started for that id.
		int widgetId = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
		WidgetConfigure configure = Robolectric.buildActivity(WidgetConfigure.class,
				new Intent(app, WidgetConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
		ListView list = (ListView) configure.findViewById(R.id.lvListView);
		// Four sections are offered, and item 0 is News.
		assertEquals(4, list.getAdapter().getCount()); // the RSS sections
		assertEquals("News", list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(0);
		// RESULT_OK after the tap shows that the configure activity accepted the section.
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());

		// nothing stored yet: a placeholder
		View view = shadowOf(manager).getViewFor(widgetId);
		assertEquals("No content available", ((TextView) view.findViewById(R.id.summaryTitle)).getText().toString());
		// The placeholder image is 48 pixels wide, unlike the 6-pixel article image checked later.
		assertEquals(48, widgetImageWidth(view));

		// the app's own refresh updates the widgets too
		Host.put("news.example/feed/index.xml", FEED_HEAD + OLD_ITEM + "</channel></rss>");
		// Starts UpdateService directly for the news section, as the app's own refresh does, with
		// no push involved.
		app.startService(UpdateService.buildIntent(app, new UpdateServiceResultReceiver(new Handler()),
				EncappConfig.getItem("news"), 1, 0));
		Host.runStartedServices();
		view = shadowOf(manager).getViewFor(widgetId);
		assertEquals("Cup draw", ((TextView) view.findViewById(R.id.summaryTitle)).getText().toString());

		// a push refreshes the section and the widgets: the newest article and its cached image
		Host.put("news.example/feed/index.xml", FEED);
		push("news");
		view = shadowOf(manager).getViewFor(widgetId);
		assertEquals("Derby day", ((TextView) view.findViewById(R.id.summaryTitle)).getText().toString());
		// The width matches the picture written in setUp, so the widget shows the cached image.
		assertEquals(6, widgetImageWidth(view));

		view.performClick();
		// The widget tap starts its activity from the application context, so it is read from the
		// app's shadow rather than an activity's.
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertArticleOpened(Robolectric.buildActivity(Launch.class, tap).setup().get(), "Derby day");
	}

	/** Delivers a push message as Google's service would. */
	private void push(String message) throws Exception {
		// The message extra holds space-separated section ids, or text after '!'; the action is
		// the one GCM delivers messages with.
		new GCMBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("message", message));
		// The receiver hands the work to a service, so the started services must run before
		// notifications and widgets can be checked.
		Host.runStartedServices();
	}

	/** Runs the RegistrationActivity Launch asked for, hands its result back and returns it. */
	private int answerPushRequest(Launch launch) throws Exception {
		// Takes the pending startActivityForResult request; if Launch made none, reading intent
		// throws NullPointerException.
		Intent request = shadowOf(launch).getNextStartedActivityForResult().intent;
		final Activity registration = Robolectric.buildActivity(RegistrationActivity.class, request).setup().get();
		Host.runStartedServices();
		// The activity finishes itself when registration ends, possibly after more looper work, so
		// the wait is on isFinishing rather than a single idle.
		Host.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return registration.isFinishing();
			}
		});
		int result = shadowOf(registration).getResultCode();
		// Passes the same result code to Launch's onActivityResult.
		shadowOf(launch).receiveResult(request, result, null);
		return result;
	}

	private void assertArticleOpened(Launch launch, String title) throws Exception {
		Intent intent;
		// Drains started activities until one for ArticleViewer; others, such as a second Launch,
		// are popped and lost.
		do {
			intent = shadowOf(launch).getNextStartedActivity();
		} while (intent != null && !intent.getComponent().getClassName().equals(ArticleViewer.class.getName()));
		assertNotNull(intent);
		// The item number indexes the stored news feed's list; a missing extra gives -1, and get
		// then throws.
		int itemNo = intent.getIntExtra("ARTICLE_VIEW_ITEM_NO", -1);
		assertEquals(title, MemoryProvider.getRssFeed("news").rssItemList.get(itemNo).title);
	}

	/** Starts Launch for the first time and accepts the licence, the change log and push. */
	private static Launch firstStartSayingYesToPush() {
		Launch launch = Robolectric.buildActivity(Launch.class).setup().get();
		// Three dialogs appear in order: licence, change log and the push question. Each positive
		// click plus idle reveals the next, and a missing dialog throws NullPointerException.
		for (int i = 0; i < 3; i++) {
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.idle();
		}
		return launch;
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static int widgetImageWidth(View view) {
		return ((BitmapDrawable) ((ImageView) view.findViewById(R.id.summaryImage)).getDrawable()).getBitmap().getWidth();
	}

	/**
	 * Returns the clock time shifted by the given minutes as an HHMM int, with Calendar rolling
	 * hours and days over; 14:59 plus 2 gives 1501.
	 */
	private static int hhmm(int minutes) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutes);
		return c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
	}

	private static String registered() throws Exception {
		// The \A delimiter makes next() return the whole body; an empty body yields an empty
		// string.
		Scanner s = new Scanner(new URL("http://push.appvendor.example/registered").openStream(), "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}
}
