/*
 * Builds the complete HTML page shown for an RSS article. getFormattedHtml cuts the content at the
 * earliest end-of-article marker and wraps it between a head and a closing script. The head links
 * bundled stylesheets and scripts and picks the light or dark theme, and the script sets font
 * size, padding and image popups. It swaps image references for cached files and can prepend an
 * MP3 player block. Other helpers rewrite YouTube embeds into thumbnail links that AVWebViewClient
 * understands, and processEnclosures adds enclosures to an item's content and imageList.
 */
package com.caldalia.html;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappItemRSS;
import com.caldalia.image.ImageCacher;
import com.caldalia.logging.LogIt;
import com.caldalia.preferences.AppPreferences;
import com.caldalia.republikofmancunia.R;
import com.caldalia.rss.RssItemExtended;
import com.caldalia.storage.Cache;
import com.caldalia.util.NetworkUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlReformatter {
	
	@SuppressLint("NewApi")
	public static String getFormattedHtml(Context ctx, EncappItemRSS encappItem, RssItemExtended item, int textSize, boolean padDown, boolean isLightTheme) {
		
		// Uses the device's default locale for the article date.
		DateFormat format = DateFormat.getDateTimeInstance();
	
		String itemsEncodedContent = item.encodedContent;
		if (encappItem.getEndOfArticleMarkers() != null) {
			// The earliest marker wins: with 500 characters and markers found at 300 and 120, the
			// content is cut at 120, and markers that are not found are ignored.
			int endOfArticle = itemsEncodedContent.length();
			for (int i = 0; i < encappItem.getEndOfArticleMarkers().length; i ++) {
				int newEnd = itemsEncodedContent.indexOf(encappItem.getEndOfArticleMarkers()[i]);
				if (newEnd >= 0 && newEnd < endOfArticle) {
					endOfArticle = newEnd;
				}
			}
			if (endOfArticle != itemsEncodedContent.length()) {
			    itemsEncodedContent = itemsEncodedContent.substring(0, endOfArticle);
			}
		}
		
		
		// Used only when padDown is true.
		String topPad = ctx.getResources().getString(R.string.article_top_padding);
		
		String html = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" "+
					 "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">"+
					 "<html xmlns=\"http://www.w3.org/1999/xhtml\" dir=\"ltr\" lang=\"en-US\"><head profile=\"http://gmpg.org/xfn/11\">"+
					 "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />"+
					 "<title>"+htmlText(item.title)+"</title>" + 
					 "<link href='file:///android_asset/gallery/gallery.css' type='text/css' rel='stylesheet' />" +
					 "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/style.css\" title=\"\">" +
					 "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/fonts.css\" title=\"\">" +
					 "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/style_dark.css\" title=\"dark\" " +
					 		(isLightTheme ? "disabled" : "") +
					 ">" +
					 "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/style_light.css\" title=\"light\" " +
					 		(isLightTheme ? "" : "disabled") + ">" +
					 "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/site.css\" title=\"\">" +
					 "<script type=\"text/javascript\" src=\"file:///android_asset/jquery.js\"></script>"  +
					 "<script type=\"text/javascript\" src=\"file:///android_asset/gallery/gallery.js\"></script>" +
					 "<script type=\"text/javascript\" charset=\"utf-8\" src=\"file:///android_asset/utility.js\"></script>" +
					 "<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=4.0, user-scalable=yes' />" +
					 "</head>" +
					 "<body onLoad=\"setFontSize('"+ctx.getString(textSize)+"');\">" +
					 "<div class=\"arttitle " + (item.unread ? "unread" : "") + "\" id=\"title\">" + htmlText(item.title) + "</div>" +
		             (encappItem.getArticleFormat().isShowAuthor() && item.author != null ? "<div class=\"author\"><p>"+htmlText(item.author)+"</p></div>" : "") +
		             "<div class='artdate'><p>"+format.format(new Date(item.pubDate))+"</p></div>" +
					 "<div class=\"content\">";
		
		// Closes the content div; site.js loads after the content, and the script then sets
		// padding, font size and the optional image popup.
		String htmlbot = "</div>" + 
						 "<script type=\"text/javascript\" src=\"file:///android_asset/site.js\"></script>" +
						 "<script>"+
						   (
								padDown?
								"setTopPadding('"+topPad+"');" 
								:""
							) +
							"setFontSize('"+ctx.getString(textSize)+"');"+
							
							(
							EncappConfig.getPopImagesMode() == EncappConfig.POPIMG_AUTO ? 
								"setupImagePopup();" :
									"\n// pop img mode = "+EncappConfig.getPopImagesMode()+"\n"
							) +
							
							"   $(window).load(restrictImages);"+
						    "   $(window).resize(restrictImages);"+
						    "</script>" + 
						    "</body></html>";
		
		
		//**************************************************
		// handle images
		if (EncappConfig.getHtmlMode() == EncappConfig.DEBUG_HTML_RAW) {
			// Raw debug mode rewrites asset URLs to "." paths and skips cache substitution
			// entirely.
			itemsEncodedContent = itemsEncodedContent.replaceAll("file:///android_asset", ".");
		} else {
			// Each imageList URL that has a cached file is replaced with "file:" plus the absolute
			// path of that file.
			for (Iterator<String> imageScan = item.imageList.iterator(); imageScan.hasNext();) {
				String imageUrl = imageScan.next();
				File cacheImage = ImageCacher.getCacheFilename(ctx, imageUrl);
				if (cacheImage.exists()) {
					String fileName = "file:"+cacheImage.getAbsolutePath();
					itemsEncodedContent = ImageCacher.replaceReference(itemsEncodedContent, imageUrl, fileName);
				}
			}
		}
					
		//**************************************************
		// handle MP3
		if (encappItem.requireEnclosureMP3(ctx, item)) {
			String title = item.title;
			String subtitle = "stream from the internet";
			String mp3url = item.enclosureLink;
			String length = "-:--";
			File cacheFile = ImageCacher.getCacheFilename(ctx, item.enclosureLink);
			// When the MP3 is cached, the link points at the local file, and its metadata is read
			// only on API level 10 and above.
			if (cacheFile.exists()) {
				mp3url = "file:"+cacheFile.getAbsolutePath();
				
				if (android.os.Build.VERSION.SDK_INT < 10) {
					subtitle = "downloaded, ready for playback";
				} else {
					try {
						MediaMetadataRetriever mmr = new MediaMetadataRetriever();
						mmr.setDataSource(cacheFile.getAbsolutePath());
						title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
						subtitle = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
						if (title == null) title = item.title;
						if (subtitle == null) subtitle = "downloaded, ready for playback";
						// The duration in milliseconds becomes minutes and seconds: 185000 gives
						// 185 s and then "3:05"; Locale.UK keeps the digits ASCII.
						int seconds = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
						mmr.release();
						int mins = seconds / 60;
						seconds = seconds % 60;
						length = String.format(Locale.UK, "%d:%02d", mins, seconds);
					} catch (Exception e) {
						// Any failure, such as a missing duration making parseInt throw, leaves
						// the length as "-:--" and changes the subtitle.
						subtitle = "downloaded, ready for playback (might be corrupt)";
					}
				}
			}
			// The mp3: scheme is what AVWebViewClient turns into a player intent.
			String mp3Html = "<a href=\"mp3:"+
		                             mp3url +
		                             "\">" +
		                             "<table class='mp3play' width='100%'>"+
		                             "<tr>"+
		                             "<td class='mp3text'><div class='mp3title'>" +
		                             htmlText(title) +
		                             "</div>"+
		                             "<div class='mp3subtitle'>" +
		                             htmlText(subtitle) +
		                             "</div>"+
		                             "</td>"+
		                             "<td class='mp3duration'>" +
		                             length+
		                             "</td>"+
		                             "</tr></table></a>";
		                             itemsEncodedContent = mp3Html+itemsEncodedContent;
		}
					
					// In raw mode the full page is written to article.html in the cache, and the
					// content is then escaped so the WebView shows it as source text.
					if (EncappConfig.getHtmlMode() == EncappConfig.DEBUG_HTML_RAW) {
						// Log HTML
						try {
							File htmlLog = new File(Cache.getCacheLocation(ctx), "article.html");
							LogIt.logD("Writing Raw HTML To "+htmlLog.getAbsolutePath());
							FileWriter htmlout = new FileWriter(htmlLog);
							htmlout.write(html+itemsEncodedContent+htmlbot);
							htmlout.close();
						} catch (IOException e) {
							LogIt.logD("... Failed to write HTML log");
						}
						itemsEncodedContent = itemsEncodedContent.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
					}
							
			return html+itemsEncodedContent+htmlbot;
	}

	
	private static String htmlText(String text) {
		// Passes null through rather than encoding it.
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	
	
	
	/**
	 * Runs two passes: first object embeds with a src param, then iframes whose src contains
	 * "youtube".
	 */
	public static String handleYouTube(String html) {
		// YouTube Videos
		return (html==null?null:
			 			substituteYouTubeRef(
		 					substituteYouTubeRef(html, "<object.*>.*<param name=[\"']src[\"'] value=[\"']([^\"']*)[\"'][^>]*>.*</object>"), 
		 					"<iframe.*src=[\"']([^\"']*youtube[^\"']*)[\"'][^>]*></iframe>"
			 			)
	 		);
	}
	
	
	/**
	 * Matches are found in the original html and replaced in the copy; group 1 is the video URL
	 * and group 0 is the whole element, which the link markup replaces.
	 */
	public static String substituteYouTubeRef(String html, String exp) {
		String newHtml = html;
		
		Pattern myPattern = Pattern.compile(exp);
		Matcher myMatcher = myPattern.matcher(html);
		while (myMatcher.find()) {
			String youtubeUrl = myMatcher.group(1);
			String refactored = getRefactoredYouTubeHTML(youtubeUrl);
			newHtml = newHtml.replace(myMatcher.group(0), refactored);
		}
		
		return newHtml;
	}
	
	
	public static String getRefactoredYouTubeHTML(String youtubeUrl) {
		Uri decodedUri = Uri.parse(youtubeUrl);
		// The id comes from the v parameter, or else the last path segment: ".../watch?v=xyz"
		// gives "xyz", and ".../embed/abc" gives "abc".
		String videoId = decodedUri.getQueryParameter("v");
		if (videoId == null) {
			videoId = decodedUri.getLastPathSegment();
		}
		
		String imgUrl = "https://img.youtube.com/vi/"+videoId+"/0.jpg";
		
		// With an API key set, the link uses the youtube: scheme for the in-app player; otherwise
		// it points at the YouTube watch page.
		return "<a href=\"" + (EncappConfig.getYouTubeApiKey() != null ? ("youtube:"+videoId) : ("http://www.youtube.com/watch?v="+videoId)) +"\">"+
			   "<div class='youtubecontainer'>"+
		       	  "<img class='youtubeimage' src='" + imgUrl + "' />"+
		       	  "<div class='youtubeplay'></div>"+
		       "</div>"+
		       "</a>";
	}
	
	
	/** post-processing **/
	
	public static void processEnclosures(Context ctx, EncappItemRSS encappItem, RssItemExtended item) {
		// Items without encodedContent are left untouched. An image enclosure is prepended as a
		// full-width linked image and inserted first in imageList.
		if (item.encodedContent != null) {
			if (encappItem.requireEnclosureImage(item)) {
				item.encodedContent = "<a href=\""+item.enclosureLink+"\"><img width=\"100%\" src=\"" +
						item.enclosureLink+
						"\"></a>" + item.encodedContent;
				item.imageList.add(0, item.enclosureLink);
			} 
			
			if (encappItem.requireEnclosureMP3(ctx, item)) {
				// An MP3 enclosure joins imageList only when MP3 caching is on and, if the
				// Wi-Fi-only preference is set, the device is on Wi-Fi.
				boolean downloadMP3 = AppPreferences.getBoolean(ctx, AppPreferences.PREF_CACHE_MP3);
				if (downloadMP3) {
					if (AppPreferences.getBoolean(ctx, AppPreferences.PREF_MP3_WIFI_ONLY, false)) {
						downloadMP3 = NetworkUtil.isNetworkWiFi(ctx);
					}
				}
				if (downloadMP3) {
					item.imageList.add(item.enclosureLink);
				}
			}
		}
	}
}
