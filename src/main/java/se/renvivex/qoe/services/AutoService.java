package se.renvivex.qoe.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

import se.renvivex.library.logging.Logger;
import se.renvivex.qoe.R;
import se.renvivex.qoe.database.Item;
import se.renvivex.qoe.helpers.Iq;
import se.renvivex.qoe.helpers.IqClient;
import se.renvivex.qoe.helpers.IqNotification;
import se.renvivex.qoe.helpers.Tele;
import se.renvivex.qoe.measuring.Ping;
import se.renvivex.qoe.measuring.SpeedTest;

/**
 * Runs one measurement round per start intent; the alarm in _BroadcastReceiver starts it every 10
 * minutes. All work runs on the IntentService worker thread, so the sleeps and network calls here
 * block only that thread.
 */
public class AutoService extends IntentService {

	private static final String TAG = "AutoService";
	private PowerManager.WakeLock wakeLock;
	private Logger mLog;
	private long startOfTest = 0;
	private SharedPreferences mPrefs;
	private IqNotification iqNotif;
	private Tele mTele;
	/**
	 * Cleared by ssCheck on a reading of no signal; the rest of the round is then skipped.
	 */
	private boolean hasSignal = true;
	/**
	 * Size of the first probe download, in MB; its result picks the size of the real download in
	 * appendDownload.
	 */
	private static int DOWNLOAD_TEST_SIZE = 1; // MB

	public AutoService() {
		super("AutoService");
	}

