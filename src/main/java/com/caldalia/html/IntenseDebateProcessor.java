/*
 * Builds the IntenseDebate comment variables, using the item's link as both the post id and the
 * post URL.
 */
package com.caldalia.html;

import com.caldalia.encappsulate.EncappItem;
import com.caldalia.rss.RssItemExtended;

public class IntenseDebateProcessor {
	/**
	 * The account name is inserted as given into idcomments_acct.
	 */
	private String mAccount;

	public IntenseDebateProcessor(String acct) {
		mAccount = acct;
	}
	
	
	public String getIntenseDebateVars(EncappItem encappItem, RssItemExtended rssItem) {
		
		return "var idcomments_acct = \"" + mAccount + "\";"+
      	   "var idcomments_post_id = \"" + rssItem.link + "\";"+
      	   "var idcomments_post_url = \"" + rssItem.link + "\";"; 
			
	}
}
