/*
 * Fetches a file from a URL, or copies it from a local path, into a destination file off the UI
 * thread. The destination is the one a subclass set through setDst, or else a file the FileManager
 * derives from the URL. An existing file is kept unless forceReplace is set. Failures are not
 * thrown to the caller but recorded in hasErrors, which subclasses can read in onPostExecute after
 * calling the base version that dismisses the progress dialog.
 */
package com.solrafen.snappii.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.network.HttpClientFactory;
import com.solrafen.snappii.utils.IOUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.commons.lang3.StringUtils;

/**
 * Class for download and save files from internet.
 */
public class FileDownloader extends AsyncTask<Void, Void, File> {
    private static final String TAG = FileDownloader.class.getName();

    protected String url = "";
    protected FileManager fileManager = null;
    protected Context context;
    protected ProgressDialog dlg = null;
    protected boolean showProgressDlg = true;
    protected boolean permanentStorage = false;
    private boolean forceReplace = false;
    private File dst = null;
    private boolean hasErrors = false;

    /**
     * Default constructor, creates FileDownloader task instance.
     * @param context context for start task
     * @param url url from which file shoud be downloaded
     * @param showProgressDlg boolean use progress dialog or not
     */
    public FileDownloader(Context context, String url, boolean showProgressDlg) {
        super();
        this.showProgressDlg = showProgressDlg;
        this.url = url;
        this.context = context;
        fileManager = new FileManager(context);
    }

    @Override
    protected void onPreExecute() {
        // Cleared before the background work, so isHasErrors reflects only this run.
        hasErrors = false;
        if(showProgressDlg) {
            dlg = ProgressDialog.show(context, "", Utils.getLocalString("loadingLabel"), true);
        }
    }

    @Override
    protected File doInBackground(Void ... params) {
        File dst = getDst();
        try {

            if (dst == null) {
                dst = fileManager.getFile(url);
            }

            // An existing destination acts as a cache: without forceReplace nothing is downloaded,
            // and the old file is returned with hasErrors false.
            boolean canDownload = !dst.exists() || isForceReplace();


            if(canDownload) {
                URI uri = URI.create(url);
                Request request;
                // A URL with no scheme or with the file scheme is treated as a local path and
                // copied; any other scheme goes through an HTTP GET.
                if(StringUtils.isEmpty(uri.getScheme()) || "file".equals(uri.getScheme())) {
                    File src = new File(uri.getPath());
                    IOUtils.copy(src, dst);
                } else {
                    OkHttpClient client = HttpClientFactory.createHttpClient();
                    request = new Request.Builder()
                            .get()
                            .url(url)
                            .build();
                    Response httpResponse = client.newCall(request).execute();
                    try {
                        if(httpResponse.isSuccessful()) {
                            InputStream is = httpResponse.body().byteStream();
                            OutputStream os = new FileOutputStream(dst);
                            // If copying throws, copied stays false, so the finally block closes
                            // the stream and deletes the partial file. The exception then reaches
                            // the outer catch and sets hasErrors.
                            boolean copied = false;
                            try {
                                IoUtils.copyStream(is, os, null);
                                os.close();
                                copied = true;
                            } finally {
                                if (!copied) {
                                    IoUtils.closeSilently(os);
                                    dst.delete();
                                }
                            }
                        } else {
                            // A non-success status leaves no file behind, since the output stream
                            // is opened only on success.
                            Log.e(TAG, "Download file error: " + httpResponse.message());
                            this.hasErrors = true;
                        }
                    } finally {
                        // The response body is closed on every path, including after an exception.
                        httpResponse.body().close();
                    }

                }
            }
        } catch (Exception exc) {
            this.hasErrors = true;
            Log.e(TAG, "On file save", exc);
        }
        // dst is returned even after errors, and it is null if resolving it threw, so callers
        // check isHasErrors before using the file.
        return dst;
    }

    public boolean isHasErrors() {
        return hasErrors;
    }

    @Override
    protected void onPostExecute(File result) {
        try {
            if(showProgressDlg) {
                if (dlg != null && dlg.isShowing())
                    dlg.dismiss();
            }
        } catch(Exception exc) {
            Log.e(TAG, "onPostExecute", exc);
        }
    }

    protected File getDst() {
        return dst;
    }

    protected void setDst(File dst) {
        this.dst = dst;
    }

    public boolean isForceReplace() {
        return forceReplace;
    }

    public void setForceReplace(boolean forceReplace) {
        this.forceReplace = forceReplace;
    }
}
