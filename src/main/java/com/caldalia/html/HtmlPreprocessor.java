/*
 * Hooks around article HTML: preProcess and postProcess take an RSS item and its wrapper, and
 * reformat returns rewritten HTML, which WebArticle applies to fetched pages when one is
 * configured.
 */
package com.caldalia.html;

import com.caldalia.encappsulate.EncappItem;
import com.caldalia.encappsulate.EncappItemRSS;
import com.caldalia.rss.RssItemExtended;

public interface HtmlPreprocessor {
	public void preProcess(EncappItemRSS encappItem, RssItemExtended rssItem);
	public String reformat(EncappItem encappItem, String html);
	public void postProcess(EncappItemRSS encappItem, RssItemExtended rssItem);
}
