/*
 * A stand-in for the servers the app talks to (the news site, the Twitter API, the push server),
 * serving files from one folder on 127.0.0.1. Plain JDK, one file:
 *
 *     java stubs/server/StubServer.java <folder> [port]      (port defaults to 80)
 *
 * or in-process: StubServer.start(folder, port) ... StubServer.stop(). The system property
 * stubs.address binds another loopback address than 127.0.0.1.
 * The app reaches it by host name through -Djdk.net.hosts.file (the hosts point at 127.0.0.1).
 *
 * Rules:
 * - GET http://HOST/PATH serves the file <folder>/HOST/PATH (HOST without its port).
 * - A PATH naming a directory (or ending in "/") serves the file in it whose name starts with
 *   "index." (the first in name order), e.g. <folder>/HOST/feed/index.xml.
 * - The query string is ignored, except a screen_name=X parameter, which puts "-X" before the
 *   file's extension: GET http://api.twitter.com/1/statuses/user_timeline.json?screen_name=X
 *   serves <folder>/api.twitter.com/1/statuses/user_timeline-X.json.
 * - Anything else is 404.
 * - Push server, on any host: POST /register and POST /unregister take the form parameter
 *   regId, add it to or remove it from the registered ids kept in memory, and answer 200.
 *   GET /registered lists the registered ids, one a line (text/plain).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class StubServer {

	/**
	 * Set by start and cleared by stop, so stop does nothing while it is null.
	 */
	private static HttpServer sServer = null;
	/**
	 * The root that each request's host folder and path are resolved under; start stores it in
	 * absolute form.
	 */
	private static File sFolder;
	/**
	 * Keeps ids in registration order and drops duplicates, so an id registered twice is listed
	 * once and one unregister removes it. Every access holds the set's own lock.
	 */
	private static final Set<String> sRegisteredIds = new LinkedHashSet<String>();

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java stubs/server/StubServer.java <folder> [port]");
			System.exit(2);
		}
		// A port that is not a number makes parseInt throw NumberFormatException before anything
		// starts.
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		start(new File(args[0]), port);
		System.out.println("Serving " + sFolder + " on 127.0.0.1:" + port);
	}

	public static synchronized void start(File folder, int port) throws IOException {
		sFolder = folder.getAbsoluteFile();
		// Each start begins with no registered ids, even when an earlier run registered some in
		// this process.
		synchronized (sRegisteredIds) {
			sRegisteredIds.clear();
		}
		// A backlog of 0 lets HttpServer use the system default.
		sServer = HttpServer.create(new InetSocketAddress(System.getProperty("stubs.address", "127.0.0.1"), port), 0);
		// The single context "/" receives every path, so all routing happens in Handler.handle.
		sServer.createContext("/", new Handler());
		sServer.start();
	}

	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop(0);
			sServer = null;
		}
	}

	private static class Handler implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			try {
				String method = exchange.getRequestMethod();
				String path = exchange.getRequestURI().getPath();
				// Logs each request with its Host, e.g. "GET
				// api.twitter.com/1/statuses/user_timeline.json?screen_name=X".
				System.out.println(method + " " + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());

				// The push paths are tested before the generic GET branch so that /registered is
				// never looked up as a file. They match whatever the Host is.
				if (method.equals("POST") && (path.equals("/register") || path.equals("/unregister"))) {
					// A body without regId gives null, which is then added or removed like any
					// other id (a LinkedHashSet accepts null).
					String regId = formParameter(readBody(exchange), "regId");
					synchronized (sRegisteredIds) {
						if (path.equals("/register")) {
							sRegisteredIds.add(regId);
						} else {
							sRegisteredIds.remove(regId);
						}
					}
					send(exchange, 200, "text/plain", "OK\n".getBytes("UTF-8"));
				} else if (method.equals("GET") && path.equals("/registered")) {
					// The list is built under the lock and sent after releasing it.
					StringBuilder sb = new StringBuilder();
					synchronized (sRegisteredIds) {
						for (String id : sRegisteredIds) {
							sb.append(id).append('\n');
						}
					}
					send(exchange, 200, "text/plain", sb.toString().getBytes("UTF-8"));
				} else if (method.equals("GET")) {
					File file = findFile(exchange);
					if (file == null) {
						send(exchange, 404, "text/plain", "Not found\n".getBytes("UTF-8"));
					} else {
						send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
					}
				} else {
					// Any other method (PUT, HEAD, or POST to another path) gets the same 404 as a
					// missing file.
					send(exchange, 404, "text/plain", "Not found\n".getBytes("UTF-8"));
				}
			} finally {
				// Closing in finally releases the exchange even when reading the body or a file
				// throws.
				exchange.close();
			}
		}
	}

	/**
	 * @return the file the rules above name for this request, or null
	 */
	private static File findFile(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null) {
			return null;
		}
		// Drops the port, e.g. "localhost:8080" becomes "localhost", so one folder serves a host
		// on any port.
		int colon = host.indexOf(':');
		if (colon >= 0) {
			host = host.substring(0, colon);
		}
		String path = exchange.getRequestURI().getPath();
		// The path starts with "/", and File resolves it under the host folder: host
		// api.twitter.com with /1/a.json gives <folder>/api.twitter.com/1/a.json.
		File file = new File(new File(sFolder, host), path);

		String screenName = formParameter(exchange.getRequestURI().getRawQuery(), "screen_name");
		if (screenName != null) {
			String name = file.getName();
			int dot = name.lastIndexOf('.');
			// Inserts before the last dot: "user_timeline.json" with X=bob gives
			// "user_timeline-bob.json", "a.b.json" gives "a.b-bob.json", and "feed" with no dot
			// gives "feed-bob".
			name = dot < 0 ? name + "-" + screenName : name.substring(0, dot) + "-" + screenName + name.substring(dot);
			file = new File(file.getParentFile(), name);
		}

		// This test runs after the screen_name rename, so it is the renamed path that may name a
		// directory.
		if (file.isDirectory()) {
			String[] names = file.list();
			// Sorting makes the choice deterministic: with index.html and index.xml present,
			// index.html is served.
			Arrays.sort(names);
			File index = null;
			for (int i = 0; i < names.length && index == null; i++) {
				if (names[i].startsWith("index.")) {
					index = new File(file, names[i]);
				}
			}
			// Stays null when the directory holds no "index." file, which ends as a 404.
			file = index;
		}
		// A path that does not exist, or a directory without an index, gives null.
		return file != null && file.isFile() ? file : null;
	}

	/**
	 * @return the decoded value of name in an application/x-www-form-urlencoded string, or null
	 */
	private static String formParameter(String form, String name) throws IOException {
		if (form == null) {
			return null;
		}
		// Pairs without "=" or with an empty name are skipped (eq > 0). The first matching pair
		// wins, so "a=1&a=2" gives "1". URLDecoder also turns '+' into a space.
		String[] pairs = form.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0 && URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8").equals(name)) {
				return URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8");
			}
		}
		return null;
	}

	private static String readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		byte[] body = in.readAllBytes();
		in.close();
		// The body is always decoded as UTF-8, whatever charset the request declares.
		return new String(body, "UTF-8");
	}

	private static String contentType(String name) {
		// Matching ignores case, so "PHOTO.JPG" is served as image/jpeg.
		String lower = name.toLowerCase();
		if (lower.endsWith(".xml") || lower.endsWith(".rss")) {
			return "text/xml; charset=UTF-8";
		} else if (lower.endsWith(".json")) {
			return "application/json; charset=UTF-8";
		} else if (lower.endsWith(".html") || lower.endsWith(".htm")) {
			return "text/html; charset=UTF-8";
		} else if (lower.endsWith(".png")) {
			return "image/png";
		} else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (lower.endsWith(".gif")) {
			return "image/gif";
		} else if (lower.endsWith(".mp3")) {
			return "audio/mpeg";
		}
		// Any unlisted extension, or a name without one, is sent as generic binary.
		return "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		// set replaces any Content-Type already on the response.
		exchange.getResponseHeaders().set("Content-Type", contentType);
		// a length of 0 would mean chunked, -1 means no body
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		// For an empty body this writes nothing, and closing the stream still completes the
		// response.
		out.write(body);
		out.close();
	}
}
