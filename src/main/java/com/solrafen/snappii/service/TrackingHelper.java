/*
 * Sends tracking requests for a TrackingButton to TrackingService, keyed by the button's control
 * id and told apart by the intent action. execute carries a new StartTrackingTask, while cancel
 * and check carry a null command. Only check attaches a ResultReceiver, whose results fan out to
 * the inherited currentListeners.
 */
package com.solrafen.snappii.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.solrafen.snappii.config.controls.TrackingButton;

public class TrackingHelper extends ServiceHelper {

    private Context context;

    public TrackingHelper(Context context) {
        this.context = context;
    }

    public String startTask(TrackingButton tracking) {
        final String requestId = tracking.getControlId();
        final StartTrackingTask task = new StartTrackingTask();
        final Intent i = createIntent(context, task, requestId, "execute", false);
        return runRequest(requestId, i);
    }

    public void cancelTask(TrackingButton tracking) {
        final String requestId = tracking.getControlId();
        final Intent i = createIntent(context, null, requestId, "cancel", false);
        context.startService(i);
    }

    public void checkService(String requestId) {
        final Intent i = createIntent(context, null, requestId, "check", true);
        context.startService(i);
    }

    private Intent createIntent(Context context, StartTrackingTask command, final String requestId,
                                String action, boolean addReceiver) {
        final Intent i = new Intent(context, TrackingService.class);
        i.setAction(action);
        i.putExtra("command", command);
        i.putExtra("controlId", requestId);
        if (addReceiver) {
            // new Handler() binds to the calling thread's Looper, so callbacks run on that thread,
            // and the thread must have a Looper. Null entries in currentListeners are skipped.
            ResultReceiver receiver = new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    for (ServiceCallbackListener currentListener : currentListeners) {
                        if (currentListener != null) {
                            currentListener.onServiceCallback(requestId, resultCode, resultData);
                        }
                    }
                }
            };
            i.putExtra("receiver", receiver);
        }
        return i;
    }

    /**
     * Returns the control id that was used as the request id.
     */
    private String runRequest(String requestId, Intent i) {
        context.startService(i);
        return requestId;
    }

}
