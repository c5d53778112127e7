/*
 * Turns each incoming push message into a system notification. The message's id, url, image and
 * text extras are copied into an intent for NotificationViewActivity. That intent is wrapped in a
 * PendingIntent and posted under a fresh notification id, with the application's name as the
 * title. A shared static counter keeps the notification ids apart within one process.
 */
package com.solrafen.snappii;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.solrafen.snappii.ui.activities.NotificationViewActivity;
import com.solrafen.snappii.utils.NotificationBuilder;
import com.solrafen.snappii.utils.Utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receives push messages (the GCM library finds it as <package>.GCMIntentService) and shows each
 * as a notification that opens NotificationViewActivity with the message's id, url, image and text.
 */
public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Shared by every message the service handles; incrementAndGet makes the first notification
	 * 1001, then 1002, and so on.
	 */
	private static final AtomicInteger NOTIFICATION_ID = new AtomicInteger(1000);

	@Override
	protected void onMessage(Context context, Intent intent) {
		String text = intent.getStringExtra("text");
		Intent viewIntent = new Intent(context, NotificationViewActivity.class);
		viewIntent.putExtra("id", intent.getStringExtra("id"));
		viewIntent.putExtra("url", intent.getStringExtra("url"));
		viewIntent.putExtra("image", intent.getStringExtra("image"));
		viewIntent.putExtra("text", text);
		viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The same number is both the notification id and the PendingIntent request code. Without
		// a distinct request code, Android would treat PendingIntents whose intents differ only in
		// extras as one, and FLAG_UPDATE_CURRENT would then overwrite an older notification's id
		// and url with the newest message's.
		int notificationId = NOTIFICATION_ID.incrementAndGet();
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The title is read from the package's application label, so every notification carries
		// the app name and the message text is the body.
		String title = Utils.getApplicationName(context, context.getPackageName());
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(notificationId, NotificationBuilder.build(context, R.drawable.notification_icon, title, text, text,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), System.currentTimeMillis(), contentIntent, true));
	}
}
