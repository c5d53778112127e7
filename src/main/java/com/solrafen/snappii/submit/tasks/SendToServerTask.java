/*
 * Sends a form's values to an external URL configured on the action and wraps the raw reply in an
 * ActionResult. When connected, sendToServer builds a flat parameter map in one of two ways. With
 * parameters format "JSON", every value is serialized into one JSON array under the key "data".
 * Otherwise each value is matched to its control in the config and written under the parameter
 * names that control defines. The map, URL and method type go to executeExternalServerRequest, and
 * success means only that a non-null reply came back.
 */
package com.solrafen.snappii.submit.tasks;

import android.location.Address;
import android.util.Log;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SCodeValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

class SendToServerTask extends FormSubmitTask {

    public static final String TAG = SendToServerTask.class.getSimpleName();

    /**
     * Used only in the non-JSON mode to find the control behind each value.
     */
    private Config config;

    public SendToServerTask(Config config, FormAction action, SFormValue formValue) {
        super(action, formValue);
        this.config = config;
    }

    @Override
    public void run() {
        FormAction formAction = getAction();
        // When offline nothing is sent and the result stays unset.
        if (Utils.isConnected()) {
            ActionResult serverSubmitResult = sendToServer(formAction, getFormValue());
            setSuccessfullyFinished(serverSubmitResult.isSuccess());
            setActionResult(serverSubmitResult);
        }

    }

    private ActionResult sendToServer(FormAction action, SFormValue form) {
        ActionResult actionResult = new ActionResult();

        String response = null;

        String url = action.getUrl();
        String responseType = action.getResponseType();
        String format = action.getParametersFormat();

        Map<String, String> params = new HashMap<>();

        // The comparison is case-sensitive, so "json" falls to the per-control branch.
        if ("JSON".equals(format)) {

            Collection<SValue> values = form.getValues();
            JSONArray dataArray = new JSONArray();

            for (SValue v : values) {
                try {
                    // A value whose toJson throws is logged and left out; the array is still sent
                    // with the remaining values.
                    dataArray.put(v.toJson());
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }

            }

            params.put("data", dataArray.toString());

        } else {
            Collection<SValue> values = form.getValues();
            for (SValue v : values) {
                try {

                    // A null lookup fails every instanceof test below, so values without a
                    // FormInput control add no parameters.
                    SnappiiButton control = config.getControlById(v.getControlId());
                    if (control instanceof FormInput) {

                        if (control instanceof LocationInput) {
                            // If the value is not an SLocationValue, the location-specific keys
                            // are skipped, but the generic parameter below is still written.
                            if (v instanceof SLocationValue) {
                                SLocationValue locationValue = (SLocationValue) v;
                                LocationInput location = (LocationInput) control;

                                String addressParameterName = location.getAddressParameterName();
                                if (StringUtils.isNotBlank(addressParameterName)) {
                                    // Geocoding failures are caught here so that latitude,
                                    // longitude and map image are still written.
                                    try {

                                        Address addressByLocation = LocationUtils.getAddressByLocation(locationValue.getLatitude(), locationValue.getLongitude());
                                        params.put(addressParameterName, LocationUtils.addressToString(addressByLocation));
                                    } catch (Exception e) {
                                        Log.e(TAG, e.getMessage(), e);
                                    }
                                }

                                String latitudeParameterName = location.getLatitudeParameterName();
                                if (StringUtils.isNotBlank(latitudeParameterName)) {
                                    // String.valueOf writes the double as Java prints it, e.g.
                                    // 51.5 becomes "51.5".
                                    params.put(latitudeParameterName, String.valueOf(locationValue.getLatitude()));
                                }

                                String longitudeParameterName = location.getLongitudeParameterName();
                                if (StringUtils.isNotBlank(longitudeParameterName)) {
                                    params.put(longitudeParameterName, String.valueOf(locationValue.getLongitude()));
                                }

                                if (location.isIncludeMapImage()) {
                                    String mapImageParameterName = location.getMapImageParameterName();
                                    if (StringUtils.isNotBlank(mapImageParameterName)) {
                                        // defaultString turns a null path into an empty string, so
                                        // the key is sent even without an image.
                                        params.put(mapImageParameterName, StringUtils.defaultString(locationValue.getPath()));
                                    }
                                }
                            }
                        } else if (control instanceof CodeInput) {
                            if (v instanceof SCodeValue) {
                                CodeInput codeInput = (CodeInput) control;
                                SCodeValue codeValue = (SCodeValue) v;

                                String parameterImageName = codeInput.getParameterImageName();
                                if (StringUtils.isNotBlank(parameterImageName)) {
                                    params.put(parameterImageName, StringUtils.defaultString(codeValue.getPath()));
                                }
                            }
                        }

                        // Runs for every FormInput, location and code inputs included. If
                        // parameterName equals one of the names above, this put overwrites that
                        // entry, since HashMap keeps the last value.
                        FormInput formInput = (FormInput) control;
                        String parameterName = formInput.getParameterName();
                        String value = v.toString();
                        if (StringUtils.isNotBlank(parameterName) && value != null) {
                            params.put(parameterName, value);
                        }
                    }

                } catch (Exception e) {
                    // A failure for one value skips only that value; the others still go into the
                    // map.
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }

        String method = action.getMethodType();

        try {
            // On an exception the response stays null, which gives success false and a null result
            // text.
            response = getRequestor().executeExternalServerRequest(url, params, method, null);
        } catch (Exception e) {
            Log.e(TAG, "on sendToServer", e);
        }

        actionResult.setResult(response);
        actionResult.setResponseType(responseType);
        // Any non-null reply counts as success, even an empty string or an error body.
        actionResult.setSuccess(response != null);
        return actionResult;
    }


}
