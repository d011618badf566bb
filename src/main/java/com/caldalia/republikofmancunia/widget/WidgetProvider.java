package com.caldalia.republikofmancunia.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.RemoteViews;

import com.caldalia.database.DatabaseHandler;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappItemRSS;
import com.caldalia.image.ImageCacher;
import com.caldalia.logging.LogIt;
import com.caldalia.republikofmancunia.R;
import com.caldalia.republikofmancunia.ui.Launch;
import com.caldalia.rss.RssFeedExtended;
import com.caldalia.rss.RssItemExtended;

import java.io.File;

/**
 * Provides the periodic updates for the widget.
 * Updates arrive via onUpdate(), and can also be requested through startUpdateWidgetsService.
 * The calls to update remain in this provider where possible.
 */
public class WidgetProvider extends AppWidgetProvider {

	// keys for the intent bundles.
	public static final String BUNDLE_WIDGET_SECTION_ID = "com.caldalia.extras.widget_section_id";
	/**
	 * Extras read by Launch. The selected id is -1 when the feed had no items.
	 */
	public static final String BUNDLE_WIDGET_SELECTED_ID = "com.caldalia.extras.widget_selected_id";
	
	// arbitrary max byte size for an image.
	private static final float MAX_IMAGE_SIZE = 3000*1024; // about 3Mb

	
	/**
	 * An update has been requested, via onUpdate or a call to startUpdateWidgetsService, eventually 
	 * we'll get a call to updateAppWidget.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// This only starts WidgetService, which eventually calls updateAppWidget.
		startUpdateWidgetsService(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * 
	 * Start the WidgetService to run the updates for all the widgets.
	 * 
	 */
	public static void startUpdateWidgetsService (Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance (context.getApplicationContext());
			ComponentName thisWidget = new ComponentName(context.getApplicationContext(), WidgetProvider.class);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		startUpdateWidgetsService (context, appWidgetManager, appWidgetIds);		
	}

	/**
	 * 
	 * Start the WidgetService to run the updates for all the widgets.
	 * 
	 */
	public static void startUpdateWidgetsService (Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
		// The service gets every widget id registered for this provider, so one request refreshes
		// all placed widgets.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		Intent serviceIntent = new Intent(context.getApplicationContext(), WidgetService.class);
		serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
		context.startService(serviceIntent);		
	}
	
	
	
	/**
	 * Bitmap size calculator, with a fallback for pre API 12.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	protected static int sizeOf(Bitmap data) {
	    // getByteCount exists from API 12. Below that, row bytes times height gives the same
	    // count, e.g. 100 rows of 400 bytes is 40000.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
	        return data.getRowBytes() * data.getHeight();
	    } else {
	        return data.getByteCount();
	    }
	}
	
	/**
	 * Do the work for an individual widget
	 */
	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId, String sectionId) {

		Bitmap bm;
		String title, primaryImage;
		Long _id;
		// If the section is unknown, the failure is logged and the widget's views are left as they
		// were.
		EncappItemRSS rssItem = (EncappItemRSS) EncappConfig.getItem(sectionId);
		if (rssItem==null) {
			LogIt.logE("Widget Update Failed, No Section For "+sectionId);
		}
		else {
			//Create a view to hold the widget, rather than the activity
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

			// get the top item in the section
			DatabaseHandler dbh = new DatabaseHandler(context, rssItem.getSectionId());
			SQLiteDatabase db = dbh.getReadableDatabase();
			RssFeedExtended feed = dbh.getRssFeedExtended(context, db);
			// Only the feed object is used after this, so the database is closed before any bitmap
			// work.
			db.close();
			dbh.close();
			
			// With an empty feed, a placeholder is shown and _id -1 is passed to Launch.
			if (feed == null || feed.rssItemList == null || feed.rssItemList.size() == 0){
				// no content yet.
				_id = (long) -1;
				// This value appears only in the resize log message below.
				primaryImage="unknown";
				title = "No content available";
				bm = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.image_broken);
			}
			else {
				// got something.
				RssItemExtended item = feed.rssItemList.get(0);
				// The first item in the list is the one the widget shows.
				primaryImage = item.getPrimaryImage(rssItem.getArticleFormat());
								
				if (primaryImage !=null && primaryImage.length() !=  0){
					File imageFile = ImageCacher.getCacheFilename(context, primaryImage);
					// Only images already in the cache are used. Otherwise the section's
					// missing-image resource stands in.
					if (!imageFile.exists()){
						bm = BitmapFactory.decodeResource(context.getResources(), rssItem.getMissingImageId(item._id));
					}
					else {
						bm = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
					}
				}
				else {
					bm = BitmapFactory.decodeResource(context.getResources(), rssItem.getMissingImageId(item._id));
				}
				_id = item._id;
				title=item.title;
			}
			// decodeFile or decodeResource can return null, so this fallback keeps
			// setImageViewBitmap supplied with a bitmap.
			if (bm == null){
				bm = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.image_broken);
			}
			// resize the bitmap, so our content provider doesn't explode.
			if (sizeOf(bm) > MAX_IMAGE_SIZE){
				// Both sides are divided by the byte ratio. A 6000 KB bitmap gives scaler 2, so
				// 2000x750 becomes 1000x375, a quarter of the bytes.
				float scaler = sizeOf(bm) / MAX_IMAGE_SIZE;
				int dstHeight = (int) (bm.getHeight() / scaler);
				int dstWidth = (int) (bm.getWidth() / scaler);
				LogIt.logD("Image '"+primaryImage+"' is too large at "+ (sizeOf(bm)/1024)+"kb, scaling from "+bm.getWidth()+"x"+bm.getHeight()+" to "+dstWidth+"x"+dstHeight);
				bm = Bitmap.createScaledBitmap(bm, dstWidth, dstHeight, false);
			}
			views.setImageViewBitmap(R.id.summaryImage, bm);
			views.setTextViewText(R.id.widgetTitle, context.getString(R.string.app_name) +" "+rssItem.getTitle());
			views.setTextViewText(R.id.summaryTitle, title);

			// get the intents to start the app with our element selected.
			Intent i = new Intent(context, Launch.class);
			
			// Only the extras differ between widgets. The PendingIntent below uses appWidgetId as
			// its request code, because extras alone do not make PendingIntents distinct, and
			// FLAG_UPDATE_CURRENT would otherwise overwrite another widget's extras.
			i.putExtra(BUNDLE_WIDGET_SECTION_ID, rssItem.getSectionId());
			i.putExtra(BUNDLE_WIDGET_SELECTED_ID, _id);

			//Create a pending intent, so that the system will act as us, rather than as them
			PendingIntent p = PendingIntent.getActivity(context, appWidgetId, i,
					PendingIntent.FLAG_UPDATE_CURRENT);

			//Onclick start our activity
			views.setOnClickPendingIntent(R.id.widgetLayout, p);

			//Push the new views to this widget
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}

	}
}
