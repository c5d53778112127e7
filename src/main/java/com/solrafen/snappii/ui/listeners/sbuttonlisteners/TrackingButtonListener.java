/*
 * Toggles location tracking for one tracking button, keyed by the button's control id. execute()
 * stops the services if they are running; otherwise it validates the enclosing form and then
 * starts them. Starting runs in an AsyncTask. The background step adds a session record to the
 * button's data source and reads it back by primary key to get its sessionId. Back on the UI
 * thread, that id goes to GeotrackingManager, an ongoing notification is posted if the button asks
 * for one, and the view is refreshed. Stopping cancels that notification and closes active
 * sessions in the background. The session's field values come from evaluating the button's
 * data-mapping formulas against the form's current value.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.TrackingButton;
import com.solrafen.snappii.config.controls.TrackingDataMapping;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.service.geotracking.GeotrackingManager;
import com.solrafen.snappii.ui.validation.ValidationResult;
import com.solrafen.snappii.ui.validation.ValidationStatus;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.CustomProgressDialog;
import com.solrafen.snappii.ui.view.FormView;
import com.solrafen.snappii.ui.view.STrackingButtonView;
import com.solrafen.snappii.utils.NotificationBuilder;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackingButtonListener implements Executor {
    public static final String TAG = TrackingButtonListener.class.getSimpleName();

    /**
     * Used for dialogs, toasts, the notification service and the settings intent. The non-quiet
     * start casts it to Activity for the progress dialog, so that path needs an Activity context.
     */
    private Context context;
    /**
     * Only when this is a FormView is the form validated and are mapped values computed. Otherwise
     * validation passes and the session is added with an empty value map.
     */
    private View parentView;
    private STrackingButtonView view;
    private TrackingButton button;

    public TrackingButtonListener(Context context, View parentView, STrackingButtonView view, TrackingButton button) {
        this.context = context;
        this.parentView = parentView;
        this.view = view;
        this.button = button;
    }

    @Override
    public void execute() {
        // Running state is looked up by this button's control id, the same key used to start, stop
        // and notify.
        boolean isRunning = GeotrackingManager.checkTrackingServicesAreRunning(context, button.getControlId());
        if (!isRunning) {
            // Validation only gates starting; the stop branch never validates.
            ValidationResult validationResult = validateForm();
            if (validationResult.getStatus() == ValidationStatus.OK) {
                startServices(false);
            } else {
                showValidationError(validationResult);
            }
        } else {
            stopServices();
        }
    }

    private void showValidationError(ValidationResult validationResult) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(validationResult.getStatus().getMessage())
                .setCancelable(false)
                .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private ValidationResult validateForm() {
        return parentView instanceof FormView ? ((FormView) parentView).formValidate() : new ValidationResult(ValidationStatus.OK);
    }

    /**
     * Starts tracking with no form validation, no progress dialog and no GPS prompt. If tracking
     * is already running it only refreshes the view and does not toggle it off.
     */
    public void startQuiet() {
        boolean isRunning = GeotrackingManager.checkTrackingServicesAreRunning(context, button.getControlId());
        if (!isRunning) {
            startServices(true);
        } else {
            view.refresh();
        }
    }


    private void askForGps() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Location Manager");
        builder.setMessage("Would you like to enable GPS?");
        builder.setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent gpsSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(gpsSettingsIntent);
            }
        });
        builder.setNegativeButton(Utils.getLocalString("noButton", "No"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();

    }

    /**
     * Services are stopped and the notification is cancelled synchronously. Closing sessions goes
     * to the background, and view.refresh below does not wait for it to finish.
     */
    private void stopServices() {
        Toast.makeText(context, "Stopping geotracking", Toast.LENGTH_SHORT).show();
        GeotrackingManager.stopTrackingServices(context, button.getControlId());
        cancelNotification();
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    closeActiveSessions(button.getDatasourceId());
                } catch (IOException e) {
                    Log.w(TAG, "cannot close prev sessions", e);
                }
                return null;
            }
        }.execute();
        view.refresh();
    }

    /**
     * In quiet mode the view is disabled during the task and restored to its earlier enabled state
     * afterwards. In non-quiet mode a progress dialog covers the work instead.
     */
    private void startServices(final boolean quiet) {
        new AsyncTask<Void, Void, String>() {
            private CustomProgressDialog progressDialog;
            private boolean oldViewEnabled = false;
            private Exception exception;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (!quiet) {
                    progressDialog = CustomProgressDialog.show((Activity) context, Utils.getLocalString("waitPlease", "Wait please"), true);
                } else {
                    oldViewEnabled = view.isEnabled();
                    view.setEnabled(false);
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                int dataSourceId = button.getDatasourceId();
                // Stays empty when openNewSession throws; onPostExecute decides success from
                // exception, not from this value.
                String s = "";
                try {
                    s = openNewSession(dataSourceId);
                } catch (Exception e) {
                    Log.e("TrackingButtonListener", "on Start geotracking", e);
                    exception = e;
                }
                return s;
            }

            @Override
            protected void onPostExecute(String sessionId) {
                if (!quiet) {
                    progressDialog.dismiss();
                    // The GPS prompt follows every non-quiet start attempt while GPS is off,
                    // whether or not the session was opened.
                    if (!isGpsEnabled()) {
                        askForGps();
                    }
                } else {
                    view.setEnabled(oldViewEnabled);
                }
                if (exception != null) {
                    Toast.makeText(context, "Error while starting geotracking", Toast.LENGTH_SHORT).show();
                } else {
                    // Services are started only after a session id was obtained, and they receive
                    // that id together with the button's settings.
                    GeotrackingManager.startTrackingServices(context, button, sessionId);
                    if (button.isShowNotification()) {
                        createNotification();
                    }
                    Toast.makeText(context, "Started geotracking", Toast.LENGTH_SHORT).show();
                }
                view.refresh();
            }
        }.execute();
    }

    /**
     * Two round trips: the add returns only the new record's primary key, so the record is
     * selected again to read its sessionId field. Either step failing, or being answered from
     * cached data, raises an IOException, which startServices reports as a start error.
     */
    private String openNewSession(int dataSourceId) throws Exception {
        AddDataQuery addSessionQuery = new AddDataQuery();
        addSessionQuery.setDataSourceId(dataSourceId);
        addSessionQuery.setValues(getMappedValues());
        // Both queries here must not run on cached data, and a result flagged as cached is treated
        // as a failure.
        addSessionQuery.setCanBePerformedOnCachedData(false);
        DataSourceAddResult result = DataSourceManager.getInstance().add(addSessionQuery);
        if (result.isSuccess() && !result.isOnCachedData()) {
            // get sessionId
            String sessionPrimaryKey = result.getSnappiiPrimaryKey();
            SelectDataQuery getSessionInfoQuery = DataSourceUtils.composeForPrimaryKey(dataSourceId, sessionPrimaryKey);
            getSessionInfoQuery.setCanBePerformedOnCachedData(false);
            DataSourceSelectResult sessionSelectResult = DataSourceManager.getInstance().selectSync(getSessionInfoQuery);
            // Exactly one item must come back for the primary key; zero or two items raise the
            // same IOException as a failed select.
            if (sessionSelectResult.isSuccess() && !sessionSelectResult.isOnCachedData() && sessionSelectResult.getItems().size() == 1) {
                String sessionId = ((DatasourceItem) sessionSelectResult.getItems().get(0)).getRawValues().get("sessionId");
                return sessionId;
            } else {
                throw new IOException("Cannot get session info from remote server");
            }
        } else {
            throw new IOException("Cannot access remote server");
        }
    }

    /**
     * A failed update is only logged, so stopping proceeds the same way whether or not sessions
     * were closed.
     */
    private void closeActiveSessions(int dataSourceId) throws IOException {
        UpdateDataQuery closePrevSessionsQuery = DataSourceUtils.getCloseActiveGeotrackingSessionQuery(dataSourceId);
        DataSourceUpdateResult closeSessionsResult = DataSourceManager.getInstance().update(closePrevSessionsQuery);
        if (!closeSessionsResult.isSuccess()) {
            Log.w(TAG, "cannot close prev sessions");
        }
    }

    /**
     * Builds one text-typed CalculatedField per data mapping, whose id and name are the mapping's
     * field id and whose formula is the mapping's formula. Each stub is registered in the
     * application config's control map on every call.
     */
    private List<SnappiiButton> getFakeCalculatedFieldsForMapping() {
        List<SnappiiButton> result = new ArrayList<SnappiiButton>();
        for (TrackingDataMapping mapping : button.getDataMapping()) {
            CalculatedField stub = new CalculatedField(mapping.getFieldId());
            stub.setName(mapping.getFieldId());
            stub.setFormula(mapping.getFormula());
            // The formula manager evaluates only controls the config knows, by their field type.
            stub.setTypeCalculatedField(DataType.TEXT);
            SnappiiApplication.getConfig().addControlToControlMap(stub);
            result.add(stub);
        }
        return result;
    }

    /**
     * Returns an empty map when the parent is not a FormView. Otherwise the mapping stubs are
     * evaluated alongside the form's own controls, and the results are collected by field id.
     */
    private Map<String, String> getMappedValues() {
        final Map<String, String> result = new HashMap<String, String>();
        if (parentView instanceof FormView) {
            final FormView formView = (FormView) parentView;
            List<SnappiiButton> allControls = formView.getControl().getControls();
            allControls.addAll(getFakeCalculatedFieldsForMapping());
            ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(allControls, formView.getValue());
            formulasManager.setValueRecalculatedListener(new ControlValueFormulasManager.OnValueRecalculatedListener() {
                @Override
                public void valueRecalculated(String controlId, String value) {
                    // Only ids that match a mapping field are kept. With mappings for "lat" and
                    // "speed", a recalculated form control "name" is ignored, and the map ends up
                    // holding just "lat" and "speed".
                    for (TrackingDataMapping mapping : button.getDataMapping()) {
                        if (mapping.getFieldId().equals(controlId)) {
                            result.put(controlId, value);
                        }
                    }
                }
            });
            // The map is returned as soon as this call ends, so only values reported through the
            // listener during recalculateAll reach the session record.
            formulasManager.recalculateAll();
        }
        return result;
    }

    private void createNotification() {
        // Tapping the notification's action broadcasts to GeotrackingManager.Receiver, passing the
        // control and data source ids so the receiver knows which tracking to stop.
        Intent cancelIntent = new Intent(context, GeotrackingManager.Receiver.class);
        cancelIntent.setAction("com.solrafen.snappii.service.geotracking.GeotrackingManager.STOP_GEOTRACKING");
        cancelIntent.putExtra("control-id", button.getControlId());
        cancelIntent.putExtra("datasource-id", button.getDatasourceId());
        // The request code is derived from the control id, so each button keeps its own
        // PendingIntent and extras for this action.
        PendingIntent pendingCancel = PendingIntent.getBroadcast(context, String.valueOf(button.getControlId()).hashCode(), cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        Notification notification = NotificationBuilder.build(context, R.drawable.app_logo,
                Utils.getLocalString("geotrackingOn", "Geotracking service switched on"),
                Utils.getLocalString("geotrackingOn", "Geotracking service switched on"),
                Utils.getLocalString("switchOff", "Switch Off"),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), System.currentTimeMillis(),
                pendingCancel, true);
        // FLAG_NO_CLEAR and FLAG_ONGOING_EVENT keep the notification from being swiped away, so it
        // stays until cancelNotification or the switch-off action.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag and id must match those in cancelNotification, or stopping leaves the
        // notification shown.
        mNotificationManager.notify(String.valueOf(button.getControlId()), 248, notification);
    }

    private void cancelNotification() {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(String.valueOf(button.getControlId()), 248);
    }

    /**
     * Reads the allowed location providers setting and reports whether its text contains the GPS
     * provider name.
     */
    private boolean isGpsEnabled() {
        ContentResolver contentResolver = context.getContentResolver();
        String providers = Settings.System.getString(contentResolver,
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // A missing setting becomes an empty string, so the result is false rather than an
        // exception.
        if (providers == null)
            providers = "";
        return providers.contains(LocationManager.GPS_PROVIDER);
    }

}
