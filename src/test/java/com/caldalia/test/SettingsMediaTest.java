/*
 * Tests the settings, the debug console, article media and the image cache. Each test starts from
 * Host.resetApp with a two-item podcast feed, a three-byte MP3 body, a small PNG served under the
 * picture URL, and a Launch built in setUp. Most tests refresh the podcast section through a bus
 * event and open its newest item with ArticleViewer.start. They then inspect the HTML last handed
 * to the WebView, or the intents its WebViewClient starts. The started helper drains the app's
 * started-activity queue until the wanted action or class appears, so intents it skips are gone
 * for later lookups. Time-based checks move the clock by replacing the default time zone and
 * restore it afterwards.
 */
package com.caldalia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.androidquery.util.AQUtility;
import com.caldalia.data.memprovider.MemoryProvider;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.fonts.LocalFont;
import com.caldalia.image.DetectFace;
import com.caldalia.image.ImageCacher;
import com.caldalia.logging.LogIt;
import com.caldalia.otto.BusProvider;
import com.caldalia.otto.ControlRequestEvent;
import com.caldalia.preferences.AppPreferences;
import com.caldalia.republikofmancunia.GCMIntentService;
import com.caldalia.republikofmancunia.R;
import com.caldalia.republikofmancunia.ui.ArticleViewer;
import com.caldalia.republikofmancunia.ui.DebugConsole;
import com.caldalia.republikofmancunia.ui.EncappItemFragmentActivity;
import com.caldalia.republikofmancunia.ui.ImageViewer;
import com.caldalia.republikofmancunia.ui.Launch;
import com.caldalia.republikofmancunia.ui.Settings;
import com.caldalia.rss.RssFeedExtended;
import com.caldalia.youtube.FullScreenYouTube;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * The settings, the debug console, article pictures and videos, podcasts and the image
 * cache clean-up.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsMediaTest {

	/**
	 * The newest item uses this URL both as a link and as an image; tests look up its cache file
	 * by this URL.
	 */
	private static final String PIC = "http://news.example/pic.jpg";
	/**
	 * The enclosure URL of the newest item; setUp serves the text ID3 under it.
	 */
	private static final String MP3 = "http://news.example/ep2.mp3";
	/** The podcast section; its newest item has a picture (also a link), a video and an MP3. */
	private static final String FEED = "<rss version=\"2.0\"><channel><title>Podcast</title><link>http://news.example/</link>"
			+ "<item><title>Episode 2</title><link>http://news.example/ep2/</link><pubDate>Thu, 04 Apr 2013 10:00:00 +0000</pubDate>"
			+ "<enclosure url=\"" + MP3 + "\" length=\"3\" type=\"audio/mpeg\"/><description><![CDATA[<p><a href=\"" + PIC
			+ "\"><img src=\"" + PIC + "\"/></a></p><iframe src=\"http://www.youtube.com/embed/vid42\"></iframe>]]></description></item>"
			+ "<item><title>Episode 1</title><link>http://news.example/ep1/</link><pubDate>Wed, 03 Apr 2013 10:00:00 +0000</pubDate>"
			+ "<description>One</description></item></channel></rss>";

	private Application app;
	/**
	 * controller always holds the Launch built in setUp, while launch is reassigned when the theme
	 * test restarts the main screen.
	 */
	private ActivityController<Launch> controller;
	private Launch launch;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.resetApp();
		Host.put("news.example/podcast/feed/index.xml", FEED);
		// A three-character body is enough for the download and cache checks; its title, album and
		// duration come from ShadowMediaMetadataRetriever instead.
		Host.put("news.example/ep2.mp3", "ID3");
		// a 6x4 PNG
		Files.write(new File(Host.site(), "news.example/pic.jpg").toPath(), Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAYAAAAECAIAAAAiZtkUAAAAEklEQVR4nGP4z8CAhtD5RAsBAKTRF+lZezHiAAAAAElFTkSuQmCC"));
		// Launch is built before any refresh; only the debug console test clicks away its
		// first-start dialogs.
		controller = Robolectric.buildActivity(Launch.class).setup();
		launch = controller.get();
	}

	/** Takes the activities a test leaves running off the app's bus, for the next test. */
	@After
	public void tearDown() throws Exception {
		Host.resetApp();
	}

	@Test
	public void settingsChangeThemeRotationAndTheArticlesTextSize() throws Exception {
		// The options menu must exist on a RoboMenu before clickMenuItem can find menu_settings.
		launch.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(launch));
		shadowOf(launch).clickMenuItem(R.id.menu_settings);
		Intent intent = started(Settings.class.getName());
		Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
		((ListPreference) settings.findPreference("textSize")).setValue("XLarge");
		((CheckBoxPreference) settings.findPreference("useDarkTheme")).setChecked(true);
		((ListPreference) settings.findPreference("rotateMode")).setValue(AppPreferences.ROTATE_PORTRAIT);
		// Handing back the Settings result is what makes Launch apply the new theme, finish and
		// start a fresh Launch.
		shadowOf(launch).receiveResult(intent, Activity.RESULT_CANCELED, null);

		// the new theme restarts the main screen
		assertTrue(launch.isFinishing());
		// The restarted Launch is built from the intent the old one started.
		launch = Robolectric.buildActivity(Launch.class, started(Launch.class.getName())).setup().get();
		assertEquals(com.actionbarsherlock.R.style.Theme_Sherlock, launch.getThemeResId());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, launch.getRequestedOrientation());
		// The XLarge text size appears in the page as 1.5em, and the dark style sheet is linked
		// with the title dark.
		String html = html(openArticle());
		assertTrue(html.contains("setFontSize('1.5em')"));
		assertTrue(html.contains("style_dark.css\" title=\"dark\" >"));
	}

	@Test
	public void everyTextSizeSettingHasItsEm() {
		// Values and ems match by position: the first four array values must map to 0.9em, 1em,
		// 1.2em and 1.5em in that order.
		String[] values = app.getResources().getStringArray(R.array.text_size_values);
		String[] ems = { "0.9em", "1em", "1.2em", "1.5em" };
		for (int i = 0; i < ems.length; i++) {
			assertEquals(ems[i], app.getString(LocalFont.getFontSizeAsEm(values[i])));
		}
	}

	@Test
	public void toneAndQuietHoursAcrossMidnightFromTheirDialogsRuleTheNotifications() throws Exception {
		// Settings is built directly here, not from a Launch menu.
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		((CheckBoxPreference) settings.findPreference("pushEnabled")).setChecked(true);
		click(settings, "notificationTone");
		// The tone preference starts a ringtone picker for a result, and the picked URI is passed
		// back under EXTRA_RINGTONE_PICKED_URI.
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		((CheckBoxPreference) settings.findPreference("pushQuietEnabled")).setChecked(true);
		// The quiet window runs from 22:00 to 07:00 and so crosses midnight.
		setTime(settings, "pushQuietStartTime", 22, 0);
		setTime(settings, "pushQuietEndTime", 7, 0);

		// clockAt replaces the default zone, so the original is saved and restored in finally for
		// later tests.
		TimeZone zone = TimeZone.getDefault();
		try {
			// 23:30 is inside the window, so defaults is 0 and no sound is set.
			clockAt(23, 30);
			Notification n = notifyNow();
			assertEquals(0, n.defaults);
			assertNull(n.sound);
			// 06:00 is past midnight but before 07:00, so it is still quiet.
			clockAt(6, 0);
			assertTrue(AppPreferences.quietNow(app));
			// 12:00 is outside the window: defaults holds only DEFAULT_VIBRATE, and sound is the
			// picked tone URI.
			clockAt(12, 0);
			n = notifyNow();
			assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);
			assertEquals(tone, n.sound);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void debugConsoleActionsWorkOnTheAppsData() throws Exception {
		// Clears the licence and change log dialogs of the Launch from setUp before the slide menu
		// is used.
		clickLatestDialog(); // licence
		clickLatestDialog(); // change log
		refresh();
		// A file in AQuery's cache directory, created so clearImageCache has something to delete.
		File aqueryFile = new File(AQUtility.getCacheDir(app), "avatar");
		aqueryFile.getParentFile().mkdirs();
		aqueryFile.createNewFile();
		// About, opened from the slide menu, opens the console when a Z is drawn across it
		Host.slide(launch, "About");
		Activity about = Robolectric.buildActivity(EncappItemFragmentActivity.class,
				started(EncappItemFragmentActivity.class.getName())).setup().get();
		// The Z's corners as x,y pairs: top left, top right, bottom left, bottom right.
		float[] z = { 60, 100, 260, 100, 60, 300, 260, 300 };
		// Samples 31 points over three legs of ten steps each. leg is i/10 capped at 2, and f is
		// the fraction along it. At i=15, leg is 1 and f is 0.5, giving (160, 200), halfway down
		// the diagonal; at i=30, leg is 2 and f is 1, giving the last corner (260, 300).
		for (int i = 0; i <= 30; i++) {
			int leg = Math.min(i / 10, 2);
			float f = i / 10f - leg;
			// Events are 10 ms apart; the first is ACTION_DOWN, the last ACTION_UP, and all others
			// ACTION_MOVE.
			about.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, i == 0 ? MotionEvent.ACTION_DOWN : i == 30 ? MotionEvent.ACTION_UP
					: MotionEvent.ACTION_MOVE, z[2 * leg] + f * (z[2 * leg + 2] - z[2 * leg]), z[2 * leg + 1] + f * (z[2 * leg + 3] - z[2 * leg + 1]), 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the gesture fires after its fade
		// The console is started from the application context, so it is read from the app's
		// shadow.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(DebugConsole.class.getName(), next.getComponent().getClassName());
		DebugConsole console = Robolectric.buildActivity(DebugConsole.class, next).setup().get();

		click(console, "deleteLatestBlog");
		// Deleting the latest item leaves Episode 1 first in the stored podcast feed.
		assertEquals("Episode 1", MemoryProvider.getRssFeed("podcast").rssItemList.get(0).title);
		click(console, "spoofNotify");
		Notification n = shadowOf(notificationManager()).getNotification(0);
		// The spoofed notification uses id 0 with a title starting "1 new item in ".
		assertTrue(n.extras.getString(Notification.EXTRA_TITLE).startsWith("1 new item in "));
		click(console, "genericDebugAction");
		// Passes if any log line names the cached picture's file.
		boolean listed = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			listed |= item.msg.contains(ImageCacher.getCacheFilename(app, PIC).getName());
		}
		assertTrue(listed);
		click(console, "showNetTraffic");
		// showNetTraffic shows Launch.networkResponsePartial as the dialog message.
		assertEquals(Launch.networkResponsePartial, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		click(console, "clearImageCache");
		assertFalse(aqueryFile.exists());
		// aqDebug toggles AQuery's debug flag, so the second click turns it off again.
		click(console, "aqDebug");
		assertTrue(AQUtility.isDebug());
		click(console, "aqDebug");
		assertFalse(AQUtility.isDebug());
		click(console, "resetTwitter");
		assertFalse(MemoryProvider.getTwitterFeed("twitter").actioned);
		click(console, "redoEULA");
		click(console, "redoChangeLog");
		click(console, "redoAskPush");
		// For the licence and push flags the getter default is true, so these asserts pass only if
		// false was stored; the change-log check also passes when the key is absent.
		assertFalse(app.getSharedPreferences("eula", 0).getBoolean("eula.accepted", true));
		assertEquals("", app.getSharedPreferences("changelog", 0).getString("changelog.accepted", ""));
		assertFalse(AppPreferences.getBoolean(app, AppPreferences.PREF_PUSH_ASKED_FIRST_TIME, true));
		// The html mode is global state, so it is saved here and set back after the check for
		// later tests.
		int htmlMode = EncappConfig.getHtmlMode();
		click(console, "showRawHTML");
		assertEquals(21, EncappConfig.getHtmlMode());
		EncappConfig.setHtmlMode(htmlMode);

		// the debug log goes out as an e-mail, from the console and from LogIt
		click(console, "sendDebugLog");
		// The chooser wraps the mail intent in EXTRA_INTENT.
		Intent mail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("info@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Device Info"));
		// The recipient is the last argument, and the second mail must carry it.
		LogIt.sendDebugLog(app, "News", "dev@mail.example");
		mail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("dev@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// a cached feed with no articles: no notification to spoof, and no crash
		MemoryProvider.clearRssFeeds();
		// An empty RssFeedExtended stored for news: the click below passes if nothing throws.
		MemoryProvider.storeRssFeed(app, "news", new RssFeedExtended());
		click(console, "spoofNotify");
	}

	@Test
	public void articlePictureOpensTheImageViewerFromItsLinkATapAndALongPress() throws Exception {
		ArticleViewer viewer = openArticle();
		WebView web = (WebView) viewer.findViewById(R.id.wvWebView);
		String cached = "file://" + ImageCacher.getCacheFilename(app, PIC).getAbsolutePath();
		// the page shows the cached picture
		assertTrue(html(viewer).contains("<img src=\"file:" + ImageCacher.getCacheFilename(app, PIC).getAbsolutePath()));
		// File access must be on for the WebView to load the cached image.
		assertTrue(web.getSettings().getAllowFileAccess());

		// The bare cached URL and the imgpop: form must both open ImageViewer with the same URL in
		// com.caldalia.imageurl.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, cached);
		assertEquals(cached, imageUrl(started(ImageViewer.class.getName())));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "imgpop:" + cached);
		assertEquals(cached, imageUrl(started(ImageViewer.class.getName())));
		// A long press is reproduced by an image-type hit-test result followed by showContextMenu.
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, cached));
		web.showContextMenu(); // a long press
		Intent open = started(ImageViewer.class.getName());
		assertEquals(cached, imageUrl(open));

		// the viewer shows the cached picture, at its own size, with PhotoView's zoom attached
		ImageView image = (ImageView) Robolectric.buildActivity(ImageViewer.class, open).setup().get()
				.findViewById(R.id.image_view);
		// Width 6 and height 4 match the picture written in setUp, so the cached image is shown
		// unscaled.
		assertEquals(6, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertEquals(4, image.getDrawable().getIntrinsicHeight());
		// The MATRIX scale type is checked as the sign that the zoom is attached.
		assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
	}

	@Test
	public void detectFaceWorksOnAMutableRgb565CopyOfTheBitmap() {
		// (Robolectric's FaceDetector finds no faces to mark)
		Bitmap source = Bitmap.createBitmap(new int[8 * 6], 8, 6, Bitmap.Config.ARGB_8888);
		// An 8x6 ARGB_8888 bitmap of zeroed pixels goes in; the result must be a mutable RGB_565
		// bitmap of the same width.
		Bitmap marked = DetectFace.detectFace(app, source);
		assertTrue(marked.isMutable());
		assertEquals(Bitmap.Config.RGB_565, marked.getConfig());
		assertEquals(8, marked.getWidth());
	}

	@Test
	public void urlsAreCollectedFromEveryTagOfALineAndFromQuotedCssUrls() {
		// The link href and the script src are both collected from the same line, in document
		// order.
		assertEquals(Arrays.asList("a.css", "b.js"), ImageCacher.getNonImageListFromHtml(app,
				"<link href=\"a.css\" rel=\"stylesheet\"><script src=\"b.js\"></script>"));
		// A single-quoted CSS url() inside a style attribute counts as an image URL.
		assertEquals(Arrays.asList(PIC), ImageCacher.getImageListFromHtml(app, "<p style=\"background:url('" + PIC + "')\">"));
	}

	@Test
	public void videoLinkOpensThePlayerWhichCuesTheVideoAndGoesFullScreen() throws Exception {
		ArticleViewer viewer = openArticle();
		// The embedded iframe is rewritten into a youtube: link that carries the video id.
		assertTrue(html(viewer).contains("<a href=\"youtube:vid42\">"));
		WebView web = (WebView) viewer.findViewById(R.id.wvWebView);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "youtube:vid42");
		FullScreenYouTube player = Robolectric.buildActivity(FullScreenYouTube.class,
				started(FullScreenYouTube.class.getName())).setup().get();
		// Idles so that work posted during the player's setup has run before its views are read.
		Host.idle();
		assertEquals("Episode 2", ((TextView) player.findViewById(R.id.videoTitle)).getText().toString());
		// The first child of the player container holds the video id as text.
		assertEquals("vid42", ((TextView) ((ViewGroup) player.findViewById(R.id.player)).getChildAt(0)).getText().toString());
		// onClick(null) toggles videoInfo: the first call hides it and the second shows it again.
		player.onClick(null);
		assertEquals(View.GONE, player.findViewById(R.id.videoInfo).getVisibility());
		player.onClick(null);
		assertEquals(View.VISIBLE, player.findViewById(R.id.videoInfo).getVisibility());
	}

	@Test
	public void linkThatNoAppOpensLeavesTheArticleShowing() throws Exception {
		ArticleViewer viewer = openArticle();
		WebView web = (WebView) viewer.findViewById(R.id.wvWebView);
		// checkActivities(true) makes startActivity throw when nothing resolves the intent; the
		// client must still return true, which keeps the article showing.
		shadowOf(app).checkActivities(true);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "unknownapp:open"));
	}

	@Test
	public void podcastMp3IsStreamedOffWiFiAndOnWiFiCachedAnnouncedAndPlayedFromTheCache() throws Exception {
		// MP3 caching is on, but downloads happen only on Wi-Fi, so the first open only streams.
		AppPreferences.setBoolean(app, AppPreferences.PREF_CACHE_MP3, true);
		File mp3 = ImageCacher.getCacheFilename(app, MP3);
		// a mobile network: only on Wi-Fi (the default) is it downloaded
		ArticleViewer viewer = openArticle();
		assertFalse(mp3.exists());
		assertTrue(html(viewer).contains("stream from the internet"));
		// Off Wi-Fi, the mp3: link plays the remote URL.
		assertEquals(Uri.parse(MP3), play(viewer, "mp3:" + MP3));

		// Makes a connected Wi-Fi network the active one before the article is opened again.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		// Metadata is registered under the cache path before the download, so it is found once the
		// file exists; the 65000 ms duration is shown as 1:05.
		ShadowMediaMetadataRetriever.addMetadata(mp3.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Ep 2");
		ShadowMediaMetadataRetriever.addMetadata(mp3.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Podcast");
		ShadowMediaMetadataRetriever.addMetadata(mp3.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
		viewer = openArticle();
		assertTrue(mp3.exists());
		// The downloaded file must have been handed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(mp3.getAbsolutePath()));
		String link = "mp3:file:" + mp3.getAbsolutePath();
		assertTrue(html(viewer).contains("<a href=\"" + link + "\">"));
		assertTrue(html(viewer).contains("1:05"));
		assertEquals(Uri.parse("file:" + mp3.getAbsolutePath()), play(viewer, link));
	}

	@Test
	public void leavingTheAppDeletesOnlyTheCachedFilesNoStoredItemRefersTo() throws Exception {
		// The refresh stores the podcast items, so the picture is referred to by a stored item.
		refresh();
		File pic = ImageCacher.getCacheFilename(app, PIC);
		// A cache file that no stored item refers to.
		File stray = ImageCacher.getCacheFilename(app, "http://news.example/old.jpg");
		stray.createNewFile();
		// the clean-up's AsyncTask runs at once
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable command) {
				command.run();
			}
		});
		// The back press followed by pause, stop and destroy is the exit path that triggers the
		// clean-up.
		launch.onBackPressed();
		controller.pause().stop().destroy();
		assertFalse(stray.exists());
		assertTrue(pic.exists());
	}

	/** Refreshes the podcast section as the UI asks for it. */
	private void refresh() throws Exception {
		// The refresh request goes over the app's bus; the started services then do the fetch.
		BusProvider.getInstance().post(new ControlRequestEvent(ControlRequestEvent.REQUEST_REFRESH_FROM_NETWORK, "podcast"));
		Host.runStartedServices();
	}

	/** Refreshes the podcast section and opens its newest article. */
	private ArticleViewer openArticle() throws Exception {
		refresh();
		// Item 0 is the newest article of the podcast section, started from launch.
		ArticleViewer.start(launch, EncappConfig.getItem("podcast"), null, 0);
		return Robolectric.buildActivity(ArticleViewer.class, started(ArticleViewer.class.getName())).setup().get();
	}

	private static String html(ArticleViewer viewer) {
		// Returns the data of the last loadDataWithBaseURL call, which is the page HTML as the
		// viewer built it.
		return shadowOf((WebView) viewer.findViewById(R.id.wvWebView)).getLastLoadDataWithBaseURL().data;
	}

	/** Taps an mp3: link of the article and returns what the player is asked to play. */
	private Uri play(ArticleViewer viewer, String link) throws Exception {
		WebView web = (WebView) viewer.findViewById(R.id.wvWebView);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
		Intent play = started(Intent.ACTION_VIEW);
		// The play intent must be an ACTION_VIEW typed audio/mp3, and its data is the URI
		// returned.
		assertEquals("audio/mp3", play.getType());
		return play.getData();
	}

	/** Pops started activities until one with this action or class, waiting for it if need be. */
	private Intent started(final String actionOrClass) throws Exception {
		// A one-element array lets the anonymous Callable store its result.
		final Intent[] found = new Intent[1];
		Host.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				Intent i;
				// Draining stops once a match is found, and intents popped before it are
				// discarded; an intent whose action and component do not match, or whose component
				// is null, is skipped.
				while (found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null) {
					// Matches either the action or the component's class name, such as
					// ACTION_CHOOSER for the mail or ArticleViewer's class name.
					if (actionOrClass.equals(i.getAction())
							|| i.getComponent() != null && actionOrClass.equals(i.getComponent().getClassName())) {
						found[0] = i;
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	private static String imageUrl(Intent intent) {
		return intent.getStringExtra("com.caldalia.imageurl");
	}

	private static void click(PreferenceActivity activity, String key) {
		// Clicks the preference as its screen would, then idles so its dialog or action completes.
		activity.findPreference(key).performClick(activity.getPreferenceScreen());
		Host.idle();
	}

	/** Sets the time in a TimePreference's dialog and presses OK. */
	private static void setTime(Settings settings, String key, int hour, int minute) {
		click(settings, key);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker picker = (TimePicker) dialog.findViewById(R.id.prefTimePicker);
		// The hour is on the 24-hour clock, such as 22 and 0 for the quiet start.
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	private static void clickLatestDialog() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	/** Sets the app's clock (its default time zone) to hour:minute. */
	private static void clockAt(int hour, int minute) {
		// now is the current minute of the day in UTC, from 0 to 1439.
		long now = System.currentTimeMillis() / 60000 % 1440;
		// The difference to the wanted minute is wrapped into -720..719. With now at 600 (10:00
		// UTC) and 23:30 wanted (1410): (810 % 1440 + 1440 + 720) % 1440 - 720 = 90 - 720 = -630,
		// a zone at UTC-10:30 where the clock reads 23:30.
		long offset = ((hour * 60 + minute - now) % 1440 + 1440 + 720) % 1440 - 720;
		TimeZone.setDefault(new SimpleTimeZone((int) offset * 60000, "test"));
	}

	private Notification notifyNow() {
		// Posts a notification for the News section with the text Goal; the remaining arguments
		// are null or 0 here.
		GCMIntentService.generateNotification(app, "News", "Goal", null, 0, null);
		// The notification just posted is read back under id 0.
		return shadowOf(notificationManager()).getNotification(0);
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
