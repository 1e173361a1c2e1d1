/*
 * Forwards device and test events to the server, one intent at a time on the IntentService worker
 * thread. The intent's action picks the message. A power loss or power return sends the IMEI read
 * through Tele. An airplane-mode toggle sends the stored test_id. A test-info update builds a JSON
 * description of the device and the test and hands it to IqClient.startTest. AutoService and
 * _BroadcastReceiver send these intents using the public action constants.
 */
package se.renvivex.qoe.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import se.renvivex.library.logging.Logger;
import se.renvivex.qoe.helpers.Iq;
import se.renvivex.qoe.helpers.IqClient;
import se.renvivex.qoe.helpers.Tele;

public class MessageService extends IntentService {

	/**
	 * These strings must match what senders pass to setAction. Any other value falls through to
	 * the final branch, which only logs.
	 */
	public static final String LOST_POWER = "se.renvivex.qoe.lost_power";
	public static final String GOT_POWER = "se.renvivex.qoe.got_power";
	public static final String UPDATE_TEST_INFO = "se.renvivex.qoe.update_test_info";
	public static final String DID_AIRPLANE_HACK = "se.renvivex.qoe.airplane_hack";

	private Logger mLog;
	private SharedPreferences mPrefs;

	private static final String TAG = "MessageService";

	public MessageService() {
		super("MessageService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// The preferences and logger are fetched again for every intent. updateTestInfo reads
		// mPrefs, so this must run before the dispatch below.
		mPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		mLog = Logger.getInstance(getApplicationContext());

		String action = intent.getAction();
		if (action.equals(LOST_POWER)) {
			IqClient iqClient = new IqClient(getApplicationContext(), mPrefs);
			Tele mTele = new Tele(getApplicationContext());
			String imei = mTele.getImei();
			iqClient.lostPower(imei);
			mLog.log(TAG, "Lost power sent to server");
		} else if (action.equals(GOT_POWER)) {
			IqClient iqClient = new IqClient(getApplicationContext(), mPrefs);
			Tele mTele = new Tele(getApplicationContext());
			String imei = mTele.getImei();
			iqClient.gotPower(imei);
			mLog.log(TAG, "Got power sent to server");
		} else if (action.equals(DID_AIRPLANE_HACK)) {
			IqClient iqClient = new IqClient(getApplicationContext(), mPrefs);
			// 0 is sent when no test_id has been stored.
			int testId = mPrefs.getInt("test_id", 0);
			iqClient.airplaneHack(testId);
			mLog.log(TAG, "Airplane hack sent to server");
		} else if (action.equals(UPDATE_TEST_INFO)) {
			updateTestInfo();
			mLog.log(TAG, "updated test info sent to server");
		} else {
			mLog.log(TAG, "What!!!");
		}

	}

	/**
	 * Sends the current test info to the server
	 */
	private void updateTestInfo() {
		// If building the object throws a JSONException, the remaining fields are skipped and
		// startTest is never called.
		JSONObject newTest = new JSONObject();
		Tele mTele;

		try {
			mTele = new Tele(getApplicationContext());

			newTest.put("test_id", mPrefs.getInt("test_id", 0));
			newTest.put("imei", mTele.getImei());
			newTest.put("start_date", "");

			String add = mPrefs.getString("test_address", "");
			newTest.put("test_address", add);

			// Add client identifier
			newTest.put("client_name", mPrefs.getString("client_name", "NA"));

			// Add version info
			newTest.put("app_version", Iq.getVersionName(this));

			int versionCode = Iq.getVersionCode(this);
			newTest.put("app_version_code", versionCode);
			newTest.put("android_version", Build.VERSION.RELEASE);
			newTest.put("phone_model", Build.MODEL);

			newTest.put("apn", Iq.getAPN(this));

			// Start test with server
			IqClient iqClient = new IqClient(getApplicationContext(), mPrefs);
			iqClient.startTest(newTest);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}

}
