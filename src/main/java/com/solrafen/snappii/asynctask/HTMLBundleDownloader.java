/*
 * Downloads a zipped HTML bundle and unpacks it into a directory the FileManager names from the
 * URL, then asks the web view to show it. A directory that already exists is used as it is, with
 * no download. The progress dialog is tied to the web view's context. It is dismissed before
 * showHtmlBundle, which is called whether or not the download worked.
 */
package com.solrafen.snappii.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.network.HttpClientFactory;
import com.solrafen.snappii.ui.view.SWebView;
import com.solrafen.snappii.utils.IOUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.io.InputStream;

public class HTMLBundleDownloader extends AsyncTask <String, Void, File> {
    private static final String TAG = HTMLBundleDownloader.class.getSimpleName();


    private ProgressDialog dlg;
    private FileManager fileManager;
    private String zipFileURL = "";
    private File resultDir;
    private SWebView sWebView;

    public HTMLBundleDownloader(String zipFileURL, SWebView sWebView) {
        super();
        this.zipFileURL = zipFileURL;
        this.fileManager = SnappiiApplication.getInstance().getFileManager();
        this.sWebView = sWebView;
    }

    @Override
    protected void onPreExecute() {
        dlg = ProgressDialog.show(sWebView.getContext(), "", Utils.getLocalString("loadingLabel"), true);
    }

    @Override
    protected File doInBackground(String... params) {
        try {
            resultDir = fileManager.getFile(zipFileURL);
            // Whether the directory exists is the only check that a bundle is present, and the
            // directory is created before the request is sent.
            if (!resultDir.exists()){
                resultDir.mkdir();
                OkHttpClient client = HttpClientFactory.createHttpClient();
                Request request = new Request.Builder()
                        .get()
                        .url(zipFileURL)
                        .build();
                Response httpResponse = client.newCall(request).execute();
                try {
                    if(httpResponse.isSuccessful()) {
                        InputStream is = httpResponse.body().byteStream();
                        IOUtils.unzip(is, resultDir);
                    }else{
                        // An unsuccessful status is turned into an exception, so it takes the same
                        // cleanup path as network or unzip errors.
                        throw new Exception(httpResponse.message());
                    }
                } finally {
                    httpResponse.body().close();
                }
            }  
        } catch(Exception e) {
            Log.e(TAG, "HTMLBundleDownloader on doInBackground:", e);
            // The directory and anything unzipped into it so far are removed, so the next run
            // downloads again.
            deleteRecursively(resultDir);
        }
        return resultDir;
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory. listFiles
     * gives null for a plain file, which ends the recursion.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    @Override
    protected void onPostExecute(File resultDir) {
        super.onPostExecute(resultDir);
        if(dlg != null){
            dlg.dismiss();
        }
        sWebView.showHtmlBundle();
    }
}
