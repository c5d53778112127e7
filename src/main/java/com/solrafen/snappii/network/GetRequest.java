/*
 * Runs one HTTP GET on an AsyncTask worker with the given OkHttpClient and reports to an
 * AsyncHandler on the UI thread. doInBackground builds the URL, executes the call and keeps either
 * the body text or the thrown exception. onPostExecute then calls onSuccess or onError based on
 * those.
 */
package com.solrafen.snappii.network;

import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.solrafen.snappii.interfaces.AsyncHandler;

class GetRequest extends AsyncTask<Void, Void, String> {
    private final AsyncHandler<String> handler;
    private final OkHttpClient client;
    private final String uri;
    private final RequestParams params;
    private Exception exception;

    public GetRequest(OkHttpClient client, String uri, RequestParams params, AsyncHandler<String> handler) {
        this.handler = handler;
        this.client = client;
        this.uri = uri;
        this.params = params;
    }

    @Override
    protected String doInBackground(Void... params) {
        String url = uri;
        if (this.params != null) {
            String requestString = this.params.toString();
            // Params join with '&' when the URI already has a query and with '?' otherwise, so
            // "/items?x=1" plus params rendering as "a=2" becomes "/items?x=1&a=2".
            url += (url.indexOf('?') == -1) ? '?' : '&';
            url += requestString;
        }
        Request httpRequest = new Request.Builder()
                .url(url)
                .build();

        Log.d(NewSnappiiRequestor.TAG, "GET: " + url);
        String response = null;
        try {
            Response httpResponse = client.newCall(httpRequest).execute();
            // The body is read whatever the HTTP status, so error pages also reach onSuccess; only
            // an exception leaves response null.
            response = httpResponse.body().string();
        } catch (Exception e) {
            Log.e(NewSnappiiRequestor.TAG, e.getMessage(), e);
            this.exception = e;
        }

        return response;
    }

    @Override
    protected void onPostExecute(String response) {

        // With no handler, or with neither a body nor an exception, nothing is called.
        if (response != null && handler != null) {
            handler.onSuccess(response);
        } else {
            if (exception != null && handler != null) {
                handler.onError(exception);
            }
        }
    }

    public AsyncHandler<String> getHandler() {
        return handler;
    }
}
