/*
 * Resolves the control's PDF form settings, then either opens the form at once or shows a two-item
 * picker. Opening reuses SFormButtonClick. Picking from another app registers the control id and a
 * result type with ActivityResultBus to get a request code, then starts a PDF content picker for
 * result from the hosting activity.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

/**
 * Opens a PDF form. When the form allows the user's own PDF, the user chooses between the form's
 * template and a PDF picked in another app; the picked file comes back to SPdfFormButtonView.
 */
public class SPdfButtonFormClick implements Executor {
    /**
     * Put into the result bundle, so the code reading the result can see which kind of request it
     * answers.
     */
    private static final String CHOOSE_FROM_ANOTHER_APP = "chooseFromAnotherApp";

    private Context context;
    private String controlId;
    private SFormValue formValue;

    public SPdfButtonFormClick(Context context, String controlId, SFormValue formValue) {
        this.context = context;
        this.controlId = controlId;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        PdfFormControl pdfControl = PdfFormControl.getPdfControl(SnappiiApplication.getConfig().getControlById(controlId));
        // If no PDF control is found, or importing from another app is off, the form opens
        // directly with no picker.
        if (pdfControl != null && pdfControl.isImportFormAnotherApp()) {
            String[] items = {Utils.getLocalString("pdfFormOpenTemplate", "Open form"),
                    Utils.getLocalString("pdfFormChooseFromAnotherApp", "Choose PDF from another app")};
            new AlertDialog.Builder(context)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Index 0 is the first item, "open form"; any other index means the
                            // second item.
                            if (which == 0) {
                                openForm();
                            } else {
                                chooseFromAnotherApp();
                            }
                        }
                    })
                    .show();
        } else {
            openForm();
        }
    }

    private void openForm() {
        new SFormButtonClick(controlId, formValue).execute();
    }

    private void chooseFromAnotherApp() {
        SBundle bundle = new SBundle(controlId);
        bundle.getBundle().putString("activityResultType", CHOOSE_FROM_ANOTHER_APP);
        // The code comes from the bus, so the activity's result can be matched back to this
        // control's bundle.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);
        // The context must be an Activity, because the result call below casts it.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }
}
