/*
 * Shows an image in an ImageView once the view can be measured. loadImage chooses the URL: the
 * item's missing-image URL when none is given, otherwise the URL resolved against the feed URL. It
 * then posts the loader to the view, so run executes on the UI thread. run paints the
 * missing-image colour as background. It loads resource and file URIs directly, shows a cached
 * download scaled to the view's width, or shows the broken-image drawable when nothing is cached.
 */
package com.caldalia.image;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.androidquery.callback.ImageOptions;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappItemRSS;
import com.caldalia.republikofmancunia.R;

import java.io.File;
import java.net.URI;

public class DeferredImageLoader implements Runnable{

	ImageView mImageView;
	String mImageUrl;
	int mMissingBgColour;
	Context mContext;
	
	public DeferredImageLoader( Context ctx, ImageView v, String url, int bgColour ) {
		mImageView = v;
		mImageUrl = url;
		mMissingBgColour = bgColour;
		mContext = ctx;
	}

	@Override
	public void run() {
		
		int w = mImageView.getMeasuredWidth();
		int h = mImageView.getMeasuredHeight();
		// A view not yet measured gets a width of 300; h is not used after this check.
		if( w <= 0 || h <= 0) w = 300;
		
		
		mImageView.setBackgroundColor( mMissingBgColour );
		if (mImageUrl.startsWith("android.resource") || mImageUrl.startsWith("file:") ) {
			mImageView.setImageURI(Uri.parse(mImageUrl));
			
		}
		else {
			
			File cacheFile = ImageCacher.getCacheFilename(mContext, mImageUrl);
			if( cacheFile.exists() ) {
				ImageOptions opts = new ImageOptions();
				opts.anchor = Float.MAX_VALUE;
				opts.targetWidth = w;
				opts.memCache = true;
				EncappConfig.getAquery(mContext).
						id(mImageView)
					.image(cacheFile.getAbsolutePath(), opts );
			}
			else {
				mImageView.setImageResource(R.drawable.image_broken);
			}
		}
	}
	
	public static void loadImage( Context ctx, EncappItemRSS pItem, ImageView v, String url, long position ) {
		DeferredImageLoader dil = null;
		if( url==null || url.length()==0 ) {
			dil = new DeferredImageLoader( ctx, v,
					URI.create(pItem.getMissingImageUrl( position ) ).toString(),
					pItem.getMissingColour( position) );
		}
		else {
			URI baseUri = URI.create(pItem.getFeedUrl());
			// Spaces are escaped to %20 first because URI.resolve rejects raw spaces; relative
			// paths resolve against the feed URL's directory.
			URI imgUri = baseUri.resolve(url.replaceAll(" ", "%20"));
			dil = new DeferredImageLoader( ctx, v, 
					imgUri.toString(), pItem.getMissingColour( position) );
		}
		v.post(dil);
		
	}
}
