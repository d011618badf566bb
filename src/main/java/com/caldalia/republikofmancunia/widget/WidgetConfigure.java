package com.caldalia.republikofmancunia.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappConfigBase;
import com.caldalia.encappsulate.EncappItem;
import com.caldalia.republikofmancunia.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * The configuration screen for the widget, used to
 * select the section to display in the widget.
 *
 */
public class WidgetConfigure extends Activity implements AdapterView.OnItemClickListener{

	/**
	 * Preferences file shared by save, load, delete and loadAllSectionPrefs. Renaming it loses
	 * every stored widget section.
	 */
	private static final String PREFS_NAME = "com.caldalia.republikofmancunia.widget.WidgetProvider";
	/**
	 * Keys are this prefix plus the widget id, e.g. "widget_42". loadAllSectionPrefs strips the
	 * prefix to get the id back.
	 */
	private static final String PREF_PREFIX_KEY = "widget_";
	private ArrayList<String> sections;
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;


	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Set the result to CANCELED.  This will cause the widget host to cancel
		// out of the widget placement if they press the back button.
		setResult(RESULT_CANCELED);

		// Set the view layout resource to use.
		setContentView(R.layout.widget_configure);

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		loadSectionPref(this, mAppWidgetId);
		ListView lv = (ListView) findViewById(R.id.lvListView);
		// sections and titles are filled in step, so one list position indexes both. onItemClick
		// relies on this to map the tapped title to its section id.
		sections = new ArrayList<String>();
		ArrayList<String> titles = new ArrayList<String>();
		for (int i = 0 ; i < EncappConfig.getCount(); i++){
			//Only widget the rss feeds
			if (EncappConfig.getEncappItem(i).getType()==EncappItem.ITEM_TYPE_FEED && 
					!EncappConfig.getEncappItem(i).getSectionId().equals(EncappConfigBase.ENCAPP_DEMO_ITEM)){
				sections.add(EncappConfig.getEncappItem(i).getSectionId());
				titles.add(EncappConfig.getEncappItem(i).getTitle());
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1,
				android.R.id.text1, titles);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
	}


	// save the selected section
	static void saveSectionPref(Context context, int appWidgetId, String text) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
		prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
		prefs.commit();
	}

	// load the saved section
	static String loadSectionPref(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		// A null default means no saved choice, which triggers the fallback below.
		String sectionId = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
		if (sectionId != null) {
			return sectionId;
		}
		else {
			// A widget with no saved choice still gets a section: whichever RSS feed EncappConfig
			// offers.
			return EncappConfig.getAnyRssFeed().getSectionId();
		}
	}

	// delete the saved section
	static void deleteSectionPref(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		prefs.edit().remove(PREF_PREFIX_KEY + appWidgetId).commit(); 
	}

	// load a list of ids and the saved sections. 
	static void loadAllSectionPrefs(Context context, ArrayList<Integer> appWidgetIds, ArrayList<String> sections) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		Set<String> keys = prefs.getAll().keySet();
		Iterator<String> iterator = keys.iterator();
		while (iterator.hasNext()){
			// Turns a key back into its id, e.g. "widget_42" gives 42. Ids and sections are
			// appended in step, so equal positions belong together.
			Integer wId = Integer.parseInt(iterator.next().replace(PREF_PREFIX_KEY, ""));
			appWidgetIds.add(wId);
			sections.add(loadSectionPref(context, wId));
		}

	}

	// callback on the selection.
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Save before drawing, so later service updates read the same section this widget now
		// shows.
		saveSectionPref(this, mAppWidgetId, sections.get(position));
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		WidgetProvider.updateAppWidget(this, appWidgetManager, mAppWidgetId, sections.get(position));

		// Make sure we pass back the original appWidgetId
		Intent resultValue = new Intent();
		// The host matches the result to the widget being placed by this id.
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}


}
