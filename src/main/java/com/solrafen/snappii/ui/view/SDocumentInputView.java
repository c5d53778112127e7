/*
 * PDF upload field. A tap on an empty field opens a system chooser for PDF content with a request
 * code from ActivityResultBus. onActivityResult turns the returned URI into a path string with
 * ResolveFileContentTask, and onDocumentPicked then renders the first page to a PNG in the
 * background and stores an SPdfFormValue holding the path and the preview. A filled field offers
 * Open (an external viewer), Fill and sign (a PDF form whose controls are added to Config and
 * which is pushed for a result), Replace and Clear. Every change goes through setValue, which
 * chooses what to display and notifies the SViewListener.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.ui.view.PDFForms.PdfViewer;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.utils.ResolveFileContentTask;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SDocumentValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Document (PDF) upload input. The document is picked in another app and copied into app storage;
 * the view shows its first page. A filled input can be opened, filled and signed in the PDF form
 * editor, replaced or cleared.
 */
public class SDocumentInputView extends ImageIconInputView<SDocumentValue> implements SCanBeCleared, WaitActivityResult {

    private static final String TAG = SDocumentInputView.class.getSimpleName();
    /**
     * Appended to this control id to name the PDF form control and its wrapping button that
     * editDocument creates.
     */
    private static final String EDITOR_SUFFIX = "pdf-editor";
    private static final String EDITOR_CONTAINER_SUFFIX = "editor-container";

    /**
     * Control settings; editDocument reads the editor title from here.
     */
    private DocumentUploadInput input;
    private SDocumentValue value;

    public SDocumentInputView(Context context) {
        super(context);
    }

    public static SView createView(Context context, DocumentUploadInput input) {
        SDocumentInputView view = new SDocumentInputView(context);
        view.input = input;
        view.setControlId(input.getControlId());
        view.setFrame(input.getFrame());
        view.setRequired(input.isRequired());
        view.setIconResourceId(R.drawable.photo_input_icon);
        return view;
    }

    @Override
    public SDocumentValue getValue() {
        return value;
    }

    @Override
    public void setValue(SDocumentValue value) {
        // Values are cloned under this control id, and a preview is read only from an
        // SPdfFormValue.
        this.value = (SDocumentValue) value.clone(getControlId());
        String preview = this.value instanceof SPdfFormValue ? ((SPdfFormValue) this.value).getPreviewPath() : null;
        // Three display cases: no document hides the image; a document with a preview shows it,
        // with absolute paths turned into file URIs; a document without a preview hides both the
        // image and the icon.
        if (this.value.isEmpty() || StringUtils.isBlank(this.value.getPath())) {
            hideImage();
        } else if (StringUtils.isNotBlank(preview)) {
            showImage(preview.startsWith("/") ? "file://" + preview : preview);
        } else {
            hideImage();
            hideIcon();
        }
        super.setValue(this.value);
        if (getSViewListener().wantReceive()) {
            getSViewListener().onValueChanged(this);
        }
    }

