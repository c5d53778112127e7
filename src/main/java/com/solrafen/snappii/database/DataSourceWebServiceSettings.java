/*
 * Parses a data source's web-service JSON into flags saying which commands exist, plus the OAuth
 * mode, which stays "none" when absent. For the select command it also parses the declared request
 * parameters, keyed by name. The flags are exposed through the DataSourceActionsProvider getters.
 */
package com.solrafen.snappii.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;

public class DataSourceWebServiceSettings implements DataSourceActionsProvider {

    private boolean hasSelectCommand = false;
    private boolean hasAddCommand = false;
    private boolean hasUpdateCommand = false;
    private boolean hasDeleteCommand = false;

    private String oAuthMode = "none";

    /**
     * Stays null unless a select command declares requestParams.params; callers must handle null.
     */
    private HashMap<String, WebServiceRequestParam> selectRequestParams = null;

    public static DataSourceWebServiceSettings ParseFromJson(JsonObject json) {
        DataSourceWebServiceSettings settings = new DataSourceWebServiceSettings();

        // A command counts as present when its key exists with any non-null value; its content is
        // not checked here.
        if (json.get("add") != null && !json.get("add").isJsonNull()) {
            settings.setHasAddCommand(true);
        }
        if (json.get("delete") != null && !json.get("delete").isJsonNull()) {
            settings.setHasDeleteCommand(true);
        }
        if (json.get("select") != null && !json.get("select").isJsonNull()) {
            settings.setHasSelectCommand(true);
        }
        if (json.get("update") != null && !json.get("update").isJsonNull()) {
            settings.setHasUpdateCommand(true);
        }
        if (json.get("oAuthMode") != null && !json.get("oAuthMode").isJsonNull()) {
            settings.setoAuthMode(json.get("oAuthMode").getAsString());
        }

        // Reuses the flag just set, so json.get("select") is known to be non-null; it must be an
        // object, though, or getAsJsonObject throws.
        if (settings.hasSelectCommand) {
            JsonObject selectCommandJson = json.get("select").getAsJsonObject();
            // Only the presence of params is checked; params.param must then exist and be an
            // array. Example: {"params":{"param":[{"@name":"q","@required":true}]}} yields one
            // entry, "q", with required true.
            if (selectCommandJson.has("requestParams") && selectCommandJson.get("requestParams").getAsJsonObject().has("params")) {
                settings.selectRequestParams = new HashMap<String, WebServiceRequestParam>();
                JsonArray requestParamsJson = selectCommandJson.get("requestParams").getAsJsonObject().get("params").getAsJsonObject().get("param").getAsJsonArray();
                for (int i = 0; i < requestParamsJson.size(); i++) {
                    JsonObject paramJson = requestParamsJson.get(i).getAsJsonObject();
                    WebServiceRequestParam requestParam = new WebServiceRequestParam();
                    requestParam.name = paramJson.get("@name").getAsString();
                    requestParam.required = paramJson.get("@required").getAsBoolean();
                    // Parameters sharing a name overwrite each other, so the last one wins.
                    settings.selectRequestParams.put(requestParam.name, requestParam);
                }
            }
        }

        return settings;
    }

    public void setHasSelectCommand(boolean hasSelectCommand) {
        this.hasSelectCommand = hasSelectCommand;
    }

    @Override
    public boolean isHasSelectCommand() {
        return hasSelectCommand;
    }

    public void setHasAddCommand(boolean hasAddCommand) {
        this.hasAddCommand = hasAddCommand;
    }

    @Override
    public boolean isHasAddCommand() {
        return hasAddCommand;
    }

    public void setHasUpdateCommand(boolean hasUpdateCommand) {
        this.hasUpdateCommand = hasUpdateCommand;
    }

    @Override
    public boolean isHasUpdateCommand() {
        return hasUpdateCommand;
    }

    public void setHasDeleteCommand(boolean hasDeleteCommand) {
        this.hasDeleteCommand = hasDeleteCommand;
    }

    @Override
    public boolean isHasDeleteCommand() {
        return hasDeleteCommand;
    }

    public void setoAuthMode(String oAuthMode) {
        this.oAuthMode = oAuthMode;
    }

    public String getoAuthMode() {
        return oAuthMode;
    }

    /**
     * One select request parameter: its name and whether the request needs it.
     */
    public static class WebServiceRequestParam {
        public String name;
        public boolean required;
    }

    public HashMap<String, WebServiceRequestParam> getSelectRequestParams() {
        return selectRequestParams;
    }
}
