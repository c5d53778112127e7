/*
 * Describes one action a form runs on submit, such as a server request, an email, a login or a
 * data source submission, and is Serializable so it can be passed on or stored. GetFromJsonObject
 * builds an instance from config JSON. It reads actionType first and then only the keys that
 * belong to that type. Its flags count as true only when they equal 1, missing strings become "",
 * and a missing integer becomes -1. removeDoubleAction trims a list of actions that holds repeated
 * email actions.
 */
package com.solrafen.snappii.config;

import com.google.gson.JsonObject;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.Utils;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

 public class FormAction implements Serializable {

    /**
     * Fixed serial version; changing it makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 258L;

    @SuppressWarnings("unused")
    private static String TAG = FormAction.class.getSimpleName();

    private String guid;

    /**
     * Defaults to "", which matches no ACTION_TYPE constant, so the isDataSourceAction checks are
     * false until a type is set.
     */
    @ActionType private String actionType = "";
    private String methodType = "";
    private String responseType = "";
    private String url = "";

    /**
     * Marker annotation that tags action type strings; no shown code checks values against it.
     */
    public @interface ActionType{}
    public static final String ACTION_TYPE_SERVER = "serverRequest";
    public static final String ACTION_TYPE_EMAIL = "email";
    public static final String ACTION_TYPE_SIGN_UP = "submitSignUp";
    public static final String ACTION_TYPE_LOGIN = "submitLogin";
    public static final String ACTION_TYPE_DATA_SOURCE= "submitByDatasource";
    public static final String ACTION_TYPE_SECOND_DATA_SOURCE= "submitToSecondaryDatasource";
    public static final String ACTION_TYPE_NETWORK_DRIVERS = "networkDrivers";

    public final static String METHOD_TYPE_POST = "POST";
    public final static String METHOD_TYPE_GET = "GET";
    @Retention(RetentionPolicy.SOURCE)
    public @interface RequestMethodType {
    }

    /**
     * These exact strings are compared in parsePropertiesFormat, so a different spelling or case
     * in the JSON falls back to the dictionary format.
     */
    public static final String REQUEST_PARAMETER_TYPE_DICTIONARY = "Name/value pairs";
    public static final String REQUEST_PARAMETER_TYPE_JSON = "JSON";

    public @interface RequestParametersType {}

    public static final String RESPONSE_TYPE_URL = "url";
    public static final String RESPONSE_TYPE_HTML = "html";
    public static final String RESPONSE_TYPE_MESSAGE = "message";
    public static final String RESPONSE_TYPE_STATUS = "status";

    /**
     * Stays 0 unless the useDataSources flag is 1, and becomes -1 when that flag is set but the
     * dataSourceId key is missing.
     */
    private int dataSourceId;
    private String command;
    private boolean multipleAdding;
    /**
     * Dictionary is the default both here and for any unrecognised parametersFormat value.
     */
    @RequestParametersType private String parametersFormat = REQUEST_PARAMETER_TYPE_DICTIONARY;

    @Deprecated
    private boolean autoFillData;

    private DataSourceEnums.SubmissionType submissionType;
    private DataSourceEnums.FillFormFrom fillFormFrom;
    private AggregateFunction aggregateFunction;

    /**
     * A null command also reads as false, because isNotEmpty treats null like "".
     */
    public boolean isUseCommandMode() {
        return StringUtils.isNotEmpty(command);
    }

    public boolean isDataSourceAction() {
        return ACTION_TYPE_DATA_SOURCE.equals(actionType) ||  ACTION_TYPE_SECOND_DATA_SOURCE.equals(actionType);
    }

    /**
     * True only for submitByDatasource, since the secondary data source type is excluded.
     */
    public boolean shouldSubmitToChildDataSources() {
        return isDataSourceAction() && !ACTION_TYPE_SECOND_DATA_SOURCE.equals(actionType);
    }

    public FormAction() {
    }

    public FormAction(@ActionType String type) {
        actionType = type;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getActionType() {
        return actionType;
    }

    public void setMethodType(String methodType) {
        this.methodType = methodType;
    }

    public @RequestMethodType String getMethodType() {
        return methodType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public boolean isMultipleAdding() {
        return multipleAdding;
    }

    public void setMultipleAdding(boolean multipleAdding) {
        this.multipleAdding = multipleAdding;
    }

    @Deprecated
    public boolean isAutoFillData() {
        return autoFillData;
    }

    @Deprecated
    public void setAutoFillData(boolean autoFillData) {
        this.autoFillData = autoFillData;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public @RequestParametersType String getParametersFormat() {
        return parametersFormat;
    }

    public void setParametersFormat(@RequestParametersType String parametersFormat) {
        this.parametersFormat = parametersFormat;
    }

    /**
     * Assigns a guid from Utils.guid() first, then sets fields by branch. A server request reads
     * method, response type, URL and parameter format. Both data source types read the flagged
     * options and three enum values. networkDrivers is rewritten to email, and every other type
     * keeps only its type and guid.
     */
    public static FormAction GetFromJsonObject(JsonObject obj) {
        FormAction action = new FormAction();

        action.setGuid(Utils.guid());

        action.setActionType(getFieldOfJson(obj, "actionType"));

        String type = action.getActionType();

        if (ACTION_TYPE_SERVER.equals(type)) {
            action.setMethodType(getFieldOfJson(obj, "methodType"));
            action.setResponseType(getFieldOfJson(obj, "responseType"));
            action.setUrl(getFieldOfJson(obj, "url"));
            action.setParametersFormat(parsePropertiesFormat(obj));
        } else if (ACTION_TYPE_DATA_SOURCE.equals(type) || ACTION_TYPE_SECOND_DATA_SOURCE.equals(type)) {
            // Flags are gates: the paired value is read only when its flag key holds 1, otherwise
            // the field keeps its default.
            if (getBooleanFieldOfJson(obj, "useDataSources"))
                action.setDataSourceId(getIntegerFieldOfJson( obj, "dataSourceId"));

            // multipleAdding and autoFillData remain false unless addToDatasource is 1.
            if (getBooleanFieldOfJson(obj, "addToDatasource")) {
                action.setMultipleAdding(getBooleanFieldOfJson(obj, "multipleAdding"));
                action.setAutoFillData(getBooleanFieldOfJson(obj, "autoFillData"));
            }

            if (getBooleanFieldOfJson(obj, "useCommandMode"))
                action.setCommand(getFieldOfJson(obj, "command"));

            // A missing key reaches the fromValue and fromString calls as "", not null.
            String submissionType = getFieldOfJson(obj, "submissionType");
            String fillFormFrom = getFieldOfJson(obj, "fillFormFrom");
            String aggregateFunction = getFieldOfJson(obj, "aggregateFunction");

            action.setSubmissionType(DataSourceEnums.SubmissionType.fromValue(submissionType));
            action.setFillFormFrom(DataSourceEnums.FillFormFrom.fromValue(fillFormFrom));
            action.setAggregateFunction(AggregateFunction.fromString(aggregateFunction));
        } else if (ACTION_TYPE_NETWORK_DRIVERS.equals(type)) {
            // legacy value, treated as email
            action.setActionType(ACTION_TYPE_EMAIL);
        }

        return action;
    }

    /**
     * Only the exact "JSON" string selects JSON; missing or any other value yields the dictionary
     * format.
     */
    private static
    @RequestParametersType
    String parsePropertiesFormat(JsonObject obj) {
        String parsedFormat = getFieldOfJson(obj, "parametersFormat");

        if (REQUEST_PARAMETER_TYPE_JSON.equals(parsedFormat))
            return REQUEST_PARAMETER_TYPE_JSON;
        else if (REQUEST_PARAMETER_TYPE_DICTIONARY.equals(parsedFormat))
            return REQUEST_PARAMETER_TYPE_DICTIONARY;
        else
            return REQUEST_PARAMETER_TYPE_DICTIONARY;
    }

    /**
     * Returns "" for an absent key; numeric values come back in their string form through
     * getAsString.
     */
    private static String getFieldOfJson(JsonObject obj, String fieldName){
            return obj.get(fieldName) != null ?  obj.get(fieldName).getAsString() : "";
    }

    /**
     * True only when the value reads as the integer 1: 1 gives true, 0 or 2 give false, and a
     * missing key gives false. Gson's getAsInt also parses a string "1".
     */
    private static boolean getBooleanFieldOfJson(JsonObject obj, String fieldName){
        boolean result = true;
        if (obj.get(fieldName) != null) {
            if (obj.get(fieldName).getAsInt() != 1)
                result = false;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * An absent key gives -1, which setDataSourceId then stores.
     */
    private static int getIntegerFieldOfJson(JsonObject obj, String fieldName){
        return obj.get(fieldName) != null ?  obj.get(fieldName).getAsInt() : -1;
    }

    /**
     * Removes at most one entry, the last email action that follows an earlier one. For [email,
     * server, email, email], doubleEmailIndex ends at 3, so only index 3 is removed and two emails
     * remain.
     */
    public static void
    removeDoubleAction(List<FormAction> actions) {
        int doubleEmailIndex = -1;
        boolean isEmailExist = false;
        for (int i=0; i<actions.size(); i++) {
            FormAction action = actions.get(i);
            // The check runs before isEmailExist is set for this item, so the first email is never
            // marked for removal.
            if (action.getActionType().equals(FormAction.ACTION_TYPE_EMAIL) && isEmailExist) {
                doubleEmailIndex = i;
            }
            if (action.getActionType().equals(FormAction.ACTION_TYPE_EMAIL))
                isEmailExist = true;

        }
        if (doubleEmailIndex != -1)
            actions.remove(doubleEmailIndex);
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public DataSourceEnums.SubmissionType getSubmissionType() {
        return submissionType;
    }

    public void setSubmissionType(DataSourceEnums.SubmissionType submissionType) {
        this.submissionType = submissionType;
    }

    public DataSourceEnums.FillFormFrom getFillFormFrom() {
        return fillFormFrom;
    }

    public void setFillFormFrom(DataSourceEnums.FillFormFrom fillFormFrom) {
        this.fillFormFrom = fillFormFrom;
    }

    public AggregateFunction getAggregateFunction() {
        return aggregateFunction;
    }

    public void setAggregateFunction(AggregateFunction aggregateFunction) {
        this.aggregateFunction = aggregateFunction;
    }
}
