/*
 * Picks the cache root, external when external storage is mounted and internal otherwise, and
 * builds named folder paths under it.
 */
package com.caldalia.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the app keeps its cached files.
 */
public class Cache {

	/**
	 * The external cache dir when external storage is mounted, otherwise the internal one.
	 */
	public static File getCacheLocation(Context ctx) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return ctx.getExternalCacheDir();
		}
		return ctx.getCacheDir();
	}

	/**
	 * A named folder in the cache location. It is not created here.
	 */
	public static File getCacheDir(Context ctx, String name) {
		// The File is a path only; nothing is made on disk.
		return new File(getCacheLocation(ctx), name);
	}
}
