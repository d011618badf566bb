/*
 * Builds Disqus variables for WordPress items, keyed on the post id that the guid carries after
 * "?p=".
 */
package com.caldalia.html;

import com.caldalia.encappsulate.EncappItem;
import com.caldalia.rss.RssItemExtended;

public class DisqusWordPressProcessor implements DisqusProcessor {
	private String mShortName = null;
	
	
	public DisqusWordPressProcessor(String shortname) {
		mShortName = shortname;
	}
	
	
	public String getDisqusVars(EncappItem encappItem, RssItemExtended rssItem) {
		String guidP = rssItem.guid.substring(rssItem.guid.indexOf("?p=")+3);
		return 
			"var disqus_url = '" + rssItem.link.replace("'", "\\'") + "';" +
			"var disqus_identifier = '" + guidP+" "+rssItem.guid + "';" +
			"var disqus_container_id = 'disqus_thread';" +
			"var disqus_domain = 'disqus.com';" +
			"var disqus_shortname = '"+mShortName+"';" +
			"var disqus_title = '" + rssItem.title.replace("'", "\\'") + "';";
	}
}
