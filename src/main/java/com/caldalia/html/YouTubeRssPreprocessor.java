package com.caldalia.html;

import com.caldalia.encappsulate.EncappItem;
import com.caldalia.encappsulate.EncappItemRSS;
import com.caldalia.rss.RssItemExtended;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Preprocessor for RSS feeds from YouTube. It takes the text inside the description's span
 * and builds the encoded content from it together with the YouTube HTML for the item link.
 * 
 * @see HtmlReformatter
 *
 */
public class YouTubeRssPreprocessor implements HtmlPreprocessor {
	
	private Pattern patternContent = null;
	
	
	@Override
	public void preProcess(EncappItemRSS encappItem, RssItemExtended item) {
		// Only feeds under this gdata URL prefix are rewritten; items from any other feed pass
		// through untouched.
		if (encappItem.getFeedUrl().startsWith("http://gdata.youtube.com/feeds")) {

			String article = null;
			
			patternContent = null;
			// The match is greedy and, without DOTALL, stays on one line, so with several spans on
			// a line the capture runs from the first "<span>" to the last "</span>".
			if(patternContent ==null )patternContent =  Pattern.compile( "<span>(.*)</span>" ) ;
			 Matcher myMatcher = patternContent.matcher(item.description);  
			 if( myMatcher.find() ) { 
				 article = myMatcher.group(1);
			 }
			
			// Without a link or a span match, encodedContent is left as it was.
			if (item.link != null && article!=null) {
				item.encodedContent = "<p>" + article + "</p>" + HtmlReformatter.getRefactoredYouTubeHTML(item.link);
				
			}
		}
	}
	

	@Override
	public void postProcess(EncappItemRSS encappItem, RssItemExtended item) {
		
		// Not used
		
	}


	@Override
	public String reformat(EncappItem encappItem, String html) {
		// Not used
		return html;
	}

}
