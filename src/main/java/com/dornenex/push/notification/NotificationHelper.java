/*
 * Posts a system notification whose title and ticker are the app_name string and whose text is the
 * given message, with default sound and auto-cancel. Tapping it sends the given intent as a
 * broadcast. A static counter supplies both the PendingIntent request code and the notification
 * id, and the last context, notification and manager are kept in static fields.
 */
package com.dornenex.push.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.common.android.util.ResourceUtil;
import com.dornenex.push.settings.SettingsStore;

/**
 * 通知消息管理类
 */
@SuppressLint("NewApi")
public class NotificationHelper {
	private static SettingsStore settings = new SettingsStore();

	private static Context context;
	/**
	 * Starts at 1 and grows by one with each showNotification call. It is public, so other code
	 * can read or reset it.
	 */
	public static int notificationId = 1;

	private static Notification notification;
	private static NotificationManager notificationManager;

	public static void showNotification(Context ctx, Intent clickIntent, String ticker) {
		context = ctx;
		 // Each notification's id is its request code, so it keeps its own extras; sent as a broadcast.
		 PendingIntent contentIntent = PendingIntent.getBroadcast(context,notificationId, clickIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		 notification = new Notification.Builder(context).setAutoCancel(true)
				.setWhen(System.currentTimeMillis()).setSmallIcon(ResourceUtil.getDrawableId(context,"app_logo"))
				.setTicker(context.getString(ResourceUtil.getStringId(context,"app_name"))).setContentTitle(context.getString(ResourceUtil.getStringId(context,"app_name")))
				.setContentText(ticker).setDefaults(Notification.DEFAULT_SOUND)
				.setContentIntent(contentIntent).build();

		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Post-increment posts this notification under the current id, matching the request code
		// above, and advances the counter, so the next notification gets a new id and doesn't
		// replace this one.
		notificationManager.notify(notificationId++, notification);
	}

}
