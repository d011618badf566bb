package com.caldalia.encappsulate;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.caldalia.assets.AssetHelper;
import com.caldalia.fragment.WebArticle;
import com.caldalia.republikofmancunia.R;

/**
 * Extension of EncappItem handling Web feeds.
 */
public class EncappItemWeb extends EncappItem {

	/******************************************************************************************
	 ** Constants
	 ******************************************************************************************/

	/** Key for the web URL */
	public static final String BUNDLE_WEB_URL = "ENCAPPITEM_WEB_URL";
	
	/**
	 * Optional trimming markers and template asset name. A null value skips that step in
	 * formatHtml.
	 */
	private static final String BUNDLE_WEB_FROM_HTML = "ENCAPPITEM_WEB_FROM_HTML";
	private static final String BUNDLE_WEB_TO_HTML = "ENCAPPITEM_WEB_TO_HTML";
	private static final String BUNDLE_WEB_BASE_HTML_FILE = "ENCAPPITEM_WEB_BASE_HTML_FILE";
	
	/******************************************************************************************
	 ** Instance data
	 ******************************************************************************************/

	/** The web URL */
	private String mUrl;

	/** The trimming criteria **/
	private String mFromHtml;
	private String mToHtml;
	private String mBaseHTMLFile;

	/******************************************************************************************
	 ** Class methods
	 ******************************************************************************************/

	/**
	 * Constructor to generate from start only.
	 */
	public EncappItemWeb() {
		// With every field null, formatHtml returns its input after only the optional
		// preprocessor.
		mUrl = null;
		mFromHtml = null;
		mToHtml = null;
		mBaseHTMLFile = null;
	}
	
	/**
	 * Constructor to generate from encoded item
	 * 
	 * @param bundle
	 *            the bundle containing the configuration data,
	 */
	public EncappItemWeb(final Bundle bundle) {
		// Runs the overridden getFromBundle, so the base fields and the web fields come from the
		// same bundle.
		getFromBundle(bundle);
	}

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            the display name.
	 * @param resId
	 *            the resource id of the icon.
	 * @param identifier
	 *            the internal identifier.
	 * @param url
	 *            the web URL.
	 */
	public EncappItemWeb(final String name, final int resId,
			final String identifier, final String url) {
		super(name, resId, identifier, ITEM_TYPE_WEB);
		init(name, resId, identifier, url, null, null, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            the display name.
	 * @param resId
	 *            the resource id of the icon.
	 * @param identifier
	 *            the internal identifier.
	 * @param url
	 *            the web URL.
	 * @param fromHtml
	 *            HTML to start trimming from (if non-null).
	 * @param toHtml
	 *            HTML to end trimming at (if non-null)
	 * @param baseHtml
	 *            html pattern to insert output into, assumed a macro with
	 *            '%CONTENT%' marks the place to put the 'visible' content.
	 */
	public EncappItemWeb(final String name, final int resId,
			final String identifier, final String url, final String fromHtml,
			final String toHtml, final String baseHtml) {
		super(name, resId, identifier, ITEM_TYPE_WEB);
		init(name, resId, identifier, url, fromHtml, toHtml, baseHtml);
	}

	/**
	 * Shared by both full constructors. Only the url and the three trimming fields are stored
	 * here, because the rest already went to super.
	 */
	private void init(final String name, final int resId,
			final String identifier, final String url, final String fromHtml,
			final String toHtml, final String baseHtml) {
		mUrl = url;
		mFromHtml = fromHtml;
		mToHtml = toHtml;
		mBaseHTMLFile = baseHtml;
		setSlideLogos(R.drawable.sm_web_light, R.drawable.sm_web_dark);
	}

	/**
	 * Get the web url.
	 * 
	 * @return the web url.
	 */
	public String getWebUrl() {
		return mUrl;
	}

	@Override
	public Bundle getBundle() {
		Bundle b = super.getBundle();
		// Null fields are stored as null and read back as null by getFromBundle.
		b.putString(BUNDLE_WEB_URL, mUrl);
		b.putString(BUNDLE_WEB_FROM_HTML, mFromHtml);
		b.putString(BUNDLE_WEB_TO_HTML, mToHtml);
		b.putString(BUNDLE_WEB_BASE_HTML_FILE, mBaseHTMLFile);
		return b;
	}

	@Override
	public void getFromBundle(final Bundle b) {
		super.getFromBundle(b);
		mUrl = b.getString(BUNDLE_WEB_URL);
		mFromHtml = b.getString(BUNDLE_WEB_FROM_HTML);
		mToHtml = b.getString(BUNDLE_WEB_TO_HTML);
		mBaseHTMLFile = b.getString(BUNDLE_WEB_BASE_HTML_FILE);
	}

	/**
	 * Runs the configured preprocessor first, then cuts between the markers, then optionally wraps
	 * the cut in a template. Example: "<h1>T</h1><p>X</p><hr>" with from "</h1>" and to "<hr>"
	 * gives from 5+5=10 and to 18, so the result is "<p>X</p>".
	 */
	public String formatHtml(final Context ctx, final String html) {
		String modHtml = html;
		if (EncappConfig.getHtmlPreprocessor() != null) {
			modHtml = EncappConfig.getHtmlPreprocessor().reformat(this, html);
		}
		if (mFromHtml != null || mToHtml != null || mBaseHTMLFile != null) {
			int from = 0;
			if (mFromHtml != null) {
				from = modHtml.indexOf(mFromHtml);
				// A missing start marker keeps the text from the beginning instead of failing.
				from = from < 0 ? 0 : from + mFromHtml.length();
			}
			int to = modHtml.length();
			if (mToHtml != null) {
				// The end marker is searched only after the start position, so an earlier match is
				// ignored. If it is absent, the cut runs to the end.
				int tmpto = modHtml.indexOf(mToHtml, from);
				to = tmpto < 0 ? to : tmpto;
			}
			if (mBaseHTMLFile == null) {
				// Just return body
				modHtml = modHtml.subSequence(from, to).toString();
			} else {
				// Stick body in template
				String templ = AssetHelper.readAsset(ctx, mBaseHTMLFile);
				// If the template cannot be read, this falls back to the bare cut.
				if (templ == null) {
					modHtml = modHtml.subSequence(from, to).toString();
				} else {
					// Every %CONTENT% in the template is replaced, not just the first.
					modHtml = templ.replace("%CONTENT%",
							modHtml.subSequence(from, to));
				}
			}
		}
		return modHtml;
	}

	/******************************************************************************************
	 ** Parcelable boilerplate
	 ******************************************************************************************/

	/**
	 * Create instance from parcel.
	 * 
	 * @param in
	 *            the parcel.
	 */
	public EncappItemWeb(final Parcel in) {
		super(in);
		// Order must match writeToParcel: url, from, to, then the base file.
		mUrl = in.readString();
		mFromHtml = in.readString();
		mToHtml = in.readString();
		mBaseHTMLFile = in.readString();
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mUrl);
		dest.writeString(mFromHtml);
		dest.writeString(mToHtml);
		dest.writeString(mBaseHTMLFile);
	}
	
	
	@Override
	@SuppressWarnings("unchecked")  // Generic Fragment class
	public Class getDisplayClass() {
		return WebArticle.class;
	}
	
	/** Parcelable CREATOR */
	public static final Parcelable.Creator<EncappItemWeb> CREATOR = new Parcelable.Creator<EncappItemWeb>() {
		@Override
		public EncappItemWeb createFromParcel(final Parcel in) {
			return new EncappItemWeb(in);
		}

		@Override
		public EncappItemWeb[] newArray(final int size) {
			return new EncappItemWeb[size];
		}
	};
}