	@Override
	public void onLowMemory() {
		mLog.log(TAG, "|  onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Taken first so the device stays awake through the whole round; it is released in
		// onDestroy, which is the only release.
		acquirePartialWakeLock();

		mLog = Logger.getInstance(getApplicationContext());

		// Save time for when test starts, used for benchmarking
		startOfTest = System.currentTimeMillis();

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		iqNotif = new IqNotification(this);

		// Disable Wifi
		disableWifi();

		startTele();
	}

	@Override
	public void onDestroy() {

		// onDestroy also runs after stopSelf from isTestOn or ssCheck. The idle or ongoing
		// notification is kept while the test is still switched on.
		if (!mPrefs.getBoolean("is_test_on", false)) {
			// Test was turned off, so clear the notification
			iqNotif.clearNotification();
		}

		stopTele();

		mLog.log(
				TAG,
				"\\\\_Test finished after "
						+ (System.currentTimeMillis() - startOfTest) / 1000
						+ " seconds.");
		releasePartialWakeLock();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Order matters: license first, then signal, then mobile data. With no signal or no data
		// connection, an airplane-mode toggle is tried before giving up on this round.
		if (mPrefs.getBoolean("has_valid_license", false)) {
			if (mTele.checkSignalStrengthWithDelay()) {
				if (hasMobileData()) {
					doTest();
				} else {
					airPlaneMode();
				}
			} else {
				mLog.log(TAG, "|  No SignalStrength, Skipping test");
				iqNotif.putNotification("No SignalStrength, Skipping test",
						"Test was skipped",
						"Had no SignalStrength: " + Iq.getCurrentTimestamp());

				airPlaneMode();
			}
		} else {
			mLog.log(TAG, "|  No License!");
		}
	}

	/**
	 * Toggles airplane mode off and on again to force the mobile data connection to reconnect. It
	 * sets flag_airplane_hack, which doTest later reports to the server, and then retries the
	 * test once.
	 */
	private void airPlaneMode() {

		// Toggle airplane mode to make the mobile data connection reconnect
		try {
			airPlaneModeOn();
			// The sleeps run on the worker thread. An interrupt, or a platform that refuses the
			// airplane mode broadcast to a normal app, skips the rest of the toggle and also skips
			// setting the flag, but the recheck below still runs.
			Thread.sleep(2000);
			airPlaneModeOff();
			Thread.sleep(10000); // Will take time for handover to complete
			mPrefs.edit().putBoolean("flag_airplane_hack", true).commit();

		} catch (InterruptedException | SecurityException e) {
			e.printStackTrace();
		}

		mLog.log(TAG, "|  Did airplane hack for mobile data");

		// if we thought we did not have Mobile Data, lets recheck and if true
		// do test
		if (mTele.checkSignalStrengthWithDelay()) {
			if (hasMobileData()) {
				doTest();
			} else {
				mLog.log(TAG, "|  Warning: Still no mobile data");
			}
		}

	}

	private void airPlaneModeOn() {
		boolean isDisabled = Settings.System.getInt(getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) == 0;

		if (isDisabled) {
			mLog.log(TAG, "|  airPlaneModeOn");

			// toggle airplane mode
			Settings.System.putInt(getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 1);

			// Post an intent to reload
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			// Here the extra is always true, because this branch only runs when airplane mode was
			// off.
			intent.putExtra("state", isDisabled);

			sendBroadcast(intent);
		}

	}

	private void airPlaneModeOff() {
		boolean isOn = Settings.System.getInt(getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) == 1;

		if (isOn) {
			mLog.log(TAG, "|  airPlaneModeOff");

			// toggle airplane mode
			Settings.System.putInt(getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0);

			// Post an intent to reload
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			// The extra is false, since airplane mode is being turned off.
			intent.putExtra("state", !isOn);

			sendBroadcast(intent);

		}

	}

	/**
	 * Do a single measurement of the connections status and speed
	 */
	private void doTest() {
		Ping mPing;
		SpeedTest st;
		// The flag is set by airPlaneMode in an earlier call or an earlier round. It is cleared
		// only after the message service is started, so the server is told once.
		boolean isNewAirplaneHack = mPrefs.getBoolean("flag_airplane_hack",
				false);

		/**
		 * If we have made an airplane hack, we need to inform the server.
		 */
		if (isNewAirplaneHack) {
			Intent serviceIntent = new Intent(getApplicationContext(),
					MessageService.class);
			serviceIntent
					.setAction(MessageService.DID_AIRPLANE_HACK);
			startService(serviceIntent);

			mPrefs.edit().putBoolean("flag_airplane_hack", false).commit();
		}

		// Next test time

		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

		String thisTest = sdf.format(cal.getTime());
		// This is only the displayed time of the next run. It assumes the 10-minute alarm interval
		// set in registerAutoService; for example, a run at 14:05:00 shows 14:15:00.
		cal.add(Calendar.MINUTE, 10);
		String nextTest = sdf.format(cal.getTime());

		iqNotif.putNotification("Test is ongoing", "Test is ongoing",
				"Test started at " + thisTest);

		Item item = new Item();
		item.setTest_id(mPrefs.getInt("test_id", 0));

		item.setDate(Iq.getCurrentTimestamp());

		// Ping:
		mPing = new Ping();

		// Preform a idle ping
		if (isTestOn() && ssCheck(1)) {
			appendIdlePingData(item, mPing.doIdlePing());
		}

		// Preform a active ping
		if (isTestOn() && ssCheck(2)) {
			appendActivePingData(item, mPing.doActivePing(this));
		}

		if (isTestOn() && ssCheck(3)) {
			st = new SpeedTest(this);
			// Preform a download test
			appendDownload(item, st);
		}

		if (isTestOn() && ssCheck(4)) {
			st = new SpeedTest(this);
			// Preform a upload test
			appendUpload(item, st);
		}

		if (isTestOn() && ssCheck(5)) {
			appendTeleData(item);
		}

		if (isTestOn() && hasSignal) {
			IqClient client = new IqClient(this, mPrefs);
			JSONObject jsonObject = client.sendData(item);
			boolean isSuccess;

			// If sendData returns null, this throws a NullPointerException, which is not
			// caught here. A reply without success counts as a failure and is resent.
			isSuccess = jsonObject.optBoolean("success");
			// The data is resent only once. A second failure is logged with the dl and ul
			// values and nothing more.
			if (!isSuccess && ssCheck(6)) {

				mLog.log(TAG, "|   Had to re-send data. (" + mTele.getDbm()
						+ "dBm)");

				// Resend dataset to the server
				client = new IqClient(this, mPrefs);
				jsonObject = client.sendData(item);
				isSuccess = jsonObject.optBoolean("success");

				if (!isSuccess) {
					mLog.log(TAG, "|  SendFailure |  dl: " + item.getDl()
							+ " |  ul: " + item.getUl());
				} else {
					mLog.log(TAG, "|  data resend response: " + jsonObject);
				}
			}
		}

		if (isTestOn()) {
			iqNotif.putNotification("Test is idle", "Test is idle",
					"Next test at " + nextTest);
		}
	}

	/**
	 * Once the automatic test is started it will go off every 10 minute without
	 * the need to be tirggered again. This method handels the turning off of
	 * the automatic service.
	 */
	private boolean isTestOn() {

		boolean mIsActive = true;

		// Deside if test is to be turned off
		if (!mPrefs.getBoolean("is_test_on", false)) {
			mLog.log(TAG, "|  Test stopped while in progress");
			stopSelf();
			mIsActive = false;
		}

		return mIsActive;
	}

	private boolean ssCheck(int point) {
		int ss = mTele.getSignalStrength();
		// The values 0 and 99 are treated as no signal. stopSelf only ends the service once the
		// current intent has been handled, so the caller skips its step when this returns false.
		if (ss == 0 || ss == 99) {
			mLog.log(TAG, "|  No signal (" + ss + "). Stopped service at point: "+point);
			stopSelf();
			hasSignal = false;
		}
		return hasSignal;
	}

	private void appendTeleData(Item item) {
		item.setRscp(mTele.getSignalStrength());
		item.setNetworkType(mTele.getNetworkType());
		item.setNetworkOperator(mTele.getNetworkOperator());
		item.setLac(mTele.getLac());
		item.setCid(mTele.getCellid());
		item.setPsc(mTele.getPSC());
	}

	/**
	 * Expects at least 5 entries; a shorter array throws ArrayIndexOutOfBoundsException. The text
	 * is stored in the prefs key ip_text for display.
	 */
	private void appendIdlePingData(Item item, int[] pingList) {
		item.setIdlePing1(pingList[0]);
		item.setIdlePing2(pingList[1]);
		item.setIdlePing3(pingList[2]);
		item.setIdlePing4(pingList[3]);
		item.setIdlePing5(pingList[4]);

		StringBuffer sb = new StringBuffer("Idle Ping:\n");
		sb.append("#1 = ").append(pingList[0]).append("ms\n");
		sb.append("#2 = ").append(pingList[1]).append("ms\n");
		sb.append("#3 = ").append(pingList[2]).append("ms\n");
		sb.append("#4 = ").append(pingList[3]).append("ms\n");
		sb.append("#5 = ").append(pingList[4]).append("ms");

		mPrefs.edit().putString("ip_text", sb.toString()).commit();
	}

	/**
	 * Has the same rule of at least 5 entries; the text goes to the prefs key ap_text.
	 */
	private void appendActivePingData(Item item, int[] pingList) {
		item.setActivePing1(pingList[0]);
		item.setActivePing2(pingList[1]);
		item.setActivePing3(pingList[2]);
		item.setActivePing4(pingList[3]);
		item.setActivePing5(pingList[4]);

		StringBuffer sb = new StringBuffer("Active Ping:\n");
		sb.append("#1 = ").append(pingList[0]).append("ms\n");
		sb.append("#2 = ").append(pingList[1]).append("ms\n");
		sb.append("#3 = ").append(pingList[2]).append("ms\n");
		sb.append("#4 = ").append(pingList[3]).append("ms\n");
		sb.append("#5 = ").append(pingList[4]).append("ms");

		mPrefs.edit().putString("ap_text", sb.toString()).commit();
	}

	private void appendDownload(Item item, SpeedTest st) {
		int dlTest;
		int dlSize = 2; // MB
		// The probe result is divided by 1024. A value under 900 after that, or a weak signal (4
		// or below), keeps the main download at 1 MB instead of 2 MB.
		dlTest = (int) (st.downloadFile(DOWNLOAD_TEST_SIZE) / 1024);

		if (mTele.getSignalStrength() <= 4 || dlTest < 900) {
			dlSize = 1; // MB
			mLog.log(TAG, "|  Using small download size (" + dlSize + "MB)");
		}

		dlTest = (int) (st.downloadFile(dlSize) / 1024);

		item.setDl(dlTest);

		DecimalFormat form = new DecimalFormat("0.00");
		// Divides by 1024.0 to turn the stored value into the shown "Mbps"; for example, 2048
		// shows as 2.00.
		String formated = form.format(dlTest / 1024.0);

		mPrefs.edit()
				.putString("dl_text", "Download speed = " + formated + " Mbps")
				.commit();

	}

	private void appendUpload(Item item, SpeedTest st) {
		int ulTest;

		// Start with the small file
		ulTest = (int) (st.uploadFile(get300kb()) / 1024);

		// This only logs. The 700 KB upload below runs whatever the small result was.
		if (mTele.getSignalStrength() <= 4 || ulTest < 250) {
			mLog.log(TAG, "|  Using small upload size (300KB)");
		}

		// Upload large file regardless (even if we logged small)
		ulTest = (int) (st.uploadFile(get700kb()) / 1024);

		item.setUl(ulTest);

		DecimalFormat form = new DecimalFormat("0.00");
		String formated = form.format(ulTest / 1024.0);

		mPrefs.edit()
				.putString("ul_text", "Upload speed = " + formated + " Mbps")
				.commit();

	}

	private InputStream get300kb() {
		return this.getResources().openRawResource(R.raw.threehundred);
	}

	private InputStream get700kb() {
		return this.getResources().openRawResource(R.raw.sevenhundred);
	}

	private void startTele() {
		mTele = new Tele(this);
		mTele.startSignalStrengthListener();
	}

	private void stopTele() {
		if (mTele != null) {
			mTele.stopSignalStrengthListener();
		}
	}

	@SuppressLint("Wakelock")
	private void acquirePartialWakeLock() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		wakeLock.acquire();
	}

	private void releasePartialWakeLock() {
		// The null check covers an acquire that never happened.
		if (wakeLock != null) {
			wakeLock.release();
		}
	}

	private boolean hasMobileData() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// Throws a NullPointerException if the device reports no mobile network type, because
		// getNetworkInfo then returns null.
		if (!mMobile.isConnected()) {
			mLog.log(TAG, "|  mMobile.isConnected(): " + mMobile.isConnected());
		}

		return mMobile.isConnected();
	}

	/**
	 * Disables the Wifi service if present
	 */
	private void disableWifi() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// When Wifi accoured, go ahead and turn it off
		if (mWifi.isConnected()) {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(false);

			Toast.makeText(
					getApplicationContext(),
					"IQ App QoE disabled Wifi to perform 3G testing",
					Toast.LENGTH_LONG).show();

			mLog.log(TAG, "| Warning: Disabling Wifi");
		}

	}
}
