/*
 * Runs queued offline work in the background. It first submits every unfinished form record, then
 * synchronizes pending datasource queries, and reports the combined outcome in a notification.
 * onHandleIntent builds one ongoing progress notification and hands it to both steps through the
 * notification field; each step shows it only when it has work, and the final success or failure
 * notice appears only if it was shown. Static flags guard both steps against re-entry, and
 * onHandleIntent must set the config field before either step runs.
 */
package com.solrafen.snappii.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.util.Log;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.broadcastreceiver.SnappiiNotification;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DatasourceSynchronizer;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.database.query.DataQueryWithWhere;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.submit.AsyncFormSubmit;
import com.solrafen.snappii.ui.listeners.SharedReportListener;
import com.solrafen.snappii.ui.listeners.SilentReportListener;
import com.solrafen.snappii.utils.NotificationBuilder;
import com.solrafen.snappii.utils.Utils;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class OfflineSubmitService extends IntentService {

    private static final String TAG = OfflineSubmitService.class.getSimpleName();

    /**
     * Static, so they are shared by every instance; each is set while its step runs and cleared
     * when the step ends.
     */
    private static boolean pendingQueriesInProgress = false;
    private static boolean isSubmitInProgress = false;
    private static final String OFFLINE_SUBMIT_ACTION_SUFFIX = "custom.intent.OFFLINE_SUBMIT";

    private static final int iconNotification = R.drawable.app_logo;

    private static final String START_SYNCH_PENDING_QUERY = Utils.getLocalString("offlineDataSyncStarted", "Data sync is in progress");
    private static final String SYNCH_PENDING_QUERY_COMPLETED = Utils.getLocalString("offlineDataSyncFinished", "Data was successfully synced");
    private static final String SYNCH_PENDING_QUERY_ERROR = Utils.getLocalString("offlineDataSyncError", "Data sync failed");

    private Config config;

    private SnappiiNotification notification;

    public OfflineSubmitService() {
        super(OfflineSubmitService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The same flag is checked again inside submitOfflineData under its lock; here it skips
        // the whole run, datasource sync included, while a submit is going.
        if (isSubmitInProgress) {
            Log.i(TAG, "Submit is already in progress. Don't start another one.");
            return;
        } else if (null == SnappiiApplication.getConfig()) {
            Log.i(TAG, "Config is null. Can't sync offline data");
            return;
        }
        // Read once per intent; DatasourceSynchronizer and createSelectQueryForPk both take it
        // from this field.
        config = SnappiiApplication.getConfig();

        Context context;
        String applicationName;
        String packageName;
        boolean isUploadingSuccess = true;

        packageName = getApplicationContext().getPackageName();
        applicationName = Utils.getApplicationName(this, packageName);
        SnappiiNotification.Builder builder = new SnappiiNotification.Builder(getApplicationContext())
                .indeterminateProgress()
                .ongoing(true)
                .setMessage(START_SYNCH_PENDING_QUERY)
                .setTitle(applicationName);

        if (SnappiiApplication.getInstance().isPreview()) {
            builder.setColor(getResources().getColor(R.color.preview_background_color));
        }

        notification = builder.build();

        // Each call sits on the left of the &, so both steps run even after a failure, and form
        // data goes first. Example: submit false and sync true leave false.
        isUploadingSuccess = startSubmitFormData() & isUploadingSuccess;
        isUploadingSuccess = startDatasourceSynchronization() & isUploadingSuccess;

        // If neither step had work, the progress notification was never shown, so no summary
        // appears either.
        if (notification.isShown()) {
            context = this;
            builder = new SnappiiNotification.Builder(context)
                    .setTitle(applicationName);

            if (SnappiiApplication.getInstance().isPreview()) {
                builder.setColor(getResources().getColor(R.color.preview_background_color));
            }

            // The progress notification is cancelled before the summary is shown, on success and
            // on failure.
            notification.cancel();
            if (isUploadingSuccess) {
                builder.setMessage(SYNCH_PENDING_QUERY_COMPLETED);
                notification = builder.build();
                notification.show();
            } else {
                builder.setMessage(SYNCH_PENDING_QUERY_ERROR);
                notification = builder.build();
                notification.show();
            }
        }
    }

    private boolean startDatasourceSynchronization() {
        return executePendingQueries(SnappiiApplication.getContext());
    }

    private boolean startSubmitFormData() {
        return submitOfflineData(SnappiiApplication.getContext());
    }

    /**
     * Posts a one-shot notification with the given text, the default notification sound and a
     * title built from the app name; any failure is only logged.
     */
    public void createNotification(Context context, String text) {
        try {
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            CharSequence tickerText = Utils.getLocalString("formSubmissionSubmitMessage");

            long when = System.currentTimeMillis();

            String packageName = context.getApplicationContext().getPackageName();
            CharSequence contentTitle = "Notification from " + Utils.getApplicationName(context, packageName);

            final Intent notificationIntent = new Intent();
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

            Notification notification = NotificationBuilder.build(context, iconNotification, contentTitle.toString(), tickerText.toString(), text, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), when, contentIntent, true);

            // The notification id is the millisecond field of the current time, a value from 0 to
            // 999.
            mNotificationManager.notify(Calendar.getInstance().get(Calendar.MILLISECOND), notification);
        } catch (Exception exc) {
            Log.e(TAG, "Create notification", exc);
        }
    }

    /**
     * Runs the datasource synchronizer only when it reports pending queries, showing the progress
     * notification first; with none, it returns true without touching the notification. The flag
     * stops a nested call, and the result of startSync becomes the return value.
     */
    private synchronized boolean executePendingQueries(Context context) {
        boolean result = true;
        if (!pendingQueriesInProgress) {
            pendingQueriesInProgress = true;
            Log.i(TAG, "executePendingQueries started");

            final DatasourceSynchronizer synchronizer = new DatasourceSynchronizer(this, config);
            if (synchronizer.getCount() > 0) {
                if (!notification.isShown()) {
                    notification.show();
                }
                result = synchronizer.startSync();
            }

            pendingQueriesInProgress = false;
        }
        return result;
    }

    /**
     * Rewrites, in place, the values of every where item on the field with id snappii_primary_key,
     * mapping old keys to new ones; values not in the map are left alone. Example: a mapping of
     * tmp1 to 42 turns a query var tmp1 into 42.
     */
    private void substitutePrimaryKeys(DataQueryWithWhere query, Map<String, String> primaryKeyMapping) {
        for (WhereItem item : query.getWhereItems()) {
            DataField field = item.getField();
            if (field.getId().equals("snappii_primary_key")) {
                Map<String, String> queryVars = item.getQueryVars();
                for (Map.Entry<String, String> queryVar : queryVars.entrySet()) {
                    String oldPK = queryVar.getValue();
                    if (primaryKeyMapping.containsKey(oldPK)) {
                        queryVar.setValue(primaryKeyMapping.get(oldPK));
                    }
                }
            }
        }
    }

    /**
     * Returns true when there is nothing to submit or a submit is already running. It returns
     * false if some record is still unfinished after its submit. After an exception the flag
     * is reset and false is returned.
     */
    private synchronized boolean submitOfflineData(Context context) {
        // The helper is closed in the finally block on every path, including the early false
        // return after an exception.
        final FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        boolean result = true;
        try {
            if (!isSubmitInProgress) {
                setSubmitInProgress(true);

                // With no unfinished records, the flag is cleared and true is returned without
                // showing anything.
                final List<FormSubmitTaskRecord> data = helper.getUnfinished();
                if (data.isEmpty()) {
                    Log.i(TAG, "No items to submit!");
                    setSubmitInProgress(false);
                } else {
                    if (!notification.isShown()) {
                        notification.show();
                    }
                    boolean isAllFinished = true;
                    Log.i(TAG, "Items to submit: " + data.size());
                    for (FormSubmitTaskRecord datum : data) {
                        Log.i(TAG, "submit started");
                        SharedReportListener reportReceiver = new SilentReportListener(datum.getFormValue());
                        AsyncFormSubmit submitTask = new AsyncFormSubmit(context, datum, true, reportReceiver);
                        // get() blocks until this record's submit finishes, so records go out one
                        // at a time in list order even though each task runs on the thread pool.
                        submitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
                        Log.i(TAG, "data has been sent");
                        // A record still unfinished after its submit makes the whole result false,
                        // but the loop goes on with the remaining records.
                        isAllFinished &= datum.isFinished();
                    }
                    result = isAllFinished;
                    setSubmitInProgress(false);
                }
            }
        } catch (Exception e) {
            setSubmitInProgress(false);
            Log.e(TAG, e.getMessage(), e);
            return false;
        } finally {
            helper.close();
        }
        return result;
    }

    /**
     * Example: with package name a.b, the action is a.b.custom.intent.OFFLINE_SUBMIT.
     */
    public static String getOfflineSubmitIntentAction(Context context) {
        String action = context.getApplicationContext().getPackageName() + "." + OFFLINE_SUBMIT_ACTION_SUFFIX;
        Log.d(TAG, action);
        return action;
    }

    /**
     * true marks a submit as running, and false clears it.
     */
    private synchronized void setSubmitInProgress(boolean finished) {
        isSubmitInProgress = finished;
    }

    /**
     * Builds a one-row select on the datasource's primary key field, with an EQUALS match against
     * value joined by AND.
     */
    private SelectDataQuery createSelectQueryForPk(int dataSourceId, String value) {
        DataSource ds = config.getDataSourceById(dataSourceId);

        final SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setPageSize(1);
        DataField pkField = ds.getPrimaryKeyField();

        query.setWhereItems(Collections.singletonList(new WhereItem(pkField, AdvancedSearchCondition.EQUALS, value, "AND")));

        return query;
    }
}
