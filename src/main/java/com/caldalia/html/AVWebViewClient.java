/*
 * Handles link clicks inside RSS article pages and routes them by scheme. imgpop: links and cached
 * images open the image viewer, youtube: links open the full-screen player, and mp3: links go to
 * an audio player. Any other link goes to the configured click intercept and then to an
 * ACTION_VIEW intent. mFeed and mItemNo select the item whose title and imageList are used, so
 * setItemNo must follow the item being shown.
 */
package com.caldalia.html;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.AndroidRuntimeException;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappItemRSS;
import com.caldalia.image.ImageCacher;
import com.caldalia.republikofmancunia.ui.ImageViewer;
import com.caldalia.rss.RssFeedExtended;
import com.caldalia.youtube.FullScreenYouTube;

import java.io.File;

public class AVWebViewClient extends WebViewClient {
	private EncappItemRSS mEncappItem;
	private Activity mActivity;
	private RssFeedExtended mFeed;
	/**
	 * Index into mFeed.rssItemList; it starts at 0 until setItemNo is called.
	 */
	private int mItemNo;
	
	public AVWebViewClient(Activity activity, EncappItemRSS encappItem, RssFeedExtended feed) {
		mActivity = activity;
		mFeed = feed;
		mEncappItem = encappItem;
		mItemNo = 0;
	}
	
	public void setItemNo(int itemNo) {
		mItemNo = itemNo;
	}
			
	public void setFeed(RssFeedExtended feed) {
		mFeed = feed;
	}
			
	@Override
	public boolean shouldOverrideUrlLoading (WebView view, String url) {
		// Returning false lets the WebView load the URL itself.
		if (url == null) {
			return false;
		} else if (url.startsWith("imgpop:")) {
			ImageViewer.start(mActivity, url.substring(7));
			return true;
		} else if (url.startsWith("youtube:")) {
			// Strips the 8-character "youtube:" prefix, which leaves the video id written by
			// HtmlReformatter.getRefactoredYouTubeHTML.
			FullScreenYouTube.start(mActivity, url.substring(8), mFeed.rssItemList.get(mItemNo).title);
			return true;
		} else {
			if (url.startsWith("file:")) {
				// Resolve the cached file back to its original URL via the item's image-list
				String origUrl = ImageCacher.getOriginalReference(mActivity, mFeed.rssItemList.get(mItemNo).imageList, url);
				if (origUrl.startsWith("file:")) {
					// Could not resolve cache-URL to original url
					return false;
				} else {
					// The last four characters are lowercased, so "photo.JPG" matches too; the
					// viewer is still given the local file: URL, not the original.
					String last4 = origUrl.toLowerCase().substring(origUrl.length() - 4);
					if (last4.equals(".jpg") || last4.equals(".gif") || last4.equals(".png")) {
						ImageViewer.start(mActivity, url);
						return true;
					}
					// Other cached files continue with their original URL and are handled like
					// ordinary links.
					url = origUrl;
				}
			}
			
			// Only http links ending in ".jpg" are checked against the cache; if there is no
			// cached copy, the WebView loads the image itself.
			if (url.startsWith("http:") && url.endsWith(".jpg")) {
				File cacheFile = ImageCacher.getCacheFilename(mActivity, url);
				if (cacheFile.exists()) {
					ImageViewer.start(mActivity, "file://"+cacheFile.getAbsolutePath());
					return true;
				} else {
					return false;
				}
			} else if (url.startsWith("mp3:")) {
				playMP3(url);
				return true;
			} else if (EncappConfig.hasOnClickIntercept()) {
				if (EncappConfig.onClickIntercept(mActivity, mEncappItem, view, url)) {
					return true;
				}
			} 
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				mActivity.startActivity(intent);
				return true;
			} catch (AndroidRuntimeException e) {
				// The exception is rethrown with the URL added to the message.
				throw new AndroidRuntimeException("Failed to start activity com.caldalia.html.shouldOverrideUrlLoading "+url);
			} catch (ActivityNotFoundException e) {
				// No installed app opens this link; the article stays as it is
				return true;
			}
		}
	}
	
	
	private void playMP3(String url) {
		// Removes "mp3:" and gives the rest, a local file: path or the remote enclosure link, to
		// the player as audio/mp3.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri data = Uri.parse(url.replace("mp3:", ""));
		intent.setDataAndType(data, "audio/mp3");
		try {
			mActivity.startActivity(intent);
		} catch (AndroidRuntimeException e) {
			throw new AndroidRuntimeException("Failed to start activity com.caldalia.html.playMP3 "+data.toString());
		} catch (ActivityNotFoundException e) {
			// If no app can play audio, only a stack trace is printed.
			e.printStackTrace();
		}

	}
}
