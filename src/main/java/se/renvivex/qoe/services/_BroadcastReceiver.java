/*
 * Receives system broadcasts and the app's own alarm actions and turns them into service starts.
 * Power plug events record "power_connected" in preferences and notify MessageService. Boot and
 * package replacement re-arm both repeating alarms while "is_test_on" is set. The
 * START_AUTOSERVICE alarm restarts AutoService for one measurement round, and the UPLOAD_DAILY_LOG
 * alarm starts LogUploader for yesterday's log. The static register and unregister methods build
 * matching PendingIntents, so cancel finds the alarm that setRepeating created.
 */
package se.renvivex.qoe.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import se.renvivex.library.logging.Logger;
import se.renvivex.qoe.helpers.Iq;

public class _BroadcastReceiver extends BroadcastReceiver {

	private Logger mLog;
	private static final String TAG = "BroadcastReceiver";
	/**
	 * Custom actions delivered by the alarms that registerAutoService and registerLogUploader set
	 * up; those alarms target this receiver explicitly.
	 */
	public static final String START_AUTOSERVICE = "se.renvivex.qoe.startAutoService";
	public static final String UPLOAD_DAILY_LOG = "se.renvivex.qoe.uploadDailyLog";

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Assigned before peekService is called, because the override writes to mLog.
		mLog = Logger.getInstance(context.getApplicationContext());

		// Only used to log whether AutoService is already bound; the returned binder is dropped.
		peekService(context, new Intent(context, AutoService.class));

		String action = intent.getAction();

		if (action.equals(Intent.ACTION_POWER_CONNECTED)) {

			mPrefs.edit().putBoolean("power_connected", true).commit();

			mLog.log(TAG, "Power was connected");

			// Notify the server that power is back
			Intent serviceIntent = new Intent(context, MessageService.class);

			serviceIntent.setAction(MessageService.GOT_POWER);
			context.startService(serviceIntent);

		} else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {

			// Set power status to false
			mPrefs.edit().putBoolean("power_connected", false).commit();

			mLog.log(TAG, "Power was disconnected");

			// Notify the server that power was lost
			Intent serviceIntent = new Intent(context, MessageService.class);

			serviceIntent.setAction(MessageService.LOST_POWER);
			context.startService(serviceIntent);

		} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {

			mLog.log(TAG, "Device was rebooted!!!");

			// Android clears alarms on reboot, so both are set again here, but only while a test
			// is switched on.
			if (mPrefs.getBoolean("is_test_on", false)) {

				// Re-register the alarm.
				registerAutoService(context);
				registerLogUploader(context);

				// Send update to server
				Intent serviceIntent = new Intent(context, MessageService.class);
				serviceIntent.setAction(MessageService.UPDATE_TEST_INFO);
				context.startService(serviceIntent);

				mLog.log(TAG, "Had to reRegister test");
			}
		} else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
			mLog.log(TAG, "App was updated!!!");

			if (mPrefs.getBoolean("is_test_on", false)) {
				// Re-register the alarm.
				registerAutoService(context);
				registerLogUploader(context);

				// Send update to server
				Intent serviceIntent = new Intent(context, MessageService.class);
				serviceIntent.setAction(MessageService.UPDATE_TEST_INFO);
				context.startService(serviceIntent);

				mLog.log(TAG,
						"Had to reRegister test, which will start shortly.");
			}

			// Refresh if phone is plugged in on app update
			if (mPrefs.getBoolean("power_connected", false)) {
				mLog.log(TAG, "Power was connected on app update");

				Intent serviceIntent = new Intent(context, MessageService.class);

				serviceIntent.setAction(MessageService.GOT_POWER);
				context.startService(serviceIntent);
			}

		} else if (action.equals(Intent.ACTION_BATTERY_LOW)) {
			mLog.log(TAG, "Low battery detected");
		} else if (action.equals(START_AUTOSERVICE)) {

			Intent serviceIntent = new Intent(context, AutoService.class);

			// Stop the old service before starting a new one
			if (context.stopService(serviceIntent)) {
				mLog.log(TAG, "Old AutoService was stopped");
			}

			context.startService(serviceIntent);
			mLog.log(TAG, "// Starting test");
		} else if (action.equals(UPLOAD_DAILY_LOG)) {
			Intent serviceIntent = new Intent(context, LogUploader.class);
			// LogUploader picks yesterday's log when the type is "daily".
			serviceIntent.putExtra("type", "daily");

			context.startService(serviceIntent);
			mLog.log(TAG, "Uploading yesterdays log");

		} else {
			mLog.log(TAG, "Error: Strange action received: " + intent.getAction());
		}
	}

	public static void registerAutoService(Context ctx) {

		AlarmManager manager = (AlarmManager) ctx
				.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(ctx, _BroadcastReceiver.class);
		i.setAction(_BroadcastReceiver.START_AUTOSERVICE);
		// Request code 0, the target class and the action identify this alarm. FLAG_UPDATE_CURRENT
		// reuses the matching PendingIntent, so registering again replaces the earlier alarm
		// instead of adding a second one. RTC uses wall-clock time and does not wake a sleeping
		// device.
		PendingIntent serviceIntent = PendingIntent.getBroadcast(ctx, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// First run after 30 seconds, then every 10 minutes
		manager.setRepeating(AlarmManager.RTC, System
				.currentTimeMillis() + 30000L,
				600000L, serviceIntent);
	}

	public static void unregisterAutoService(Context ctx) {
		AlarmManager manager = (AlarmManager) ctx
				.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(ctx, _BroadcastReceiver.class);
		i.setAction(_BroadcastReceiver.START_AUTOSERVICE);
		PendingIntent serviceIntent = PendingIntent.getBroadcast(ctx, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// The cancel only takes effect because this PendingIntent matches the one built in
		// registerAutoService: same request code, class and action.
		manager.cancel(serviceIntent);
	}

	public static void registerLogUploader(Context ctx) {
		AlarmManager manager = (AlarmManager) ctx
				.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(ctx, _BroadcastReceiver.class);
		i.setAction(_BroadcastReceiver.UPLOAD_DAILY_LOG);
		PendingIntent serviceIntent = PendingIntent.getBroadcast(ctx, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Iq.getLogUploadTime supplies the first trigger time, and after that the alarm repeats
		// once a day.
		manager.setRepeating(AlarmManager.RTC, Iq.getLogUploadTime(),
				AlarmManager.INTERVAL_DAY, serviceIntent);
	}

	public static void unregisterLogUploader(Context ctx) {
		AlarmManager manager = (AlarmManager) ctx
				.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(ctx, _BroadcastReceiver.class);
		i.setAction(_BroadcastReceiver.UPLOAD_DAILY_LOG);
		PendingIntent serviceIntent = PendingIntent.getBroadcast(ctx, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Uses the same matching rule as unregisterAutoService, keyed on UPLOAD_DAILY_LOG.
		manager.cancel(serviceIntent);
	}

	@Override
	public IBinder peekService(Context myContext, Intent service) {
		// A non-null result means AutoService was already bound when this broadcast arrived.
		IBinder b = super.peekService(myContext, service);

		if (b != null) {
			mLog.log(TAG, "Service was alive when AlarmReceiver tried to start it.");
		}

		return null; // binder is disregarded
	}

}