    @Override
    protected void onClickInternal(View v) {
        // An empty field goes straight to picking. Otherwise menu index 0 opens, 1 edits, 2 picks
        // a new document and any other index clears.
        if (value == null || value.isEmpty() || StringUtils.isBlank(value.getPath())) {
            pickDocument();
            return;
        }
        String[] items = new String[]{Utils.getLocalString("openButton", "Open"), Utils.getLocalString("editButton", "Fill and sign"),
                Utils.getLocalString("replaceButton", "Replace"), Utils.getLocalString("clearButton", "Clear")};
        new AlertDialog.Builder(getContext()).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        openDocument();
                        break;
                    case 1:
                        editDocument();
                        break;
                    case 2:
                        pickDocument();
                        break;
                    default:
                        clear();
                        // Clear also tells the user input listener, which setValue on its own does
                        // not.
                        notifyUserInputListener();
                }
            }
        }).setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null).show();
    }

    private void pickDocument() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Limits the chooser to PDF content that can be opened.
        intent.setType("application/pdf");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The SBundle carries this control id so that onActivityResult can match the result.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(new SBundle(getControlId()));
        try {
            ((Activity) getContext()).startActivityForResult(Intent.createChooser(intent, Utils.getLocalString("selectDocument", "Select document")), requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), Utils.getLocalString("error", "Error"), Toast.LENGTH_SHORT).show();
        }
    }

    private void openDocument() {
        Uri uri = Uri.parse(value.getPath());
        // A path without a scheme is treated as a file: "/data/doc.pdf" becomes a file URI, while
        // a content URI is kept as it is.
        if (StringUtils.isEmpty(uri.getScheme())) {
            uri = Uri.fromFile(new File(value.getPath()));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), "No PDF viewers", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the document in a PDF form built for this input (registered under this control's id
     * with a suffix); the form's result comes back to the parent form as DOCUMENT_UPLOAD_PDF_EDIT.
     */
    private void editDocument() {
        Config config = SnappiiApplication.getConfig();
        // Builds a full-screen PDF form control with a -1 by -1 frame, wraps it in a button titled
        // like this input, and adds both to Config's control map before pushing the form that uses
        // them.
        PdfFormControl editor = new PdfFormControl();
        editor.setControlId(getControlId() + EDITOR_SUFFIX);
        editor.setControlType(ControlType.FULL_SCREEN);
        editor.setFrame(new SnappiiFrame(0, 0, -1, -1));
        config.addControlToControlMap(editor);
        SnappiiButton wrapper = new SnappiiButton();
        wrapper.setControlId(getControlId() + EDITOR_CONTAINER_SUFFIX);
        wrapper.setTitle(input.getTitle());
        wrapper.setControl(editor);
        config.addControlToControlMap(wrapper);

        SPdfFormValue pdfValue;
        // An existing SPdfFormValue is cloned under the editor id so its state goes along; a plain
        // document value passes on only its path.
        if (value instanceof SPdfFormValue) {
            pdfValue = ((SPdfFormValue) value).clone(editor.getControlId());
        } else {
            pdfValue = new SPdfFormValue(editor.getControlId());
            pdfValue.setPath(value.getPath());
        }
        SFormValue form = new SFormValue(wrapper.getControlId());
        form.addControlValue(pdfValue);
        Bundle arguments = new Bundle();
        // The arguments carry this control id under parentControlId, alongside the
        // DOCUMENT_UPLOAD_PDF_EDIT action.
        arguments.putString("parentControlId", getControlId());
        SnappiiApplication.getFormManager().pushFormForResult(form, FormManager.NavigationAction.DOCUMENT_UPLOAD_PDF_EDIT, arguments);
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        // Requires a matching control id, RESULT_OK and a non-null data URI; anything else returns
        // false and leaves the value unchanged.
        if (!getControlId().equals(bundle.getControlId()) || bundle.getResultCode() != Activity.RESULT_OK
                || bundle.getData() == null || bundle.getData().getData() == null) {
            return false;
        }
        new ResolveFileContentTask(getContext()) {
            @Override
            protected void onPostExecute(String path) {
                super.onPostExecute(path);
                // A null path from resolving shows an error and keeps the current value.
                if (path == null) {
                    Toast.makeText(getContext(), Utils.getLocalString("error", "Error"), Toast.LENGTH_SHORT).show();
                } else {
                    onDocumentPicked(path);
                }
            }
        }.execute(bundle.getData().getData());
        return true;
    }

    private void onDocumentPicked(final String path) {
        // Before layout the frame width is used; Math.max below keeps the render width at least 1,
        // so a frame width of 0 renders at 1.
        final int width = getWidth() > 0 ? getWidth() : (int) getFrame().getWidth();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    List<Bitmap> pages = PdfViewer.renderPages(new File(path), Math.max(width, 1), null);
                    if (pages.isEmpty()) {
                        return null;
                    }
                    // The preview file comes from the file manager, given this control id, the
                    // current time in milliseconds and a png extension.
                    File preview = SnappiiApplication.getInstance().getFileManager()
                            .fileToStorage(getControlId(), Long.toString(System.currentTimeMillis()), "png");
                    FileOutputStream out = new FileOutputStream(preview);
                    try {
                        pages.get(0).compress(Bitmap.CompressFormat.PNG, 90, out);
                    } finally {
                        // Closing in finally releases the stream even when compress throws.
                        out.close();
                    }
                    return preview.getAbsolutePath();
                } catch (Exception e) {
                    Log.e(TAG, "on preview " + path, e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String previewPath) {
                // The document is stored even when previewPath is null; setValue then hides both
                // the image and the icon.
                SPdfFormValue newValue = new SPdfFormValue(getControlId());
                newValue.setPath(path);
                newValue.setPreviewPath(previewPath);
                newValue.setEmpty(false);
                newValue.setDefault(false);
                setValue(newValue);
                notifyUserInputListener();
            }
        }.execute();
    }

    @Override
    public void clear() {
        // An SPdfFormValue, the same type onDocumentPicked stores, keeping the current enabled
        // state.
        SPdfFormValue empty = SPdfFormValue.createEmpty();
        empty.setControlId(getControlId());
        empty.setEnabled(value == null || value.isEnabled());
        setValue(empty);
    }
}
