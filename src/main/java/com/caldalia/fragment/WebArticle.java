/*
 * Shows one web page in a WebView and keeps a progress spinner in step with it. onCreate restores
 * the item from saved state, or else builds it from the fragment arguments. onResume registers on
 * the event bus, rebinds the views and starts a load. loadHTML either opens a file: URL directly
 * or fetches the page through AQuery, formats it, runs any configured preprocessor, swaps in
 * cached images and loads the result. Page start and finish events set mSpinnerState and post it
 * on the bus, and an UpdateEvent with state 1 reloads the page while bypassing the cache.
 */
package com.caldalia.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.caldalia.data.memprovider.MemoryProvider;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappItemWeb;
import com.caldalia.image.ImageCacher;
import com.caldalia.model.WebContent;
import com.caldalia.otto.BusProvider;
import com.caldalia.otto.ControlRequestEvent;
import com.caldalia.otto.RefreshSpinnerBusEvent;
import com.caldalia.republikofmancunia.R;
import com.caldalia.republikofmancunia.service.UpdateEvent;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.net.URI;
import java.util.Iterator;

@SuppressLint("SetJavaScriptEnabled")
public class WebArticle extends SherlockFragment {
	/**
	 * Bundle key under which mItem is saved and restored across recreation.
	 */
	public static final String BUNDLE_FRAGMENT_SUMMARY = "com.caldalia.fragment.webarticle";
	
	private WebView mWebView;
	private View mLayout;
	private EncappItemWeb mItem;
	/**
	 * True between onPageStarted and onPageFinished; the producer reports this value to new
	 * subscribers.
	 */
	private boolean mSpinnerState;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes priority, so a recreated fragment keeps the item it had rather than
		// rebuilding it from the arguments.
		if (savedInstanceState != null) {
			mItem = savedInstanceState.getParcelable(BUNDLE_FRAGMENT_SUMMARY);
		} else {
			mItem = new EncappItemWeb(getArguments());
		}		
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mLayout = inflater.inflate(R.layout.article_viewer, container, false);
		bindViews();
		
