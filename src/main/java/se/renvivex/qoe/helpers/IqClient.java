/*
 * Builds the form bodies for results, test starts, power events and logs. Each public method
 * passes its body to post, which uses a new IqHttpClient per request and parses the whole reply as
 * JSON. post turns a network or parse failure into {"success":false} instead of throwing, so
 * callers need only check that field. sendData first fills the item's device and test fields from
 * Tele, the build, the app version and the preferences given at construction.
 */
package se.renvivex.qoe.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import se.renvivex.qoe.database.Item;

/**
 * Talks to the measurement server's api: each call posts URL-encoded form values to
 * apiroot/?a=action and returns the JSON reply, whose "success" tells whether it was taken.
 */
public class IqClient {
	private static final String TAG = "IqClient";
	private static final String API = "http://measure.example/apiroot/?a=";
	private Context ctx;
	/**
	 * Source of client_name and test_address for sendData, with "na" used when either is unset.
	 */
	private SharedPreferences mPrefs;

	public IqClient(Context ctx, SharedPreferences mPrefs) {
		this.ctx = ctx;
		this.mPrefs = mPrefs;
	}

	/**
	 * Sends one result; the fields that the round leaves unset are filled in here.
	 */
	public JSONObject sendData(Item item) {
		// These setters overwrite whatever the item held, so the sent values are the device's and
		// the preferences' at send time.
		item.setImei(new Tele(ctx).getImei());
		item.setClientID(mPrefs.getString("client_name", "na"));
		item.setTestAddress(mPrefs.getString("test_address", "na"));
		item.setModel(Build.MODEL);
		item.setAndroidVersion(Build.VERSION.RELEASE);
		item.setAppVersion(Iq.getVersionCode(ctx));

		String body = "test_id=" + item.getTest_id() + "&imei=" + item.getImei()
				+ "&client_name=" + item.getClientID() + "&test_address=" + item.getTestAddress()
				+ "&phone_model=" + item.getModel() + "&android_version=" + item.getAndroidVersion()
				+ "&app_version=" + item.getAppVersionName(ctx) + "&app_version_code=" + item.getAppVersionCode()
				+ "&apn=" + item.getApn(ctx) + "&date=" + item.getDate()
				+ "&rscp=" + item.getRscp() + "&networktype=" + item.getNetworktype()
				+ "&operator=" + item.getOperator() + "&cid=" + item.getCid() + "&lac=" + item.getLac()
				+ "&psc=" + item.getPsc() + "&lat=" + item.getLat() + "&lng=" + item.getLng()
				+ "&ip1=" + item.getIdlePing1() + "&ip2=" + item.getIdlePing2() + "&ip3=" + item.getIdlePing3()
				+ "&ip4=" + item.getIdlePing4() + "&ip5=" + item.getIdlePing5()
				+ "&ap1=" + item.getActivePing1() + "&ap2=" + item.getActivePing2() + "&ap3=" + item.getActivePing3()
				+ "&ap4=" + item.getActivePing4() + "&ap5=" + item.getActivePing5()
				+ "&dl=" + item.getDl() + "&ul=" + item.getUl();
		return post("sendData", body);
	}

	public JSONObject startTest(JSONObject test) {
		StringBuilder body = new StringBuilder();
		// Keys are joined in the order the JSONObject iterator gives them, with & only between
		// pairs and each value encoded: {"a":1,"b":"x y"} gives a=1&b=x+y.
		for (Iterator<String> keys = test.keys(); keys.hasNext(); ) {
			String key = keys.next();
			body.append(body.length() == 0 ? "" : "&").append(key).append('=').append(encode(test.opt(key).toString()));
		}
		return post("startTest", body.toString());
	}

	public JSONObject lostPower(String imei) {
		return post("lostPower", "imei=" + encode(imei));
	}

	public JSONObject gotPower(String imei) {
		return post("gotPower", "imei=" + encode(imei));
	}

	public JSONObject airplaneHack(int testId) {
		return post("airplaneHack", "test_id=" + testId);
	}

	public JSONObject sendLog(String client, String date, FileInputStream log) {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[1024];
			int l;
			// Reads in 1 KB chunks until read returns -1, so the whole log is held in memory
			// before it is encoded.
			while ((l = log.read(buffer)) != -1) {
				content.write(buffer, 0, l);
			}
			log.close();
		} catch (IOException e) {
			// On a read failure, whatever was read so far is still sent.
			Log.d(TAG, "Could not read the log: " + e.getMessage());
		}
		// content.toString() decodes the bytes with the platform's default charset.
		return post("sendLog", "client_name=" + encode(client) + "&date=" + encode(date)
				+ "&log=" + encode(content.toString()));
	}

	private static String encode(String value) {
		try {
			// A null value is sent as empty. UTF-8 is always supported, so the catch only
			// satisfies the checked UnsupportedEncodingException.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * A failed request or an unreadable reply answers success false.
	 */
	private JSONObject post(String action, String body) {
		try {
			HttpPost request = new HttpPost(API + action);
			StringEntity entity = new StringEntity(body, "UTF-8");
			entity.setContentType("application/x-www-form-urlencoded");
			request.setEntity(entity);
			HttpResponse response = new IqHttpClient(ctx).execute(request);
			// The whole reply body must be a JSON object; anything else lands in the catch below.
			return new JSONObject(EntityUtils.toString(response.getEntity()));
		} catch (IOException | JSONException e) {
			Log.d(TAG, action + " failed: " + e.getMessage());
			try {
				// put cannot fail for a non-null key and a boolean, so the inner catch exists only
				// for the checked exception.
				return new JSONObject().put("success", false);
			} catch (JSONException never) {
				return new JSONObject();
			}
		}
	}
}
