/*
 * Sends one form POST through OkHttpClient from an AsyncTask worker, in a mode chosen by whether
 * an AsyncHandler was given. doInBackground turns RequestParams into a url-encoded body, or into a
 * multipart body when any value is a File or InputStream. It then executes the call and sorts the
 * response by status 200. With a handler, onSuccess or onError is posted to the main looper and
 * the task result is null; without one, the outcome is packed into the returned SyncCallResult.
 */
package com.solrafen.snappii.network;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.exceptions.SHttpException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okio.BufferedSink;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

class PostRequest extends AsyncTask<Void, Void, SyncCallResult> {
    private final AsyncHandler<String> handler;
    private final OkHttpClient client;
    private final String uri;
    private final RequestParams params;
    public static final String APPLICATION_OCTET_STREAM_TYPE = "application/octet-stream";
    /**
     * Parsed once and shared by every InputStreamRequestBody.
     */
    private static final MediaType BINARY_DATA_TYPE = MediaType.parse(APPLICATION_OCTET_STREAM_TYPE);

    public PostRequest(OkHttpClient client, String uri, RequestParams params, AsyncHandler<String> handler) {
        this.handler = handler;
        this.client = client;
        this.uri = uri;
        this.params = params;
    }

    /**
     * Looks up the MIME type from the file extension, so "photo.jpg" gives "jpg" and then
     * "image/jpeg"; unknown or missing extensions give null.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Falls back to application/octet-stream whenever no MIME type is found for the file name.
     */
    private String getContentTypeFromFile(File file) {
        String type = getMimeType(file.getName());
        if (StringUtils.isBlank(type)) {
            type = APPLICATION_OCTET_STREAM_TYPE;
        }
        return type;
    }

    /**
     * Sends an InputStream as a part body with a fixed octet-stream type; contentLength is not
     * overridden, and the stream is read only when OkHttp writes the body.
     */
    private static class InputStreamRequestBody extends RequestBody {
        private InputStream inputStream;

        public InputStreamRequestBody(InputStream is) {
            this.inputStream = is;
        }

        @Override
        public MediaType contentType() {
            return PostRequest.BINARY_DATA_TYPE;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // Copies the remaining bytes of the stream into the sink, consuming the stream.
            IOUtils.copy(inputStream, sink.outputStream());
        }
    }

    @Override
    protected SyncCallResult doInBackground(Void... dummy) {

        // A null handler selects synchronous mode, where the result is returned instead of posted.
        final boolean isAsync = (handler != null);
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        // Both builders are filled during the loop because the body type is known only after every
        // value has been seen.
        final MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        boolean isMultipart = false;

        for (Map.Entry<String, Object> stringObjectEntry : params.getParams().entrySet()) {
            String key = stringObjectEntry.getKey();
            final Object value = stringObjectEntry.getValue();

            // Blank keys and null values are skipped and logged with the whole params string,
            // without failing the request.
            if (StringUtils.isNotBlank(key) && value != null) {
                if (value instanceof File) {
                    isMultipart = true;
                    File file = (File) value;
                    final String contentType = getContentTypeFromFile(file);
                    final MediaType mediaType = MediaType.parse(contentType);
                    multipartBuilder.addFormDataPart(key, file.getName(), RequestBody.create(mediaType, file));
                } else if (value instanceof InputStream) {
                    isMultipart = true;
                    InputStream is = (InputStream) value;
                    // InputStream parts use the key as both the field name and the file name.
                    multipartBuilder.addFormDataPart(key, key, new InputStreamRequestBody(is));

                } else {
                    // Plain values go to both builders as value.toString(), so they are sent
                    // whichever body type is chosen below.
                    multipartBuilder.addFormDataPart(key, value.toString());
                    formEncodingBuilder.add(key, value.toString());
                }
            } else {
                Log.e(NewSnappiiRequestor.TAG, "NULL in key name: " + params.toString());
            }

        }

        RequestBody requestBody =
                isMultipart ? multipartBuilder.build() : formEncodingBuilder.build();

        final Request httpRequest = new Request.Builder()
                .post(requestBody)
                .url(uri).build();
        String requestString = httpRequest.toString();
        Log.d(NewSnappiiRequestor.TAG, requestString);
        // Async callbacks are posted through this main-looper Handler because doInBackground runs
        // off the UI thread and onPostExecute is not overridden.
        final Handler h = new Handler(Looper.getMainLooper());

        try {
            Response httpResponse = client.newCall(httpRequest).execute();
            final int code = httpResponse.code();
            final SyncCallResult syncCallResult = new SyncCallResult();

            // The body is read into a string once, before the status check, so the success and
            // error paths both use the same text.
            final String s = httpResponse.body().string();

            // Only status 200 counts as success; every other code, including other 2xx values,
            // takes the error path.
            if (code != 200) {
                try {
                    // The body is first parsed as an XML error. If that yields null, the raw body
                    // becomes the exception message, and the HTTP status is attached either way.
                    SHttpException exception = SHttpException.parseXml(s);
                    if (exception == null) {
                        exception = new SHttpException(s);
                    }
                    exception.setHttpCode(code);
                    final SHttpException finalException = exception;
                    if (isAsync) {
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onError(finalException);
                            }
                        });
                    } else {
                        syncCallResult.errorCode = finalException.getSnappiiCode();
                        syncCallResult.errorMessage = finalException.getSnappiiMessage();
                        syncCallResult.exception = finalException;
                        return syncCallResult;
                    }
                } catch (final Exception ex) {
                    // When building the error throws, the synchronous result falls back to the
                    // HTTP status as code and the raw body as message, so status 500 with body
                    // "oops" gives errorCode 500 and errorMessage "oops".
                    Log.e(NewSnappiiRequestor.TAG, ex.getMessage(), ex);
                    if (isAsync) {
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onError(ex);
                            }
                        });
                    } else {
                        final SHttpException syncException = new SHttpException(s, ex);
                        syncException.setSnappiiCode(code);
                        syncException.setSnappiiMessage(s);
                        syncCallResult.errorCode = code;
                        syncCallResult.errorMessage = s;
                        syncCallResult.exception = syncException;
                        return syncCallResult;


                    }
                }
            } else {
                try {
                    if (isAsync) {
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onSuccess(s);
                            }
                        });
                    } else {
                        syncCallResult.validResponse = s;
                        return syncCallResult;
                    }
                } catch (final Exception e) {
                    if (isAsync) {

                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onError(e);
                            }
                        });
                    }
                }
            }


        } catch (final IOException e) {
            // Transport failures in synchronous mode become errorCode -1 with the message "Network
            // error".
            if (isAsync) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onError(e);
                    }
                });
            } else {
                SyncCallResult syncCallExceptinResult = new SyncCallResult();
                syncCallExceptinResult.errorCode = -1;
                syncCallExceptinResult.errorMessage = "Network error";
                syncCallExceptinResult.exception = new SHttpException("Network error", e);
                return syncCallExceptinResult;
            }
        }

        // Every asynchronous path reaches this line after posting its callback, so those tasks
        // return null.
        return null;

    }


}
