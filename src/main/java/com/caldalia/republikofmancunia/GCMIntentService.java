/*
 * Handles push messaging callbacks. Registration changes are saved to preferences and broadcast
 * through CommonUtilities as reason-coded messages, and incoming messages become status-bar
 * notifications. A message starting with "!" is shown directly. Any other message is read as
 * whitespace-separated section ids: each section is refreshed from the network, its images are
 * cached, a last-result summary is saved, and the widgets are updated. generateNotification builds
 * the notification and takes sound and vibration from the alert mode preference, dropping both
 * during quiet hours.
 */
package com.caldalia.republikofmancunia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;

import com.bugsense.trace.BugSenseHandler;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.jakewharton.notificationcompat2.NotificationCompat2;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappConfigBase;
import com.caldalia.encappsulate.EncappItem;
import com.caldalia.encappsulate.EncappNotificationInfo;
import com.caldalia.image.ImageCacher;
import com.caldalia.logging.LogIt;
import com.caldalia.preferences.AppPreferences;
import com.caldalia.republikofmancunia.ui.Launch;
import com.caldalia.republikofmancunia.widget.WidgetProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * IntentService responsible for handling GCM messages. 
 */
public class GCMIntentService extends GCMBaseIntentService {
	public GCMIntentService() {
		super(EncappConfigBase.getGCM_SENDER_ID());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		BugSenseHandler.initAndStartSession(this, EncappConfig.getBugsenseKey());
	}
	
