/*
 * Drives the app end to end under Robolectric with native graphics. It serves a site folder
 * through the stubs server, builds Launch, and answers the start dialogs. It runs the services
 * queued by the first section load, then prints the tabs, the slide-menu rows, the tile titles
 * and, optionally, an opened article. The steps must run in this order: dialogs are cleared before
 * tabs are read, and started services run before the menu and tiles are read. The server is
 * stopped in the finally block even when a step throws.
 */
package com.caldalia.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.caldalia.republikofmancunia.R;
import com.caldalia.republikofmancunia.ui.ArticleViewer;
import com.caldalia.republikofmancunia.ui.Launch;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/**
 * The start command (README "Start"): serves the folder -Dsite through the stubs server, starts
 * Launch as the device would, answers the first start dialogs as a user (Accept, OK, No to push),
 * runs the services the app starts, then prints what the main screen shows and saves
 * target/launch.png. -Dtab=N taps tab N first; -Dopen=N taps tile N and prints the article shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchHost {

	@Test
	public void run() throws Exception {
		// stubs.address is set before the server starts, to the address that the feed host's name
		// resolves to in this environment.
		System.setProperty("stubs.address", InetAddress.getByName("news.example").getHostAddress());
		// Without -Dsite the folder stubs/sample is served, on port 80.
		StubServer.start(new File(System.getProperty("site", "stubs/sample")), 80);
		try {
			// setup() takes the activity through create, start, resume and visible, so its start
			// dialogs are already posted when answerDialogs runs.
			Launch launch = Robolectric.buildActivity(Launch.class).setup().get();
			answerDialogs();
			ActionBar bar = launch.getSupportActionBar();
			if (System.getProperty("tab") != null) {
				// -Dtab is a zero-based index passed straight to getTabAt; a non-number makes
				// parseInt throw NumberFormatException, and the finally still stops the server.
				bar.selectTab(bar.getTabAt(Integer.parseInt(System.getProperty("tab"))));
			}
			// the first load of a section without stored data asks the update service for it
			Host.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					// peek leaves the queued service in place, so runStartedServices still finds
					// it once the wait ends.
					return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null;
				}
			});
			Host.runStartedServices();

			StringBuilder tabs = new StringBuilder("Tabs:");
			for (int i = 0; i < bar.getTabCount(); i++) {
				// The selected tab is bracketed; with three tabs and index 1 selected the line
				// reads "Tabs: A [B] C".
				boolean on = i == bar.getSelectedNavigationIndex();
				tabs.append(on ? " [" : " ").append(bar.getTabAt(i).getText()).append(on ? "]" : "");
			}
			System.out.println(tabs);
			ListView menu = (ListView) launch.findViewById(android.R.id.list);
			StringBuilder sections = new StringBuilder("Slide menu: ");
			for (int i = 0; i < menu.getAdapter().getCount(); i++) {
				// Rows are built from the adapter with a null convertView rather than read from
				// the ListView, so every row is printed even if the list has not laid it out.
				View row = menu.getAdapter().getView(i, null, menu);
				TextView unread = (TextView) row.findViewById(R.id.tvUnread);
				// The unread count is appended only when its view is visible, giving for example
				// "Slide menu: News (2), About".
				sections.append(i > 0 ? ", " : "").append(((TextView) row.findViewById(R.id.tvLabel)).getText())
						.append(unread.getVisibility() == View.VISIBLE ? " (" + unread.getText() + ")" : "");
			}
			System.out.println(sections);
			ArrayList<View> tiles = new ArrayList<View>();
			// findTiles walks the tree under frameLayout depth first, so tiles stay in view-tree
			// order; -Dopen counts in that order.
			findTiles(launch.findViewById(R.id.frameLayout), tiles);
			for (View tile : tiles) {
				System.out.println("Tile: " + ((TextView) tile.findViewById(R.id.summaryTitle)).getText());
			}

			View decor = launch.getWindow().getDecorView();
			// The decor view must already be laid out; a zero width or height makes createBitmap
			// throw IllegalArgumentException.
			Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(shot));
			// The target folder must already exist, because FileOutputStream does not create
			// parent folders.
			FileOutputStream out = new FileOutputStream("target/launch.png");
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screenshot: target/launch.png");

			if (System.getProperty("open") != null) {
				// Unlike -Dtab, -Dopen counts from 1: a value of 1 opens the first tile in tree
				// order.
				tiles.get(Integer.parseInt(System.getProperty("open")) - 1).performClick();
				// The click only records the start intent; the ArticleViewer is built from that
				// recorded intent here.
				ArticleViewer viewer = Robolectric.buildActivity(ArticleViewer.class,
						shadowOf(launch).getNextStartedActivity()).setup().get();
				Host.idle();
				String html = shadowOf((WebView) viewer.findViewById(R.id.wvWebView)).getLastLoadDataWithBaseURL().data;
				// The lazy group stops at the first closing title tag; without DOTALL a title
				// spanning lines does not match, and then the whole HTML is printed.
				Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(html);
				System.out.println("Article: " + (title.find() ? title.group(1) : html));
			}
		} finally {
			StubServer.stop();
		}
	}

	/** Answers the first start dialogs as a user would: Accept, OK, and No to push notifications. */
	private static void answerDialogs() {
		// Idles first, so dialogs posted during setup are showing before the loop checks them.
		Host.idle();
		Dialog d;
		// Each click dismisses the latest dialog, and idling may show the next one; the loop ends
		// when the latest dialog is gone or none was shown. Every dialog met here must be an
		// AlertDialog, or the casts throw.
		while ((d = ShadowDialog.getLatestDialog()) != null && d.isShowing()) {
			CharSequence title = shadowOf((AlertDialog) d).getTitle();
			// Only a dialog titled exactly "Push notifications" gets its negative button; every
			// other dialog is accepted with its positive button.
			Button b = ((AlertDialog) d).getButton("Push notifications".equals(String.valueOf(title))
					? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE);
			// A dialog with an empty title is logged by its message instead.
			System.out.println("Dialog \"" + (title.length() > 0 ? title : shadowOf((AlertDialog) d).getMessage())
					+ "\": " + b.getText());
			b.performClick();
			Host.idle();
		}
	}

	/** The shown article tiles: the views a tap opens, holding an article title. */
	private static void findTiles(View v, ArrayList<View> tiles) {
		// A view counts as a tile only if it has a click listener, contains a summaryTitle view
		// (itself included) and is shown, meaning it and all its ancestors are visible.
		if (v.hasOnClickListeners() && v.findViewById(R.id.summaryTitle) != null && v.isShown()) {
			tiles.add(v);
		}
		// Recursion continues below a tile once it is found, so a tile nested inside another tile
		// is added as well.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			findTiles(((ViewGroup) v).getChildAt(i), tiles);
		}
	}
}
