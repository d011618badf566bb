package com.caldalia.image;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.androidquery.callback.AjaxCallback;
import com.caldalia.encappsulate.EncappConfig;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Downloads one URL into its cache file and blocks until done, so it is meant to run in a worker
 * pool.
 */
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
		
		// A downloaded .mp3 is announced with a media-mounted broadcast on its file URI.
		if( mUrl.endsWith(".mp3") ) {
			mContext.sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_MOUNTED,
							Uri.parse("file://"
									+ cache
											.getAbsolutePath())));
		}
		
		return null;
	}
}
