package com.caldalia.encappsulate;

import com.caldalia.rss.RssItemExtended;

/**
 * Use this to pre-format imported rss to fit arbitrary demands of an encapp.
 * 
 */
public interface RssFormatter {

	/**
	 * Have the chance to format the rss item.
	 * 
	 * @param rssItem
	 *            The current item we're dealing with
	 */
	void formatItem(RssItemExtended rssItem);
}
