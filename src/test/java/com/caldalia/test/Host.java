/*
 * Gives the Robolectric tests what a device and network would: a folder served over HTTP through
 * StubServer, a runner for the services the app starts, and helpers that idle the main looper.
 * site() must run before anything is served; put() calls it, so the first put starts the server.
 * runStartedServices drains the services queued on the application shadow, running each handler on
 * a worker thread while the main looper keeps idling.
 */
package com.caldalia.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import com.caldalia.otto.BusProvider;
import com.caldalia.republikofmancunia.R;
import com.squareup.otto.Bus;

import stubs.server.StubServer;

/**
 * Does the host's part for the tests: serves a folder through the stubs server at the address
 * stubs/hosts gives the app's hosts, runs the services the app starts, and idles the main looper.
 */
public class Host {

	/**
	 * Null until the first site() call; after that the same folder serves every test in the JVM,
	 * so files put by one test stay until overwritten or deleted.
	 */
	private static File sSite;

	/** Starts the stubs server once for the JVM on an empty folder, which put() fills. */
	public static synchronized File site() throws IOException {
		if (sSite == null) {
			sSite = Files.createTempDirectory("site").toFile();
			// The stubs.address property is set to the address news.example resolves to before the
			// server starts on port 80.
			System.setProperty("stubs.address", InetAddress.getByName("news.example").getHostAddress());
			StubServer.start(sSite, 80);
		}
		return sSite;
	}

	/** Writes a file the server answers for http://HOST/PATH, e.g. put("news.example/feed/index.xml", xml). */
	public static void put(String hostPath, String content) throws IOException {
		File f = new File(site(), hostPath);
		// Creates the host and path folders first, e.g. news.example/feed/ for the example.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/** Runs every service the app started, as the host would, and the main looper after each. */
	public static void runStartedServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Loops until the queue is empty, so services started while another runs are handled in
		// later passes.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			final IntentService service = (IntentService) Robolectric
					.buildService(cls.asSubclass(IntentService.class), intent).create().get();
			// onHandleIntent is protected and declared on IntentService; invoking it on the
			// subclass instance reaches the subclass's override.
			final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			final Intent work = intent;
			// One-element array so the worker thread can hand its failure back to the test thread.
			final Throwable[] failure = new Throwable[1];
			// an IntentService works on its own thread: AQuery's sync calls refuse the main one
			Thread worker = new Thread(new Runnable() {
				public void run() {
					try {
						handle.invoke(service, work);
					} catch (Throwable t) {
						failure[0] = t;
					}
				}
			});
			worker.start();
			// The main looper is idled every 10 ms while the worker runs, so what the service
			// posts to the main thread is handled while it waits.
			while (worker.isAlive()) {
				idle();
				worker.join(10);
			}
			// One last idle after the thread ends runs whatever it posted last before the failure
			// is checked.
			idle();
			if (failure[0] != null) {
				// A failure inside the service arrives wrapped in the reflection exception that
				// invoke throws.
				throw new AssertionError(failure[0]);
			}
		}
	}

	/**
	 * Forgets what an earlier test left in the app's singletons (their context, preferences and
	 * cached data) and takes the activities it left running off the app's bus.
	 */
	public static void resetApp() throws Exception {
		// Each pair names a class and one of its static fields, which is nulled through reflection
		// with a null target.
		String[][] statics = { { "com.caldalia.preferences.AppPreferences", "instance" },
				{ "com.caldalia.image.ImageCacher", "mCacheDir" }, { "com.caldalia.data.memprovider.MemoryProvider", "instance" } };
		for (String[] s : statics) {
			Field f = Class.forName(s[0]).getDeclaredField(s[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		// Clearing the bus's handler map unregisters every subscriber at once.
		Field handlers = Bus.class.getDeclaredField("handlersByType");
		handlers.setAccessible(true);
		((Map<?, ?>) handlers.get(BusProvider.getInstance())).clear();
	}

	/** Taps the row of this title in the activity's slide menu. */
	public static void slide(FragmentActivity activity, String title) {
		ListView menu = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
		for (int i = 0; i < menu.getCount(); i++) {
			// Every row whose label matches is clicked, not only the first.
			if (((TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.tvLabel)).getText().toString().equals(title)) {
				menu.performItemClick(null, i, i);
			}
		}
		idle();
	}

	/** Runs the main looper until nothing is due, waiting up to a few seconds for AsyncTasks. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (AsyncTasks work on real threads). */
	public static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// A 10-second deadline; the condition is checked before each idle, so the call returns at
		// once if it already holds.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
			Thread.sleep(10);
		}
	}
}
