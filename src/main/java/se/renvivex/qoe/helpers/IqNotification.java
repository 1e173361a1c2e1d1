/*
 * Every put and clear goes through the same NotificationManager and NOTIFICATION_ID. That shared
 * id is how a later put replaces the earlier notification and a clear removes it.
 */
package se.renvivex.qoe.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import se.renvivex.qoe.QoeActivity;
import se.renvivex.qoe.R;

/**
 * Posts, replaces and clears the app's one notification, which opens the screen when touched.
 */
public class IqNotification {
	private static final int NOTIFICATION_ID = 1;
	private Context ctx;
	private NotificationManager manager;

	public IqNotification(Context ctx) {
		this.ctx = ctx;
		this.manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void putNotification(String ticker, String title, String text) {
		// Request code 0 and flags 0, so each call asks for the same PendingIntent to QoeActivity.
		PendingIntent open = PendingIntent.getActivity(ctx, 0, new Intent(ctx, QoeActivity.class), 0);
		Notification notification = new Notification.Builder(ctx)
				.setSmallIcon(R.drawable.icon_iq_notif)
				.setTicker(ticker)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(open)
				.build();
		manager.notify(NOTIFICATION_ID, notification);
	}

	public void clearNotification() {
		manager.cancel(NOTIFICATION_ID);
	}
}
