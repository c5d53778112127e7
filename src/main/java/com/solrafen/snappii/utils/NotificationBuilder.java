/*
 * Builds a compat notification in one call from the given icon, texts, sound, time and auto-cancel
 * flag.
 */
package com.solrafen.snappii.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class NotificationBuilder {

	public static Notification build(Context context, int icon, String title, String ticker, String text, Uri sound,
			long when, PendingIntent contentIntent, boolean autoCancel) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(icon)
				.setContentTitle(title)
				.setTicker(ticker)
				.setContentText(text)
				.setSound(sound)
				.setWhen(when)
				.setAutoCancel(autoCancel);
		// Set only when given, so a null intent leaves the notification without a content intent.
		if (contentIntent != null) {
			builder.setContentIntent(contentIntent);
		}
		return builder.build();
	}
}
