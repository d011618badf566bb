/*
 * Counts the file requests made through AQuery that have not yet called back. queueImage raises a
 * shared static count before starting an asynchronous, file-cached download, callback lowers it
 * when the request completes, and getQueueingItems reads it.
 */
package com.caldalia.image;

import android.content.Context;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.File;

public class ImageQueuer extends AjaxCallback<File> {

	// Guards queueingItems; the Integer itself changes on every update
	private static final Object queueLock = new Object();
	
	static Integer queueingItems = 0;
	
	@Override
	public void callback(String url, File object, AjaxStatus status) {
		super.callback(url, object, status);
		synchronized ( queueLock ) {
			queueingItems--;
		}
	}
	
	public void queueImage( Context ctx, String url ) {
		synchronized ( queueLock ) {
			queueingItems++;
		}
		type(File.class).fileCache(true).url(url).async(ctx);
	}

	
	static public int getQueueingItems() {
		synchronized ( queueLock ) {
			return queueingItems;
		}
	}
	
	
}
