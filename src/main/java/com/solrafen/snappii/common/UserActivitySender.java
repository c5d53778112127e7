/*
 * Collects user activity records as pipe-delimited strings in one static in-memory queue and hands
 * the queue to UserActivitySenderService in batches. Control taps go through sendActivity, which
 * resolves the control's label and type, while purchases and free-submission exhaustion build
 * their own records. Every path ends in the synchronized addAction, which logs the record, appends
 * it and flushes once the queue holds BATCH_ACTIONS_COUNT entries. postActions can also be called
 * directly to flush a partial batch.
 */
package com.solrafen.snappii.common;

import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.service.UserActivitySenderService;
import com.solrafen.snappii.utils.DateTimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;

public class UserActivitySender {
    private static final String TAG = UserActivitySender.class.getName();

    /**
     * Queue size that triggers an automatic flush; with 10, queuing the tenth record sends all
     * ten.
     */
    public final static int BATCH_ACTIONS_COUNT = 10;

    /**
     * Shared by all callers and touched only inside synchronized static methods, which all lock on
     * the class.
     */
    private static LinkedList<String> actions = new LinkedList<>();

    /**
     * Uses the control's title, falls back to its name, and leaves the name empty when both are
     * blank. If the lookup or any getter throws, the exception is logged and nothing is queued.
     */
    public static void sendActivity(String txt, String controlId) {
        try {
            SnappiiButton control = SnappiiApplication.getConfig().getControlById(controlId);
            String name = "";
            if (StringUtils.isNotBlank(control.getTitle())) {
                name = control.getTitle();
            }
            else if (StringUtils.isNotBlank(control.getName())) {
                name = control.getName();
            }
            addAction(txt, control.getControlTypeConfig(), name);
        } catch (Exception e) {
            Log.e(TAG, "cannot send info", e);
        }
    }

    public static synchronized void sendFreeSubmissionsUsed(int maxFreeSubmissions){
        addAction("FreeSubmissionsUsed|" + DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, Calendar.getInstance().getTime()) + "|maxFreeSubmissions:" + maxFreeSubmissions);
    };

    public static synchronized void sendProductPurchased(final String controlType, final String transactionId, final Date transactionDate,
                                        final String productId, final String price, final String productType) {
        addAction("ProductPurchased" +
                "|" + DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, Calendar.getInstance().getTime()) +
                "|controlType:" + controlType +
                "|transactionId:" + transactionId +
                "|transactionDate:" + DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, transactionDate) +
                "|productId:" + productId +
                "|price:" + price +
                "|productType:" + productType
        );
    }

    private static synchronized void addAction(String txt, String type, String name) {
        // For example, txt "Tap" for a Button named Save gives "Tap|<current UTC
        // time>|controlType:Button|controlName:Save".
        String action = txt + "|" + DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME, Calendar.getInstance().getTime()) + "|controlType:" + type + "|controlName:" + name;
        addAction(action);
    }
    
    private static synchronized void addAction(String action)  {
        Log.i(TAG, action);
        actions.add(action);
        if (actions.size() >= BATCH_ACTIONS_COUNT) {
            postActions();
        }
    }

    public static synchronized void postActions()  {
        try {
            // An empty queue makes no service call.
            if (actions.isEmpty()) return;
            UserActivitySenderService.startActionSendActivity(SnappiiApplication.getInstance(), actions);
            // The queue is cleared only after the service call returns, so if that call throws,
            // the records stay queued and go out with the next flush.
            actions.clear();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