	/**
	 * Method called on device registered
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) {
		LogIt.logI("Device registered: regId = " + registrationId);
		// An open RegistrationActivity handles this reason only by reloading the registration id.
		// The id is saved under PREF_PUSH_REG_ID before the server registration call.
		CommonUtilities.displayMessage(context, CommonUtilities.REASON_GCM_REGISTERED, getString(R.string.gcm_registered));
		AppPreferences.setString(context, AppPreferences.PREF_PUSH_REG_ID, registrationId);
		ServerUtilities.register(context, registrationId);
	}
	
	/**
	 * Method called on device un registered
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		LogIt.logI("Device unregistered");
		// The stored id gets an "unregistered " prefix, which is replaced by a "failed " prefix
		// when the device was not marked registered on the server.
		AppPreferences.setString(context, AppPreferences.PREF_PUSH_REG_ID, "unregistered " + registrationId);
		CommonUtilities.displayMessage(context, CommonUtilities.REASON_GCM_UNREGISTERED, getString(R.string.gcm_unregistered));
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            ServerUtilities.unregister(context, registrationId);
        } else {
			AppPreferences.setString(context, AppPreferences.PREF_PUSH_REG_ID, "failed " + registrationId);
			LogIt.logI("Ignoring unregister callback");
        }
	}

	/**
	 * Method called on Receiving a new message
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		String messageText = intent.getExtras().getString("message");
		// Messages without a "message" extra fall through with no effect and leave no last-message
		// entry.
		if (messageText != null){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            // The timestamped raw text is stored before any processing, so it is recorded even if
            // every refresh later fails.
            AppPreferences.setString(context, AppPreferences.PREF_PUSH_LAST_MESSAGE, sdf.format(cal.getTime()) + " - " + messageText);
			LogIt.logI("Received message '" + messageText + "'");

			// A leading "!" marks a plain announcement. The rest of the text becomes the
			// notification title, and tapping opens Launch with a null section id and item id 0.
			if (messageText.startsWith("!")) {
				generateNotification(context, messageText.substring(1), null, null, 0, null);
			} else {
				EncappNotificationInfo notificationInfo = new EncappNotificationInfo();
				String summary = null;
				String[] sectionIds = intent.getExtras().getString("message").split("\\s");
				for (int i = 0; i < sectionIds.length; i ++) {
					EncappItem item = EncappConfig.getItem(sectionIds[i]);
					// Tokens that match no configured item give null and are skipped without
					// touching the summary.
					if (item != null){
						LogIt.logI("Push Notification Is Loading From Network");
						Object items = null;
						try {
							// The same notificationInfo is passed to every refresh and read
							// afterwards, so it gathers the new-item total and primary item across
							// all sections.
							items = item.refreshFromNetwork(this, notificationInfo);
						} catch (Exception e) {
							// Any exception is recorded as error code 4, so the item takes the
							// failure branch below with items still null.
							item.mErrorCode = 4;
							LogIt.logE("Failed to update, exception", e);
						}

						// Only code 1 counts as success and triggers caching of the returned
						// items' images.
						if (item.mErrorCode == 1) {
							LogIt.logI("Push Notification Is Caching The Images");
							ImageCacher.cachePrimaryAndSecondaryImages(this, item, items, null);
							LogIt.logI("Push Notification Has Cached The Images");
							// An existing summary is kept, while each failure overwrites it. For
							// ids A succeeding, B failing and C succeeding, the saved result
							// reports B's failure; with no failures it names the first success.
							summary = summary == null ? sdf.format(cal.getTime()) + " - Successfully processed " + item.getSectionId() : summary;
						}else{
							summary = sdf.format(cal.getTime()) + " - Push Notification Failed To Update " + item.getSectionId() + ": " + item.mErrorCode;
							LogIt.logI(summary);
						}
					}
				}
				//generate general notification with a number total of all new posts
				if (notificationInfo.newItems > 0) {
					// One notification covers all sections and carries the newItems total as its
					// count.
					generateNotification(context, notificationInfo.getTitle(),notificationInfo.primaryTitle, notificationInfo.primarySectionId, notificationInfo.primaryItemId, notificationInfo.primaryImageUrl, notificationInfo.newItems);
				}
				if (summary != null){
                    AppPreferences.setString(context, AppPreferences.PREF_PUSH_LAST_RESULT, summary);
                }
				// Widgets are refreshed after every non-"!" message, even when nothing was new or
				// every section failed.
				WidgetProvider.startUpdateWidgetsService(context);
			}
		}
	}

	
	/**
	 * Method called on receiving a deleted message
	 */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		LogIt.logI("Received deleted messages notification");
		// The deleted-message total is formatted into the string resource and only broadcast; no
		// notification is shown.
		String message = getString(R.string.gcm_deleted, total);
		CommonUtilities.displayMessage(context, CommonUtilities.REASON_GCM_DELETED, message);
	}

	/**
	 * Method called on Error
	 */
	@Override
	public void onError(Context context, String errorId) {
		LogIt.logI("Received error: " + errorId);
		CommonUtilities.displayMessage(context, CommonUtilities.REASON_ERROR, getString(R.string.gcm_error, errorId));
	}

	/**
	 * Method called on Recoverable Error
	 */
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		LogIt.logI("Received recoverable error: " + errorId);
		CommonUtilities.displayMessage(context, CommonUtilities.REASON_GCM_RECOVERABLE_ERROR, 
				getString(R.string.gcm_recoverable_error, errorId));
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Create a notification to inform the user that server has sent
	 * a message to launch the first match item
	 */
	public static void generateNotification(Context context, String ticker, String message, String sectionId, long id, String cachedFileName) {
		// Count 1 leaves the number unset, because setNumber is applied only to counts above 1.
		generateNotification(context, ticker, message, sectionId, id, cachedFileName, 1);
	}

	/**
	 * Create a notification to inform the user that server has sent
	 * a message with a number of new items
	 */
	public static void generateNotification(Context context, String ticker, String message, String sectionId, long id, String cachedFileName, int count) {
		long when = System.currentTimeMillis();
	    NotificationManager notificationManager = (NotificationManager)context.
	            getSystemService(Context.NOTIFICATION_SERVICE);
	    // CLEAR_TOP with SINGLE_TOP reuses a Launch instance already at the top of its task, which
	    // then receives these extras as a new intent.
	    Intent notificationIntent = new Intent(context, Launch.class);
	    // set intent so it does not start a new activity
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
	            Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    
		notificationIntent.putExtra("com.caldalia.extras.widget_section_id", sectionId);
		notificationIntent.putExtra("com.caldalia.extras.widget_selected_id", id);
		LogIt.logI("Generating notification for " + sectionId + "/" + id);


        // Using the current time as the request code keeps each PendingIntent distinct. With flags
        // 0, a matching earlier PendingIntent would be returned with its old section and item
        // extras.
        PendingIntent intent =
                PendingIntent.getActivity(context, (int)System.currentTimeMillis(), notificationIntent, 0);

        NotificationCompat2.Builder builder = new NotificationCompat2.Builder(context);
        builder.setContentTitle(ticker)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setWhen(when)
                .setTicker(message)
                .setContentIntent(intent);
		if (message != null){
			builder.setContentText(message);
		}
        if (count > 1){
            builder.setNumber(count);
        }

        // From API 12, the app icon is drawn through a saturation-0 color matrix to produce the
        // grayscale large icon.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB){
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
            Bitmap bmpGrayscale = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmpGrayscale);
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            Paint p = new Paint();
            p.setColorFilter(new ColorMatrixColorFilter(cm));
            c.drawBitmap(icon, 0, 0, p);
            builder.setLargeIcon(bmpGrayscale);

            // When the cached image decodes, below API 16 it replaces the grayscale icon; from API
            // 16 it is shown in the expanded big-picture layout, with the ticker as title and the
            // message as summary.
            if (cachedFileName != null) {
                Bitmap bmpBig = BitmapFactory.decodeFile(ImageCacher.getCacheFilename(context, cachedFileName).getAbsolutePath());
                if (bmpBig != null) {
                    if(android.os.Build.VERSION.SDK_INT < 16){
                        builder.setLargeIcon(bmpBig);
                    }else{
                        builder.setStyle(new NotificationCompat2.BigPictureStyle()
                                .bigPicture(bmpBig)
                                .setBigContentTitle(ticker)
                                .setSummaryText(message));
                    }
                }
            }
        }
        Notification notification = builder.getNotification();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
		int alertMode = AppPreferences.getIntFromString(context, AppPreferences.PREF_PUSH_ALERT_MODE);
		// Quiet hours force text-only, so neither bit test below passes.
		if (AppPreferences.quietNow(context)) {
			alertMode = AppPreferences.PUSH_ALERT_TEXT_ONLY;
		}
		if ( (alertMode & AppPreferences.PUSH_ALERT_SOUND) > 0) {
			String alertSound = AppPreferences.getString(context, AppPreferences.PREF_NOTIFICATION_TONE);
			// With no tone chosen the system default sound is used; otherwise the stored string is
			// parsed as a sound Uri.
			if (alertSound == null) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else {
				notification.sound = Uri.parse(alertSound);
			}
		}
		if ( (alertMode & AppPreferences.PUSH_ALERT_VIBRATE) > 0) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
	    // Every notification uses id 0, so a new one replaces the previous one instead of
	    // stacking.
	    notificationManager.notify(0, notification);
	}
}
