/*
 * Supplies the JavaScript variable declarations a Disqus thread needs for one RSS item.
 */
package com.caldalia.html;

import com.caldalia.encappsulate.EncappItem;
import com.caldalia.rss.RssItemExtended;

public interface DisqusProcessor {
	public String getDisqusVars(EncappItem encappItem, RssItemExtended rssItem);
}
