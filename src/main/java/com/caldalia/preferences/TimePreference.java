/*
 * Shows a time picker in a preference dialog and saves the chosen time under the preference key as
 * one int, hour times 100 plus minute, so 7:45 is stored as 745. Opening the dialog splits the
 * stored int back into hour and minute. Confirming it builds the int, lets any change listener
 * veto it, then writes it with a direct editor commit.
 */
package com.caldalia.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.caldalia.republikofmancunia.R;

/*
 * Encapsulates a simple time picker preference.
 *
 */
public class TimePreference extends DialogPreference {
	/**
	 * Used when the key has no stored value. Because it is static, it holds whatever the latest
	 * constructor call read from a defaultValue attribute, or -1 if that attribute was not an
	 * integer.
	 */
	private static int DEFAULT_TIME = 1200;
    private TimePicker timePicker = null;

    public TimePreference(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);

        setPersistent(false);

        for (int i = 0 ; i < attrs.getAttributeCount() ; i++) {
			if (attrs.getAttributeName(i).equals("defaultValue"))
				DEFAULT_TIME = attrs.getAttributeIntValue(i, -1);
		}

    }

    @Override
    public void onBindDialogView(View v) {
        super.onBindDialogView(v);
        timePicker = (TimePicker)v.findViewById(R.id.prefTimePicker);
        // Division and remainder by 100 undo the encoding, so 1200 gives hour 12 and minute 0.
        timePicker.setCurrentHour(getSharedPreferences().getInt(getKey(), DEFAULT_TIME)/100);
        timePicker.setCurrentMinute(getSharedPreferences().getInt(getKey(), DEFAULT_TIME)%100);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(timePicker.getContext()));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

		int timeValue = timePicker.getCurrentHour() * 100 + timePicker.getCurrentMinute();
        if (positiveResult && getOnPreferenceChangeListener() != null) {
            // A listener returning false turns the confirmation into a cancel, so nothing is
            // written.
            positiveResult = getOnPreferenceChangeListener().onPreferenceChange(this, timeValue);
        }

        if (positiveResult) {
            timePicker.clearFocus();
            SharedPreferences.Editor editor = getEditor();

            editor.putInt(getKey(), timeValue);
            editor.commit();
        }
    }
}
