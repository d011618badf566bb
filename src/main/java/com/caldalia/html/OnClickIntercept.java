/*
 * Base for link-click hooks: returning true claims the click, and this default claims none.
 */
package com.caldalia.html;

import android.content.Context;
import android.webkit.WebView;

import com.caldalia.encappsulate.EncappItem;

public abstract class OnClickIntercept {
	
	public boolean onClickIntercept(Context ctx, EncappItem item, WebView view, String url) {
		return false;
	}
}
