/*
 * A stand-in for logcatutils' LogUtils: it reads the app's log with "logcat -d" in the background
 * and hands it to the collector to send. Where logcat cannot be run, only the collector's own text
 * is sent.
 */
package com.levelup.logcatutils;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class LogUtils {

	/**
	 * @param filters logcat filter specs; blank ones are left out, so { " " } means everything
	 */
	public static void generateLog(final LogCollectorEmail collector, final String[] filters) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return readLog(filters);
			}

			@Override
			protected void onPostExecute(String log) {
				collector.send(log);
			}
		}.execute();
	}

	/**
	 * @return the log, or null when logcat could not be run
	 */
	private static String readLog(String[] filters) {
		ArrayList<String> command = new ArrayList<String>();
		command.add("logcat");
		command.add("-d");
		command.add("-v");
		command.add("time");
		for (String filter : filters) {
			if (filter.trim().length() > 0) {
				command.add(filter.trim());
			}
		}

		StringBuilder log = new StringBuilder();
		try {
			Process process = Runtime.getRuntime().exec(command.toArray(new String[command.size()]));
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				log.append(line).append('\n');
			}
			in.close();
		} catch (IOException e) {
			return null;
		}
		return log.toString();
	}
}
