/*
 * onCreate restores the item from saved state or builds it from the arguments. On first creation
 * only, it may start another activity for the two external modes. onCreateView always inflates the
 * WebView with JavaScript and file access on, but loads the URL only in MODE_SHOW_IN_APP, so the
 * other modes leave an empty view behind.
 */
package com.caldalia.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragment;
import com.caldalia.encappsulate.EncappItemLocalWeb;
import com.caldalia.republikofmancunia.R;
import com.caldalia.republikofmancunia.ui.SmartWebViewer;

/**
 * Shows the local url of an EncappItemLocalWeb. MODE_SHOW_IN_APP loads it in this fragment's
 * WebView; MODE_LAUNCH_URL hands it to the system browser and MODE_SHOW_IN_SMARTVIEWER to
 * SmartWebViewer, once, when the fragment is first created.
 */
@SuppressLint("SetJavaScriptEnabled")
public class LocalArticle extends SherlockFragment {
	/**
	 * Key for the item in saved state; onSaveInstanceState writes it and onCreate reads it.
	 */
	private static final String BUNDLE_FRAGMENT_LOCALWEB = "com.caldalia.fragment.localarticle";

	private EncappItemLocalWeb mItem;
	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mItem = savedInstanceState.getParcelable(BUNDLE_FRAGMENT_LOCALWEB);
		} else {
			mItem = new EncappItemLocalWeb(getArguments());

			// The other activity is started only on first creation, so coming back from it does
			// not start it again.
			switch (mItem.getMode()) {
			case EncappItemLocalWeb.MODE_LAUNCH_URL:
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(mItem.getLocalUrl()));
				try {
					startActivity(i);
				} catch (AndroidRuntimeException e) {
					// An AndroidRuntimeException from startActivity is replaced by one carrying
					// this fixed message.
					throw new AndroidRuntimeException("Failed to start activity com.caldalia.fragment.onCreate");
				}
				break;
			case EncappItemLocalWeb.MODE_SHOW_IN_SMARTVIEWER:
				SmartWebViewer.start(getActivity(), mItem, mItem.getLocalUrl());
				break;
			default:
				break;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.article_viewer, container, false);
		mWebView = (WebView) layout.findViewById(R.id.wvWebView);
		// These settings apply in every mode, though only MODE_SHOW_IN_APP loads a page.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);

		if (mItem.getMode() == EncappItemLocalWeb.MODE_SHOW_IN_APP) {
			mWebView.loadUrl(mItem.getLocalUrl());
		}
		return layout;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The Parcelable item is saved so that onCreate can rebuild it without the arguments.
		outState.putParcelable(BUNDLE_FRAGMENT_LOCALWEB, mItem);
	}
}