		return mLayout;
	}
	
	
	/**
	 * Needs mLayout to be set; it is called from both onCreateView and onResume, so the client and
	 * settings are applied to whichever view is current.
	 */
	private void bindViews() {
		// find views
		mWebView = (WebView) mLayout.findViewById(R.id.wvWebView);
		// set up event handlers
		mWebView.setWebViewClient(new MyWebClient());
		// set up defaults
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
	}
	
	
	private void redraw() {
		if (mWebView != null) {
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setAllowFileAccess(true);
			
			WebContent wc = MemoryProvider.getWeb(mItem.getSectionId());
			if (wc == null) {
	        		ControlRequestEvent.post(ControlRequestEvent.REQUEST_REFRESH_FROM_NETWORK);
			} else {
				// Swap image url references for locally cached images - if they exist
				if (wc.imageList != null) {
					URI baseUri = URI.create(mItem.getWebUrl());
					for (Iterator<String> imageScan = wc.imageList.iterator(); imageScan.hasNext();) {
						String imageUrl = imageScan.next();
						URI imgFullUri = baseUri.resolve(imageUrl);
						File cacheImage = ImageCacher.getCacheFilename(getActivity(), imgFullUri.toString());
						if (cacheImage.exists()) {
							String fileName = "file:"+cacheImage.getAbsolutePath();
							wc.html =wc. html.replace(imageUrl, fileName);
						}
					}
				}
				// Load HTML into view, with correct folder attached
				mWebView.loadDataWithBaseURL(mItem.getWebUrl(), wc.html, "text/html", "UTF-8", "");
			}
		}
	}
	
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(BUNDLE_FRAGMENT_SUMMARY, mItem);
	}
	
	
	@Override
	public void onPause() 
	{
		super.onPause();
		// Unregistering while paused keeps spinner and update events from reaching a fragment that
		// is not visible.
		BusProvider.getInstance().unregister(this);
	}
	
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    try {
	    		// onPause has normally unregistered already, and the Otto bus throws when asked to
	    		// unregister an object that is not registered, so that exception is swallowed
	    		// here.
	    		BusProvider.getInstance().unregister(this);
	    } catch (Exception e) {	}
	}
	
	
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// Registration comes before the load so the spinner events posted during loading are
		// matched with a live subscriber.
		BusProvider.getInstance().register(this);
		mLayout = getView();
		// getView is null if no view has been created, in which case there is nothing to rebind.
		if (mLayout != null) bindViews();
		// false keeps the normal cache expiry, so a resume can reuse a recent response.
		loadHTML(false);
	}
	
	
	/**
	 * Turns the WebView's page start and finish into spinner events on the bus.
	 */
	private class MyWebClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)  {
			super.onPageStarted(view, url, favicon);
			mSpinnerState = true;
			BusProvider.getInstance().post(produceRefreshSpinnerBusEvent());
		}
		
		
		@Override
		public void onPageFinished(WebView view, String url)  {
			super.onPageFinished(view, url);
			mSpinnerState = false;
			BusProvider.getInstance().post(produceRefreshSpinnerBusEvent());
		}
		
		
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
		
		
		@Override
		public boolean shouldOverrideUrlLoading (WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}
	};

	
	/**
	 * Otto calls this when a subscriber for RefreshSpinnerBusEvent registers, giving it the
	 * current state at once.
	 */
	@Produce
    public RefreshSpinnerBusEvent produceRefreshSpinnerBusEvent() {
        return new RefreshSpinnerBusEvent(mSpinnerState); 
    }
	

	@Subscribe
    public void onUpdateEvent(UpdateEvent e) {
		// Only state 1 causes a reload, and it forces a network fetch; every other state is
		// ignored.
		switch (e.mState) {
			case 1:
	        	loadHTML(true);
	        	break;
			default:
				break;
		}
	}
	
	
	private void loadHTML(boolean cacheBust) {
		String url = mItem.getWebUrl();
			
		// The spinner is switched on before the load starts, and onPageFinished switches it off.
		animateRefresh(true);
		
		if (url.startsWith("file:")) {
			mWebView.loadUrl(url);
		} else {
			// AQuery reuses a cached response younger than this many milliseconds, and 0 makes it
			// always fetch from the network.
			long expire = 50065408L;
			if (cacheBust) {
				expire = 0L;
			}
			
			AjaxCallback<String> cb = new AjaxCallback<String>() {
				@Override
				public void callback(String url, String html, AjaxStatus status) {
					// Any status other than 200, including network failures, replaces the page
					// with an error message that shows the code and message.
					if (status.getCode() != 200) { 
						showWebError(status.getCode() + " " + status.getMessage());
					} else {
						String formatted = mItem.formatHtml(getSherlockActivity(), html);
						if (EncappConfig.getHtmlPreprocessor() != null) {
							formatted = EncappConfig.getHtmlPreprocessor().reformat(mItem, formatted);
						}
						String cachedHtml = ImageCacher.substituteImagesForCache(getSherlockActivity(), formatted);
						// This is the same WebView, obtained through AQuery's id lookup.
						WebView wv = EncappConfig.getAquery(getSherlockActivity()).id(mWebView).getWebView();
						// The request URL is the base, so relative links and images in the fetched
						// page resolve against their source.
						wv.loadDataWithBaseURL(url, cachedHtml, "text/html", "utf-8", null);
					}
				}
			};
			// setAgent is static, so this user agent applies to every AQuery call made after it,
			// not only this one.
			AjaxCallback.setAgent(mItem.getUserAgent());
			cb.expire(expire);
			cb.type(String.class);
			cb.url(url);
			EncappConfig.getAquery(getSherlockActivity()).ajax(cb);
		}
	}
	
	
	private void animateRefresh(boolean show) {
		BusProvider.getInstance().post(new RefreshSpinnerBusEvent(show));
	}
	
	
	protected void showWebError(String message) {
		mWebView.loadData("<p>Unable to show you the page you expected. Please press refresh and try again</p><p><em>"+message+"</em></p>", null, null);
		
	}
	
	}
