/*
 * Redraws each placed widget with its saved section, on the IntentService's worker thread.
 * WidgetConfigure.loadAllSectionPrefs fills two parallel lists of widget ids and sections. Each
 * saved id is then matched against the ids in the intent's EXTRA_APPWIDGET_IDS. Only the matches
 * are passed to WidgetProvider.updateAppWidget.
 */
package com.caldalia.republikofmancunia.widget;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Redraws the widgets, off the main thread, each with the section saved for it by
 * WidgetConfigure. WidgetProvider starts it with the ids of all placed widgets; saved sections of
 * widgets no longer placed are skipped.
 */
public class WidgetService extends IntentService {

	public WidgetService() {
		super("WidgetService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		int[] placedIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

		ArrayList<Integer> appWidgetIds = new ArrayList<Integer>();
		ArrayList<String> sections = new ArrayList<String>();
		WidgetConfigure.loadAllSectionPrefs(this, appWidgetIds, sections);

		// Both lists are filled in step, so equal positions belong together.
		for (int i = 0; i < appWidgetIds.size(); i++) {
			for (int placedId : placedIds) {
				// A saved id equal to a placed one gets redrawn once with its own section; for
				// example, saved 7 with placed {3, 7} redraws widget 7.
				if (placedId == appWidgetIds.get(i)) {
					WidgetProvider.updateAppWidget(this, appWidgetManager, placedId, sections.get(i));
				}
			}
		}
	}
}
