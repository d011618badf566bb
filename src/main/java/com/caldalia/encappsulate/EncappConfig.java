/*
 * Fills EncappConfigBase's static settings in one static block. These cover the log tag, the
 * section items, which items appear as tabs and in the slide menu, the comment and HTML
 * processors, the YouTube and GCM keys, and the MP3 caching offer. The tab and menu lists refer to
 * items only by tag strings that also appear in the item constructors, so a renamed tag must be
 * changed in every list that names it.
 */
package com.caldalia.encappsulate;

import com.caldalia.fragment.About;
import com.caldalia.html.DisqusWordPressProcessor;
import com.caldalia.html.IntenseDebateProcessor;
import com.caldalia.html.YouTubeRssPreprocessor;
import com.caldalia.republikofmancunia.R;

/**
 * This app's sections and settings. EncappConfigBase loads this class by name, so the static
 * block below runs before any section is asked for.
 */
public class EncappConfig extends EncappConfigBase {

	/**
	 * Calendar tiles; the text stops at the share buttons, and smileys and stats pixels never
	 * become a tile's image.
	 */
	private static final ArticleFormat fmtNews = new ArticleFormat(
			new String[] { "<div class=\"sharedaddy", "<div class=\"feedflare\">" },
			new String[] { "/wp-includes/images/smilies/", "stats.news.example" },
			LayoutHelper.getLayoutScreenSizePackSummary12(R.layout.item_single_with_image_and_cal_subtle),
			LayoutHelper.getLayoutScreenSizePackSummary22(R.layout.item_single_with_image_and_cal_subtle))
			.setShowAuthor(true);

	static {
		setTAG("Encapp");

		// fmtNews is already built here, because static field initialisers and static blocks run
		// in textual order and it is declared above this block.
		setEncappItems(
				new EncappItemRSS("News", R.drawable.icon, "news",
						"http://news.example/feed/",
						new int[] { R.drawable.missing_image },
						EncappItemRSS.COMMENTS_DISQUS, true, fmtNews),
				new EncappItemRSSSummary("Latest", R.drawable.icon, "latest", "news", "videos"),
				// YouTubeRssPreprocessor rewrites the items of feeds under http://gdata.youtube.com/feeds.
				new EncappItemRSS("Videos", R.drawable.icon, "videos",
						"http://gdata.youtube.com/feeds/base/users/newsexample/uploads?alt=rss&v=2&orderby=published",
						new int[] { R.drawable.missing_image },
						EncappItemRSS.COMMENTS_WEB, false, fmtHoloCard),
				new EncappItemRSS("Podcast", R.drawable.icon, "podcast",
						"http://news.example/podcast/feed/",
						new int[] { R.drawable.missing_image },
						EncappItemRSS.COMMENTS_WORDPRESS, true, fmtNoImage)
						.setInsertEnclosureMP3(EncappItemRSS.ENCLOSURE_MP3_APPEND),
				new EncappItemRSS("Blog", R.drawable.icon, "blog",
						"http://news.example/blog/feed/",
						new int[] { R.drawable.missing_image },
						EncappItemRSS.COMMENTS_INTENSEDEBATE, true, fmtNoImage),
				new EncappItemTwitter("Twitter", R.drawable.icon, "newsexample", "twitter"),
				// not a tab, so it opens in its own viewer
				new EncappItemTwitter("Sport", R.drawable.icon, "newsexamplesport", "sport"),
				new EncappItemWeb("About Us", R.drawable.icon, "web",
						"http://news.example/about-us/",
						"<div class=\"entry-content\">", "<!-- .entry-content -->", null),
				new EncappItemLocalWeb("Local", R.drawable.icon, "local",
						"file:///android_asset/html/local.html"),
				new EncappItemGrid("More", R.drawable.icon, "more", "podcast", "local"),
				new EncappItemFragment("About", R.drawable.icon, EncappItem.TAG_ABOUT, About.class, false));

		// Only these four tags become tabs; sport, among others, is reachable only through the
		// slide menu.
		setEncappTabItems("news", "latest", "videos", "twitter");
		// About is named through EncappItem.TAG_ABOUT, the same constant its item is built with,
		// so the two stay matched.
		setEncappSlideMenuItems("news", "latest", "videos", "podcast", "blog", "twitter", "sport",
				"web", "local", "more", EncappItem.TAG_ABOUT);

		setDisqusProcessor(new DisqusWordPressProcessor("newsexample"));
		setIntenseDebateProcessor(new IntenseDebateProcessor("newsexample"));
		setHtmlPreprocessor(new YouTubeRssPreprocessor());
		setYouTubeApiKey("YOUR_YOUTUBE_API_KEY");
		setOfferMP3caching(true);

		setGCM_SENDER_ID("YOUR_GCM_SENDER_ID");
		setGCM_APP_ID("YOUR_GCM_APP_ID");
		// No ad ids are set, so no screen shows an ad.
	}
}
