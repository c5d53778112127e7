/*
 * Opens a PDF for a button. The URL is mapped to a local file through FileManager with the "pdf"
 * extension, and the URL is recorded on the button view's value. A file already on disk is handed
 * to an activity that handles "application/pdf"; if none is installed, the error is logged and a
 * toast is shown. A missing file is downloaded in the background when Utils reports a connection,
 * and the button view is refreshed once the download finishes. Offline, a localized error dialog
 * is shown instead.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.snappii.asynctask.PDFDownloader;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.ui.view.SPDFButtonView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.Utils;

import java.io.File;

public class PDFRunListener implements Executor {

    private static final String TAG = PDFRunListener.class.getName();
    private String url;
    private Context context;
    private SView view;

    public PDFRunListener(Context context, String url, SView view) {
        this.url = url;
        this.context = context;
        this.view = view;
    }

    @Override
    public void execute() {
        final FileManager fileManager = new FileManager(context);
        // The path comes from the URL and extension alone, so the exists check below chooses
        // between opening and downloading without any network call.
        File file = fileManager.getFile(url, "pdf");
        ((SPDFButtonView) view).getValue().setPdfUrl(url);
        if (file.exists()) {
            try {
                Intent i = new Intent("android.intent.action.VIEW");
                // Uri.fromFile gives a file URI for the local copy, and it is sent with the PDF
                // MIME type so only PDF-capable viewers match the intent.
                Uri uri = Uri.fromFile(file);
                i.setDataAndType(uri, "application/pdf");
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, e.toString());
                Toast.makeText(context, "No PDF viewers", Toast.LENGTH_LONG).show();
            }
        } else {
            if (Utils.isConnected()) {
                // The override keeps the base post-download handling and then refreshes the button
                // view; the downloaded file is not opened here.
                PDFDownloader pdfDownloader = new PDFDownloader(context, url, true, true) {
                    @Override
                    protected void onPostExecute(File file) {
                        super.onPostExecute(file);
                        if (view instanceof SPDFButtonView) {
                            ((SPDFButtonView) view).refresh();
                        }
                    }
                };
                pdfDownloader.execute();
            } else {
                // This branch runs only when there is no local copy and no connection, and its
                // single OK button just cancels the dialog.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle(Utils.getLocalString("alertErrorTitle", "Error"));
                alertDialog.setMessage(Utils.getLocalString("pdfLoadingErrorMessage", "Can't download PDF."));
                alertDialog.setButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                    }
                });
                alertDialog.show();
            }
        }


    }
}
