/*
 * Converts string lists and int arrays to and from one "|"-joined string. It also keeps
 * per-section unread counts in AppPreferences, under a key made from a prefix and the section id.
 * For entries that contain no "|", getBarredList writes the string and setBarredList or
 * setBarredIntArray read it back to the same entries.
 */
package com.caldalia.rss;

import android.content.Context;

import com.caldalia.preferences.AppPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists are stored in the database as one string, their entries joined with "|".
 */
public class RssUtils {

	private static final String BAR = "|";
	/**
	 * Prefix of the preference key, so section "news" is stored under unreadCount_news.
	 */
	private static final String PREF_UNREAD_COUNT = "unreadCount_";

	/**
	 * Joins the entries with "|". A null list gives null, an empty list "".
	 */
	public static String getBarredList(List<String> list) {
		if (list == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(BAR);
			}
			sb.append(list.get(i));
		}
		return sb.toString();
	}

	public static String getBarredList(int[] array) {
		if (array == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(BAR);
			}
			// The ints {3, 14} become "3|14".
			sb.append(array[i]);
		}
		return sb.toString();
	}

	/**
	 * Splits a string made by getBarredList. Null gives null, "" an empty list.
	 */
	public static ArrayList<String> setBarredList(String barred) {
		if (barred == null) {
			return null;
		}
		ArrayList<String> list = new ArrayList<String>();
		if (barred.length() > 0) {
			// split takes a regex, so the bar has to be escaped; "a|b" gives [a, b].
			for (String s : barred.split("\\|")) {
				list.add(s);
			}
		}
		return list;
	}

	public static int[] setBarredIntArray(String barred) {
		ArrayList<String> list = setBarredList(barred);
		if (list == null) {
			return null;
		}
		int[] array = new int[list.size()];
		for (int i = 0; i < array.length; i++) {
			// An entry that is not a decimal int makes parseInt throw NumberFormatException, which
			// leaves this method uncaught.
			array[i] = Integer.parseInt(list.get(i));
		}
		return array;
	}

	/**
	 * Keeps the section's unread count in the preferences, where the slide menu reads it.
	 */
	public static void setUnreadCount(Context ctx, String sectionId, int count) {
		AppPreferences.setInt(ctx, PREF_UNREAD_COUNT + sectionId, count);
	}

	/**
	 * 0 until the section has been stored once.
	 */
	public static int getUnreadCount(Context ctx, String sectionId) {
		return AppPreferences.getInt(ctx, PREF_UNREAD_COUNT + sectionId);
	}
}
