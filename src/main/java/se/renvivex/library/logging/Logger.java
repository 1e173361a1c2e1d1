package se.renvivex.library.logging;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends timestamped lines to one log file a day, named yyyyMMdd, in the app's files folder, and
 * echoes them to android.util.Log.
 */
public class Logger {
	private static Logger instance;
	private final File dir;

	private Logger(Context ctx) {
		this.dir = ctx.getFilesDir();
	}

	public static synchronized Logger getInstance(Context ctx) {
		// A new instance when the app's files folder is another one (a fresh host between runs).
		if (instance == null || !instance.dir.equals(ctx.getApplicationContext().getFilesDir())) {
			instance = new Logger(ctx.getApplicationContext());
		}
		return instance;
	}

	public synchronized void log(String tag, String msg) {
		Log.d(tag, msg);
		Date now = new Date();
		File file = new File(dir, new SimpleDateFormat("yyyyMMdd").format(now));
		try (FileWriter out = new FileWriter(file, true)) {
			out.write(new SimpleDateFormat("HH:mm:ss").format(now) + " " + tag + ": " + msg + "\n");
		} catch (IOException e) {
			Log.e("Logger", "Could not write " + file, e);
		}
	}

	/**
	 * Returns that day's log, or null when there is none.
	 */
	public FileInputStream getLogFile(String date) {
		try {
			return new FileInputStream(new File(dir, date));
		} catch (FileNotFoundException e) {
			return null;
		}
	}
}
