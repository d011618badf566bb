/*
 * A stand-in for logcatutils' LogCollectorEmail: it holds where the collected log goes and sends
 * it as an e-mail through an ACTION_SEND chooser.
 */
package com.levelup.logcatutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class LogCollectorEmail {
	private final Context mContext;
	private final String[] mRecipients;
	private final String mSubject;
	private final String mChooserTitle;
	private final String mBody;

	public LogCollectorEmail(Context context, String[] recipients, String subject, String chooserTitle, String body) {
		mContext = context;
		mRecipients = recipients;
		mSubject = subject;
		mChooserTitle = chooserTitle;
		mBody = body;
	}

	/**
	 * Sends the body, followed by the log when there is one.
	 */
	void send(String log) {
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("message/rfc822");
		email.putExtra(Intent.EXTRA_EMAIL, mRecipients);
		email.putExtra(Intent.EXTRA_SUBJECT, mSubject);
		email.putExtra(Intent.EXTRA_TEXT, log == null ? mBody : mBody + "\n\n" + log);

		Intent chooser = Intent.createChooser(email, mChooserTitle);
		if (!(mContext instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		mContext.startActivity(chooser);
	}
}
