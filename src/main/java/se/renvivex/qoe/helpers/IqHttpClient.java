package se.renvivex.qoe.helpers;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The app's HTTP client for the measurement server.
 */
public class IqHttpClient extends DefaultHttpClient {
	public IqHttpClient(Context ctx) {
		super();
	}
}
