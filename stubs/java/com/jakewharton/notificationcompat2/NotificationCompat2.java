/*
 * A stand-in for NotificationCompat2: its Builder and BigPictureStyle hand every call on to
 * android.app.Notification.Builder and Notification.BigPictureStyle.
 */
package com.jakewharton.notificationcompat2;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat2 {

	/**
	 * This wraps the platform builder directly, so setStyle and build() need API 16, while
	 * NotificationCompat2 also runs on older releases.
	 */
	public static class Builder {
		private final Notification.Builder mBuilder;

		public Builder(Context context) {
			mBuilder = new Notification.Builder(context);
		}

		public Builder setContentTitle(CharSequence title) {
			mBuilder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			mBuilder.setContentText(text);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			mBuilder.setSmallIcon(icon);
			return this;
		}

		public Builder setLargeIcon(Bitmap icon) {
			mBuilder.setLargeIcon(icon);
			return this;
		}

		public Builder setWhen(long when) {
			mBuilder.setWhen(when);
			return this;
		}

		public Builder setTicker(CharSequence tickerText) {
			mBuilder.setTicker(tickerText);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			mBuilder.setContentIntent(intent);
			return this;
		}

		public Builder setNumber(int number) {
			mBuilder.setNumber(number);
			return this;
		}

		public Builder setStyle(Style style) {
			mBuilder.setStyle(style.mStyle);
			return this;
		}

		public Notification getNotification() {
			return mBuilder.build();
		}
	}

	public static abstract class Style {
		Notification.Style mStyle;
	}

	public static class BigPictureStyle extends Style {
		private final Notification.BigPictureStyle mBigPictureStyle = new Notification.BigPictureStyle();

		public BigPictureStyle() {
			mStyle = mBigPictureStyle;
		}

		public BigPictureStyle bigPicture(Bitmap b) {
			mBigPictureStyle.bigPicture(b);
			return this;
		}

		public BigPictureStyle setBigContentTitle(CharSequence title) {
			mBigPictureStyle.setBigContentTitle(title);
			return this;
		}

		public BigPictureStyle setSummaryText(CharSequence cs) {
			mBigPictureStyle.setSummaryText(cs);
			return this;
		}
	}
}
