/*
 * Wraps a support-library notification so callers can show, update and cancel it through an object
 * instead of handling ids. The nested Builder collects title, text, ongoing flag, progress and
 * color on a NotificationCompat.Builder. build() passes that builder to the private constructor,
 * which takes the next id from a process-wide counter and sets the app icon. show() posts the
 * builder's current state under that id and cancel() removes it.
 */
package com.solrafen.snappii.broadcastreceiver;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.solrafen.snappii.R;

import java.util.concurrent.atomic.AtomicInteger;

public class SnappiiNotification {
    private static final String TAG = SnappiiNotification.class.getName();

    // Shared counter so that every notification gets its own id
    private static final AtomicInteger NOTIFICATION_ID_COUNTER = new AtomicInteger(0);

    /**
     * Changes only in show() and cancel(), so a notification the user swipes away still reads as
     * shown.
     */
    private boolean isShown = false;
    private Context context;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    /**
     * Fixed for the object's lifetime, so repeated show() calls update one notification instead of
     * stacking new ones.
     */
    private int notificationID;

    private SnappiiNotification(Context context, NotificationCompat.Builder mBuilder) {
        this.context = context;
        this.mBuilder = mBuilder;
        init();
    }

    private void init() {
        // incrementAndGet makes the first id 1 and keeps ids distinct even when notifications are
        // built on several threads.
        notificationID = NOTIFICATION_ID_COUNTER.incrementAndGet();
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The outer Builder has no icon setter, so every notification gets the app's icon here.
        mBuilder.setSmallIcon(R.drawable.notification_icon);
    }

    public void show() {
        Log.d(TAG, "Show notification");

        mNotificationManager.notify(notificationID, mBuilder.build());
        isShown = true;
    }

    public void cancel() {
        Log.d(TAG, "Cancel notification");

        mNotificationManager.cancel(notificationID);
        isShown = false;
    }


    /**
     * Max 0, progress 0 and not indeterminate removes the bar. The state is re-posted so the
     * change shows, and this also marks the notification shown after a cancel.
     */
    public void cancelProgress() {
        mBuilder.setProgress(0, 0, false);
        show();
    }

    public boolean isShown() {
        return isShown;
    }

    public static class Builder {
        private final NotificationCompat.Builder builder;
        private Context context;

        public Builder(Context context) {
            this.context = context;
            builder = new NotificationCompat.Builder(context);
        }

        public Builder setTitle(String title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setMessage(String message) {
            builder.setContentText(message);
            return this;
        }

        public Builder ongoing(boolean ongoing){
            builder.setOngoing(ongoing);
            return this;
        }

        /**
         * Max 0 with the indeterminate flag shows an animated bar with no fixed end.
         */
        public Builder indeterminateProgress() {
            builder.setProgress(0, 0, true);
            return this;
        }

        /**
         * A determinate bar at 0 of max.
         */
        public Builder progress(int max) {
            builder.setProgress(max, 0, false);
            return this;
        }

        public Builder setColor(int color) {
            builder.setColor(color);
            return this;
        }

        /**
         * Each call yields a new id but reuses the same NotificationCompat.Builder. Setters called
         * after build() therefore change what an earlier notification shows on its next show().
         */
        public SnappiiNotification build() {
            SnappiiNotification notification = new SnappiiNotification(context, builder);
            return notification;
        }
    }
}
