/*
 * Input field that holds a geographic location and shows it as a map image or a default icon. A
 * tap either opens the location picker directly, when the field is empty, or shows a dialog
 * offering to choose again or to clear. The picker is started for result with a request code from
 * ActivityResultBus tied to a bundle carrying this control's id, and onActivityResult turns the
 * returned extras into a new value. Stored values and returned values are clones tagged with this
 * control's id, and every change goes through setValue, which updates the image and notifies the
 * view listener when it wants changes.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.ui.activities.LocationInActivity;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SLocationValue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SLocationInputView extends ImageIconInputView<SLocationValue>
        implements SCanBeChanged, SCanBeCleared, SCanBeReseted, SView<SLocationValue>, WaitActivityResult {

    public static final String TAG = SLocationInputView.class.getSimpleName();

    /**
     * Bundle key under which a pending picker request records its kind; CHOOSE_LOCATION is the
     * only kind set here.
     */
    public static final String ACTIVITY_RESULT_TYPE = "activityResultType";
    public static final String CHOOSE_LOCATION = "chooseLocation";
    /**
     * Also used as the key for the localized label of the clear action.
     */
    public static final String CLEAR = "clearButton";

    /**
     * Starts as an empty value; setValue replaces it with a clone, a value built from the current
     * location, or a fresh empty value.
     */
    private SLocationValue location = SLocationValue.createEmpty();
    /**
     * Copied from the control config by createView; setValue checks the incoming value's own
     * isDefault flag instead.
     */
    private boolean hasDefault;
    /**
     * Map type returned by the picker and sent back to it on the next pick; -1 means none has been
     * returned yet.
     */
    private int mapType = -1;

    public SLocationInputView(Context context) {
        super(context);
        setDefaultIcon();
    }

    private void setDefaultIcon() {
        setIconResourceId(R.drawable.location_input_icon);
    }

    @Override
    public SLocationValue getValue() {
        // Each call returns a new clone tagged with this control's id.
        return location != null ? (SLocationValue) location.clone(getControlId()) : null;
    }

    @Override
    public void setValue(SLocationValue value) {
        // Three cases: a non-empty value is stored and shown; an empty value flagged as default is
        // replaced by the current device location; anything else, including null, clears the field
        // and hides the image.
        if (value!=null && !value.isEmpty()) {
            this.location = (SLocationValue) value.clone(getControlId());
            String path = location.getPath();
            if (StringUtils.isBlank(path)) { //если нет пути - пытаемся сгенерить
                path = LocationUtils.getMapImageUrl(location.getLatitude(), location.getLongitude(), getControlId());
                location.setPath(path);
                // The generated path is also written into the caller's value before that value is
                // passed to the superclass below.
                value.setPath(path);
            }
            if (StringUtils.isNotBlank(path)) {//blank paths fall back to the default icon
                showImage(path);
            } else {
                setDefaultIcon();
            }
        } else if (value!=null && value.isDefault()!=null && value.isDefault()) {
            // Builds the value from the location the application holds at the time of the call,
            // with a map image URL generated for those coordinates.
            Location currentLocation = SnappiiApplication.getInstance().getLocation();
            SLocationValue locationValue = new SLocationValue();
            locationValue.setLatitude(currentLocation.getLatitude());
            locationValue.setLongitude(currentLocation.getLongitude());
            locationValue.setPath(LocationUtils.getMapImageUrl(currentLocation.getLatitude(), currentLocation.getLongitude(), getControlId()));

            this.location = (SLocationValue) locationValue.clone(getControlId());
            showImage(this.location.getPath());
        } else {
            this.location = SLocationValue.createEmpty();
            hideImage();
        }
        // The superclass receives the caller's value, not the stored clone.
        super.setValue(value);
        // Runs after all three cases, so clearing the field notifies the listener too.
        if (getSViewListener().wantReceive()) {
            getSViewListener().onValueChanged(this);
        }
    }

    /**
     * Configures id, frame, required flag and default flag from the control before the view is
     * returned.
     */
    public static SLocationInputView createView(Context context, LocationInput snappiiButton) {
        SLocationInputView view = new SLocationInputView(context);
        view.setControlId(snappiiButton.getControlId());
        view.setFrame(snappiiButton.getFrame());
        view.setRequired(snappiiButton.isRequired());
        view.setHasDefault(snappiiButton.isDefaultValue());
        return view;
    }

    @Override
    protected void onClickInternal(View v) {
        // The context must be a TabBottomAppActivity; the keyboard is hidden before any dialog or
        // picker opens.
        TabBottomAppActivity activity = (TabBottomAppActivity) getContext();
        activity.hideKeyboard();
        SnappiiButton control = SnappiiApplication.getConfig().getControlById(getControlId());
        editLocation(control);
    }

    private void editLocation(final SnappiiButton control) {
        try {
            // LinkedHashMap keeps insertion order, so dialog index 0 is choose-location and index
            // 1, when present, is clear.
            final Map<String, String> actionList = new LinkedHashMap<>();
            actionList.put(Utils.getLocalString("getLocation", "Choose location"), CHOOSE_LOCATION);
            if (!isEmpty()) {
                actionList.put(Utils.getLocalString(CLEAR), CLEAR);
            }
            // These labels become the dialog items; a click index maps back through this array to
            // a label and then to its action.
            final String items[] = actionList.keySet().toArray(new String[actionList.size()]);

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SBundle sBundle = new SBundle(getControlId());
                    String action = actionList.get(items[which]);
                    Intent intent = null;
                    if (CHOOSE_LOCATION.equals(action)) {
                        intent = new Intent(getContext(), LocationInActivity.class);
                        // The current coordinates go to the picker as extras, together with the
                        // last returned map type when there is one.
                        SLocationValue value = getValue();
                        if (value != null) {
                            intent.putExtra("longitude", value.getLongitude());
                            intent.putExtra("latitude", value.getLatitude());
                        }
                        if (mapType != -1) {
                            intent.putExtra("mapType", mapType);
                        }
                        // Marks the pending result as a location pick in the bundle that the
                        // request code is generated from.
                        sBundle.getBundle().putString(ACTIVITY_RESULT_TYPE, CHOOSE_LOCATION);
                    } else if (CLEAR.equals(action)) {
                        // The user-input listener is notified before the value is cleared.
                        notifyUserInputListener();
                        clear();
                    }

                    if (intent!=null) {
                        // The bundle carries this control's id, which onActivityResult compares to
                        // decide whether a result belongs here.
                        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);

                        TabBottomAppActivity activity = (TabBottomAppActivity) getContext();
                        activity.startActivityForResult(intent, requestCode);
                    }
                }
            };

            // With no value there is only one action, so it runs without a dialog
            if (isEmpty()) {
                // Index 0 is the choose-location entry, and the listener does not read its dialog
                // argument, so null is passed.
                listener.onClick(null, 0);
            } else {
                new AlertDialog.Builder(getContext())
                        .setItems(items, listener)
                        .setCancelable(true)
                        .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .create()
                        .show();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Empty when the clone is null or the value reports itself empty.
     */
    public boolean isEmpty() {
        SLocationValue val = getValue();
        return val == null || val.isEmpty();
    }

    @Override
    public void clear() {
        SLocationValue v = SLocationValue.createEmpty();
        setValue(v);
    }

    @Override
    public void reset() {
        // Same effect as clear; the default flag is not applied again.
        clear();
    }

    @Override
    public boolean onActivityResult(SBundle sbundle) {
        // Results for other controls fall through and return false.
        if (getControlId().equals(sbundle.getControlId())) {
            Log.d(TAG, sbundle.toString());
            if (sbundle.getResultCode() == Activity.RESULT_OK) {
                Intent data = sbundle.getData();
                Bundle info = data.getExtras();
                // Missing coordinate extras read as 0.0, and a missing map type resets mapType to
                // -1.
                double longitude = info.getDouble("longitude");
                double latitude = info.getDouble("latitude");
                String address = info.getString("address");
                String path = info.getString("file");
                mapType = info.getInt("mapType", -1);
                // The address becomes the description; a blank file path makes setValue generate a
                // map URL from the coordinates.
                SLocationValue value = new SLocationValue(latitude, longitude, "");
                value.setDescription(address);
                value.setPath(path);

                setValue(value);
                notifyUserInputListener();
                return false;
            }
        }
        // False is returned in every case, including a handled result.
        return false;
    }

    public boolean isHasDefault() {
        return hasDefault;
    }

    public void setHasDefault(boolean hasDefault) {
        this.hasDefault = hasDefault;
    }

    @Override
    public void setEnabled(boolean enable) {
        // Acts only when the state actually changes, and mirrors the new enabled flag onto the
        // stored location.
        if (isEnabled() != enable) {
            super.setEnabled(enable);
            if (location != null) {
                location.setEnabled(enable);
            }
        }
    }
}
