/*
 * Uploads one day's log file to the server. A "daily" request, which _BroadcastReceiver sends from
 * its daily alarm, picks yesterday's log, and any other type picks today's. The date string is
 * looked up through Logger, and the resulting stream goes to IqClient together with the stored
 * client name.
 */
package se.renvivex.qoe.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import se.renvivex.library.logging.Logger;
import se.renvivex.qoe.helpers.IqClient;

public class LogUploader extends IntentService {
	private Logger mLog;

	private static final String TAG = "LogUploader";

	public LogUploader() {
		super("LogUploader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Log.d(TAG, "logUploader onHandleIntent");
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		IqClient ic = new IqClient(getApplicationContext(), mPrefs);
		mLog = Logger.getInstance(getApplicationContext());
		// Callers must set the "type" extra. Its value is only compared against "daily".
		String type = (String) intent.getExtras().get("type");

		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		Calendar cal = Calendar.getInstance();

		// From BroadcastReceiver? Otherwise it is a manual upload of todays log
		if (type.equals("daily")) {
			cal.add(Calendar.DATE, -1); // First roll back to yesterday
		}

		// Now set date
		String date = df.format(cal.getTime());

		// A null stream means Logger returned no log for that date, so nothing is sent.
		FileInputStream logContent = mLog.getLogFile(date);

		if (logContent != null) {
			String client = mPrefs.getString("client_name", "NoName");

			mLog.log(TAG, "Sending Log for date: " + date);

			ic.sendLog(client, date, logContent);
		} else {
			Log.d(TAG, "logContent was null");
		}
	}

}
