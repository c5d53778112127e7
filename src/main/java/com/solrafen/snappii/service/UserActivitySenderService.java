/*
 * Sends batches of user action strings to the server on the IntentService worker thread, handling
 * one intent at a time. startActionSendActivity puts the list into an intent, and onHandleIntent
 * takes it out and passes it to preformSendActivity. When offline, the batch is written to the
 * user-actions table. When online, the stored actions are read, the table is cleared, and the
 * stored actions are added to the batch; everything is then posted as one comma-joined string. If
 * the post throws IOException, the whole combined list goes back into the table for a later
 * attempt.
 */
package com.solrafen.snappii.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.database.orm.UserActionsRecord;
import com.solrafen.snappii.database.orm.UserActionsTableHelper;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class UserActivitySenderService extends IntentService {
    private static final String TAG = UserActivitySenderService.class.getSimpleName();
    public static final String ACTION_PREFIX = UserActivitySenderService.class.getName();
    /**
     * The action and extra keys are prefixed with the full class name.
     */
    private static final String ACTION_SEND_ACTIVITY = ACTION_PREFIX + ".action.sendActivity";

    private static final String SEND_ACTIVITY_EXTRA = ACTION_PREFIX + ".extra.activity";



    public UserActivitySenderService() {
        super("UserActivitySenderService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents with any other action are ignored.
            if (ACTION_SEND_ACTIVITY.equals(action)) {
                final ArrayList<String> stringArrayListExtra = intent.getStringArrayListExtra(SEND_ACTIVITY_EXTRA);
                preformSendActivity(stringArrayListExtra);
            }
        }
    }

    private void preformSendActivity(ArrayList<String> userActivity) {
        if (!Utils.isConnected()) {
            storeInfoToDatabase(userActivity);
            return;
        }
        // A copy is used so that adding stored actions leaves the list from the intent extra
        // unchanged.
        List<String> fullUserActivity = new ArrayList<String>(userActivity);
        // Stored actions go after the new ones, so the post lists the current batch first.
        addStoredInfoFromDatabase(fullUserActivity);
        Log.v(TAG, "Sending user actions:\n" + StringUtils.join(fullUserActivity, "\n"));
        NewSnappiiRequestor requestor = SnappiiApplication.getRequestor();
        try {
            // The post joins actions with commas, while the log above joins them with newlines.
            requestor.postActions(StringUtils.join(fullUserActivity, ","));
        } catch (IOException e) {
            Log.e(TAG, "User actions not sent due to error. They will be stored in database");
            storeInfoToDatabase(fullUserActivity);
        }
    }

    private void addStoredInfoFromDatabase(List<String> userActivity) {
        UserActionsTableHelper helper = UserActionsTableHelper.getHelper(this);
        try {
            List<UserActionsRecord> userActionsRecords = helper.selectAll();
            for (UserActionsRecord record : userActionsRecords) {
                userActivity.add(record.getUserAction());
            }
            // The table is cleared only after every record has been copied into the list; if
            // selectAll throws, nothing is added and the table keeps its rows.
            helper.clear();
        } catch (SQLException e) {
            Log.e(TAG, "Error while retrieving stored user action from database", e);
        } finally {
            // The helper is closed on every path, including after an SQLException.
            helper.close();
        }

    }

    private void storeInfoToDatabase(List<String> userActivity) {
        UserActionsTableHelper helper = UserActionsTableHelper.getHelper(this);
        try {
            helper.addAll(userActivity);
        } catch (Exception e) {
            Log.e(TAG, "Can't store user action to database", e);
        } finally {
            helper.close();
        }
    }


    /**
     * Starts this service to send the given user actions. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionSendActivity(Context context, List<String> actions) {
        Intent intent = new Intent(context, UserActivitySenderService.class);
        intent.setAction(ACTION_SEND_ACTIVITY);
        // The list is copied into an ArrayList because putStringArrayListExtra takes only that
        // type.
        intent.putStringArrayListExtra(SEND_ACTIVITY_EXTRA, new ArrayList<String>(actions));
        context.startService(intent);
    }


}
