package se.renvivex.qoe.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Small static helpers shared by the screen, the services and the stored items.
 */
public class Iq {
	/** Hour of the day when the daily log upload alarm first runs. */
	private static final int LOG_UPLOAD_HOUR = 3;

	public static String getVersionName(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "0";
		}
	}

	public static int getVersionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * The APN of the mobile network, or "" when there is none.
	 */
	public static String getAPN(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		String apn = mobile == null ? null : mobile.getExtraInfo();
		return apn == null ? "" : apn;
	}

	public static int pingAverage(int[] pings) {
		int sum = 0;
		for (int p : pings) {
			sum += p;
		}
		return pings.length == 0 ? 0 : sum / pings.length;
	}

	public static String getCurrentTimestamp() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
	}

	/**
	 * Today's upload time in ms; a time already past makes the alarm fire at once.
	 */
	public static long getLogUploadTime() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, LOG_UPLOAD_HOUR);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
}
