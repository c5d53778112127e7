/*
 * Lets the user pick a file for a data-upload control: execute looks up the control's value in the
 * form value and shows a two-item dialog. The first item launches a GET_CONTENT chooser whose
 * request code comes from ActivityResultBus, generated from a bundle tagged with the control id.
 * The second opens a FileDialog on external storage; the selected path is written into the value
 * and the input view is asked to upload it. Both paths narrow the choice by document type:
 * spreadsheet for XLS, anything otherwise.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.FileDialog;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SDataUploadInputView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SDataUploadValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.io.File;

public class DataUploadButtonListener implements Executor {
    /**
     * Item order must match the switch in showChooseSourceDialog: index 0 opens another app, index
     * 1 the local file picker. The strings are resolved once, when the class is loaded.
     */
    private static final String[] actionName =
            {
                    Utils.getLocalString("SelectFromAnotherApp", "Select from another app"),
                    Utils.getLocalString("SelectFromLocalStorage", "Select from local storage")
            };

    private Context context;
    private SView view;
    private String controlId;
    private SFormValue formValue;

    /**
     * Only the button's control id is kept; the button itself is not stored.
     */
    public DataUploadButtonListener(Context context, SView view, SnappiiButton button, SFormValue formValue) {
        this.context = context;
        this.view = view;
        this.controlId = button.getControlId();
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        if (formValue != null) {
            final SValue sValue = formValue.getValueByControlId(controlId);
            // The dialog opens only for an upload value shown in an upload input view.
            // Anything else does nothing.
            if (sValue != null && (sValue instanceof SDataUploadValue)) {
                if (view instanceof SDataUploadInputView) {
                    showChooseSourceDialog((SDataUploadValue) sValue, (SDataUploadInputView) view);
                }
            }
        }
    }

    private void showChooseSourceDialog(final SDataUploadValue sValue, final SDataUploadInputView dataUploadInputView) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int item) {
                // Any other index does nothing; the negative button is handled separately and only
                // cancels the dialog.
                switch (item) {
                    case 0:
                        sendIntent(sValue);
                        break;
                    case 1:
                        showLocalFileDialog(sValue, dataUploadInputView);
                        break;
                }
            }
        };
        AlertDialog alert = new AlertDialog.Builder(context)
                .setItems(actionName, listener).setCancelable(true)
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create();
        alert.show();
    }

    private void sendIntent(SDataUploadValue sValue) {
        final Intent newIntent = new Intent(Intent.ACTION_GET_CONTENT);
        newIntent.setType(getMimeType(sValue));
        // The control id and the source tag go into the bundle registered with ActivityResultBus,
        // which returns the request code used for the launch.
        SBundle sBundle = new SBundle(controlId);
        sBundle.getBundle().putString("activityResultDocumentType", "SelectFromAnotherApp");
        Intent chooser = Intent.createChooser(newIntent, Utils.getLocalString("ExcelFileOpenedUsing", "Excel file opened using"));
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        // The context must be a TabBottomAppActivity or this cast throws; the chooser's result is
        // delivered to that activity under the generated request code.
        TabBottomAppActivity activity = (TabBottomAppActivity) context;
        activity.startActivityForResult(chooser, requestCode);
    }

    private void showLocalFileDialog(final SDataUploadValue sValue, final SDataUploadInputView dataUploadInputView) {
        File mPath = new File(Environment.getExternalStorageDirectory() + "//DIR//");
        // Here too the context must be an Activity, or the cast throws.
        FileDialog fileDialog = new FileDialog((Activity) context, mPath);
        fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
            public void fileSelected(File file) {
                // The selected path is stored on the value shared with the input view, then that
                // view is asked to upload.
                sValue.setLoadedPath(file.getPath());
                dataUploadInputView.uploadFile();
            }
        });
        // Only files matching the mask are offered, and directories cannot be picked.
        fileDialog.setFileEndsWith(getFileMask(sValue));
        fileDialog.setSelectDirectoryOption(false);
        fileDialog.showDialog();
    }

    /**
     * XLS maps to the .xlsx spreadsheet MIME type; every other document type accepts any type.
     */
    private String getMimeType(SDataUploadValue value) {
        String mimeType;
        if (value.getDocumentType() == FileUploadInput.DocumentType.XLS) {
            mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        } else {
            mimeType = "*/*";
        }
        return mimeType;
    }

    /**
     * Same split as getMimeType, expressed as a file-name mask for FileDialog: XLS gives *.xlsx,
     * anything else *.*.
     */
    private String getFileMask(SDataUploadValue value) {
        String fileMask;
        if (value.getDocumentType() == FileUploadInput.DocumentType.XLS) {
            fileMask = "*.xlsx";
        } else {
            fileMask = "*.*";
        }
        return fileMask;
    }
}
