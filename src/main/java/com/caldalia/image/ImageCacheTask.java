/*
 * Downloads one URL into the cache file that ImageCacher names after it, blocking until the
 * request finishes. Implementing Callable lets an executor run it, so a CompletionService can
 * count each finished download.
 */
package com.caldalia.image;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.androidquery.callback.AjaxCallback;
import com.caldalia.encappsulate.EncappConfig;

import java.io.File;
import java.util.concurrent.Callable;

public class ImageCacheTask implements Callable<Void> {

	String mUrl;
	Context mContext;

	public ImageCacheTask(Context ctx, String url) {
		this.mUrl = url;
		this.mContext = ctx;
	}

	@Override
	public Void call() {
		File cache = ImageCacher.getCacheFilename(mContext, mUrl);
		AjaxCallback<File> cb = new AjaxCallback<File>();
		cb.type(File.class).targetFile(cache).url(mUrl);
		
		EncappConfig.getAqueryBG(mContext).sync(cb);
		
		// A downloaded .mp3 is announced with a media scan of its file.
		if( mUrl.endsWith(".mp3") ) {
			MediaScannerConnection.scanFile(mContext, new String[] { cache.getAbsolutePath() }, null, null);
		}
		
		return null;
	}
}
