/*
 * Loads eight typefaces from the app's font assets once and hands them out by integer constant.
 * They are returned either directly through getTypeface or applied to every TextView found by
 * walking a view tree. getInstance creates the single shared object on its first call and loads
 * all the typefaces with that call's Context; later calls reuse the object and ignore their
 * Context. getFontSizeAsEm is static and separate from the rest: it maps a size name to a string
 * resource id.
 */
package com.caldalia.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldalia.republikofmancunia.R;

public class LocalFont {

	public final static int TYPEFACE_REGULAR = 1;
	public final static int TYPEFACE_ITALIC = 2;
	public final static int TYPEFACE_BOLD = 3;
	public final static int TYPEFACE_BOLD_ITALIC = 4;
	public final static int TYPEFACE_BOLD_CONDENSED = 5;
	public final static int TYPEFACE_LIGHT = 6;
	public final static int TYPEFACE_LIGHT_ITALIC = 7;
	public final static int TYPEFACE_CONDENSED = 8;

	private Typeface bold;
	private Typeface boldItalic;
	private Typeface condensed;
	private Typeface boldCondensed;
	private Typeface italic;
	private Typeface light;
	private Typeface lightItalic;
	private Typeface regular;

	private static LocalFont instance = null;

	/**
	 * Lazy: the first call loads everything, and later calls return the cached object without
	 * touching ctx.
	 */
	public static LocalFont getInstance(Context ctx) {
		if (instance == null) {
			instance = new LocalFont();
			instance.loadTypefaces(ctx);
		}
		return instance;
	}

	private void loadTypefaces(Context ctx) {

		// load the Roboto typefaces from the assets

		bold = Typeface
				.createFromAsset(ctx.getAssets(), "fonts/Roboto-Bold.ttf");
		boldItalic = Typeface.createFromAsset(ctx.getAssets(),
				"fonts/Roboto-BoldItalic.ttf");
		condensed = Typeface.createFromAsset(ctx.getAssets(),
				"fonts/Roboto-Condensed.ttf");
		boldCondensed = Typeface.createFromAsset(ctx.getAssets(),
				"fonts/Roboto-BoldCondensed.ttf");
		italic = Typeface.createFromAsset(ctx.getAssets(),
				"fonts/Roboto-Italic.ttf");
		light = Typeface.createFromAsset(ctx.getAssets(),
				"fonts/Roboto-Light.ttf");
		lightItalic = Typeface.createFromAsset(ctx.getAssets(),
				"fonts/Roboto-LightItalic.ttf");
		regular = Typeface.createFromAsset(ctx.getAssets(),
				"fonts/Roboto-Regular.ttf");

	}

	// use regular for undefined typeface types
	public Typeface getTypeface(int typeface) {
		Typeface res;
		// Constants 1 to 8 each select one field; any other value, such as 0, 9 or a negative
		// number, falls to the default.
		switch (typeface) {
		case TYPEFACE_REGULAR:
			res = regular;
			break;
		case TYPEFACE_ITALIC:
			res = italic;
			break;
		case TYPEFACE_BOLD:
			res = bold;
			break;
		case TYPEFACE_BOLD_ITALIC:
			res = boldItalic;
			break;
		case TYPEFACE_BOLD_CONDENSED:
			res = boldCondensed;
			break;
		case TYPEFACE_LIGHT:
			res = light;
			break;
		case TYPEFACE_LIGHT_ITALIC:
			res = lightItalic;
			break;
		case TYPEFACE_CONDENSED:
			res = condensed;
			break;
		default:
			res = regular;
			break;
		}

		return res;
	}

	public static int getFontSizeAsEm(String textSize) {

		// textSize -- first letter S(mall), L(arge), X(large); anything else is medium
		int myEm = R.string.em_text_size_medium;

		// Only the first character counts, and the match is case-sensitive: "Large" gives the
		// large id, while "large" or "Medium" give medium. An empty string throws from charAt.
		switch (textSize.charAt(0)) {
		case 'S':
			myEm = R.string.em_text_size_small;
			break;

		case 'L':
			myEm = R.string.em_text_size_large;
			break;

		case 'X':
			myEm = R.string.em_text_size_xlarge;
			break;

		default:
			break;
		}

		return myEm;
	}

	/**
	 * Iterates recursively through all TextViews contained inside a ViewGroup
	 * setting the type face
	 * 
	 * @param v
	 * @param typefaceType
	 * @return number of textViews processed
	 */
	public int setFontOnTextViewChildren(ViewGroup v, int typefaceType) {
		View child;
		ViewGroup container;
		TextView textChild;
		int i = 0;
		int number_child_traversed = 0;
		int numChildren = v.getChildCount();
		// ViewGroups are recursed into and their counts added. Other children that are TextViews,
		// including subclasses such as Button, get the typeface. v itself is never styled.
		// Example: a child LinearLayout holding two TextViews, with an ImageView beside it,
		// returns 2.
		for (; i < numChildren; ++i) {
			child = v.getChildAt(i);
			if (child instanceof ViewGroup) {
				container = (ViewGroup) child;
				number_child_traversed += setFontOnTextViewChildren(container,
						typefaceType);
			} else if (child instanceof TextView) {
				textChild = (TextView) child;
				textChild.setTypeface(getTypeface(typefaceType));
				number_child_traversed += 1;
			}
		}
		return number_child_traversed;
	}
}
