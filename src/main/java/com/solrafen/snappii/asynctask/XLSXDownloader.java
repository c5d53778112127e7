package com.solrafen.snappii.asynctask;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.solrafen.snappii.network.HttpClientFactory;
import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class XLSXDownloader extends FileDownloader {
    private static final String TAG = XLSXDownloader.class.getSimpleName();
    private String mimeType;

    public XLSXDownloader(Context pContext, String pUrl, boolean pShowProgressDlg) {
        super(pContext, pUrl, pShowProgressDlg);
    }

    @Override
    protected void onPreExecute() {
        // Offline, the superclass pre-execute step is skipped, but doInBackground still runs and
        // can return a stored file.
        if (Utils.isConnected())
            super.onPreExecute();
    }

    @Override
    protected File doInBackground(Void... params) {
        File resultFile = fileManager.getFileWithNameIfExists(url);
        if (resultFile != null && resultFile.exists()) {
            String extension = FilenameUtils.getExtension(resultFile.getAbsolutePath());
            mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(extension);
            return resultFile;
        }

        String fileExt = "";
        mimeType = getMimeTypeFromUrl(url);

        if (StringUtils.isNotEmpty(mimeType))
            fileExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

        resultFile = fileManager.getFile(url, fileExt);

        // A file already at the computed path is returned without downloading.
        if (resultFile.exists())
            return resultFile;

        setDst(resultFile);

        return super.doInBackground(params);
    }

    private String getMimeTypeFromUrl(String url) {
        String mimeType = "";
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (StringUtils.isNotBlank(extension)) {
            mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(extension);
        } else {
            // This HEAD request runs on the background thread. A failed status or IO error leaves
            // the type empty, and a header such as "text/html; charset=utf-8" is cut to
            // "text/html".
            OkHttpClient httpClient = HttpClientFactory.createHttpClient();
            Request req = new Request.Builder().head().url(url).build();
            try {
                Response response = httpClient.newCall(req).execute();
                if (!response.isSuccessful())
                    throw new IOException("Server request is unsuccessful");
                String contentType = response.header("content-type");
                if (StringUtils.isNotEmpty(contentType))
                    mimeType = StringUtils.substringBefore(contentType, ";").trim();
            } catch (IOException e) {
                Log.e(TAG, "Can't determine mime type from server");
            }
        }

        return mimeType;
    }

    public String getMimeType() {
        return StringUtils.isNotEmpty(mimeType) ? mimeType : "*/*";
    }
}
