/*
 * Collects the parameters of one server request in a single map, with the command stored under the
 * "cmd" key, and turns them into URI query parameters. The add methods and command() return the
 * same object, so calls can be chained. toString and addToUri both go through getStringParams, so
 * File and InputStream values stay in the map but never reach the query string.
 */
package com.solrafen.snappii.network;

import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "unused"})
class RequestParams {

    // Values are mixed: strings, stringified booleans, or any object. getParams exposes this same
    // map, so changes made through it show up in later serialization.
    private final Map<String, Object> params = new HashMap<>();

    private static final String P_CMD = "cmd";

    public RequestParams() {}

    public RequestParams command(String command) {
        params.put(P_CMD, command);
        return this;
    }

    public String getCommand() {
        return (String)params.get(P_CMD);
    }

    public RequestParams add(String key, String value) {
        params.put(key, value);
        return this;
    }

    @SuppressWarnings("unused")
    public RequestParams add(String key, Boolean value) {
        // A Boolean is stored as the string "true" or "false". A null Boolean throws
        // NullPointerException here.
        params.put(key, value.toString());
        return this;
    }

    public RequestParams add(String key, Object value) {
        params.put(key, value);
        return this;
    }

    private Map<String, String> getStringParams() {
        Map<String, String> strParams = new HashMap<>();
        for(Map.Entry<String, Object> pair : params.entrySet()) {
            String key = pair.getKey();
            Object value = pair.getValue();
            if (!(value instanceof File) && !(value instanceof InputStream)) {
                // Every value that is not a file or stream is converted with toString(). A null
                // value stored through one of the other add methods throws NullPointerException at
                // this point.
                strParams.put(key, value.toString());
            }
        }
        return strParams;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void addToUri(Uri.Builder uriBuilder) {
        Map<String, String> stringParams = getStringParams();
        // Parameters are appended in HashMap iteration order, so their order in the query is not
        // fixed.
        for (String key : stringParams.keySet()) {
            uriBuilder.appendQueryParameter(key, stringParams.get(key));
        }
    }
    @Override
    public String toString() {
        Uri.Builder uri = new Uri.Builder();
        addToUri(uri);
        // For example, command("x") plus add("a", "b c") gives a query holding cmd=x and a=b%20c,
        // in either order.
        return uri.build().getEncodedQuery();
    }
}
