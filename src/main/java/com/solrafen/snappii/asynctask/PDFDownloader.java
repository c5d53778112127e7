package com.solrafen.snappii.asynctask;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

/**
 * This class is used to download pdf file and optionally open it in a PDF viewer.
 */
public class PDFDownloader extends FileDownloader {
    private static final String TAG = PDFDownloader.class.getName();
    private boolean showPDFAfterDownload = false;

    public PDFDownloader(Context context, String url, boolean showProgressDlg, boolean showPDFAfterDownload) {
        super(context, url, showProgressDlg);
        // The destination is fixed at construction with a pdf extension, so the base
        // doInBackground uses it instead of its default file.
        File dst = fileManager.getFile(url, "pdf");
        setDst(dst);
        this.showPDFAfterDownload = showPDFAfterDownload;
    }

    @Override
    protected void onPostExecute(File result) {
        // Calling super first dismisses the progress dialog before the viewer starts.
        super.onPostExecute(result);
        if(showPDFAfterDownload && !isHasErrors() && result != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The viewer is opened with a file URI only when the download did not set hasErrors.
                intent.setDataAndType(Uri.fromFile(result), "application/pdf");
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, e.toString());
                Toast.makeText(context, "No PDF viewers", Toast.LENGTH_LONG).show();
            }
        }
    }
}
