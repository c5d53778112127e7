/*
 * Shows a configured PDF-form button and, after a file is picked in another app, opens that file
 * in a new form. createView builds a text or image button from the control config. When an
 * activity result for this control arrives with RESULT_OK and the type "chooseFromAnotherApp",
 * openForm resolves the returned Uri on a background task. navigateToForm then pushes a form
 * holding an SPdfFormValue with the resolved path and passes this control as the parent.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.utils.ResolveFileContentTask;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;

import org.apache.commons.lang3.StringUtils;

public class SPdfFormButtonView extends SCustomButtonView {

    public SPdfFormButtonView(Context context) {
        super(context);
    }

    public SPdfFormButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SPdfFormButtonView(Context context, ButtonType type) {
        super(context, type);
    }

    public SPdfFormButtonView(Context context, ButtonType type, ButtonTheme theme) {
        super(context, type, theme);
    }

    public static SPdfFormButtonView createView(Context context, SnappiiButton button) {
        SPdfFormButtonView pdfFormButtonView;

        // Unlike the PDF button factory, this accepts any SnappiiButton. Only text and image
        // control types are built, and others throw IllegalArgumentException.
        ControlType controlType = button.getControlType();
        switch (controlType) {
            case BUTTON_TEXT:
                ButtonTheme theme = ButtonTheme.getButtonThemeForControl(button);
                pdfFormButtonView = new SPdfFormButtonView(context, ButtonType.TEXT_BUTTON, theme);
                break;
            case BUTTON_IMAGE:
                pdfFormButtonView = new SPdfFormButtonView(context, ButtonType.IMAGE_BUTTON);
                break;
            default:
                throw new IllegalArgumentException("Invalid type of control: " + button.getControlType()
                        .toString());
        }
        pdfFormButtonView.setFrame(button.getFrame());
        pdfFormButtonView.setControlId(button.getControlId());
        pdfFormButtonView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return pdfFormButtonView;
    }

    @Override
    public boolean onActivityResult(SBundle b) {
        boolean result = false;
        // Results addressed to other controls are ignored and return false.
        if (b.getControlId().equals(getControlId())) {
            try {
                // Only RESULT_OK is handled; other result codes fall through and leave result
                // false.
                switch (b.getResultCode()) {
                    case (Activity.RESULT_OK):
                        Intent intent = b.getData();
                        // The result type is read from the bundle carried with the result, and any
                        // type other than "chooseFromAnotherApp" is ignored.
                        String resultType = b.getBundle().getString("activityResultType");
                        if ("chooseFromAnotherApp".equals(resultType)) {
                            openForm(intent);
                        }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                // The method returns true only when handling throws; an open that completes
                // returns false.
                result = true;
            }
        }
        return result;
    }

    private void openForm(Intent intent) {
        // ResolveFileContentTask turns the picked Uri into a path string, and navigation happens
        // in onPostExecute after the task finishes.
        new ResolveFileContentTask(getContext()) {
            @Override
            protected void onPostExecute(String o) {
                super.onPostExecute(o);
                navigateToForm(o);
            }
        }.execute(intent.getData());
    }

    private void navigateToForm(String path) {
        // The PDF form control is derived from this button's config entry, looked up by its
        // control id.
        SnappiiButton buttonControl = SnappiiApplication.getConfig().getControlById(getControlId());
        PdfFormControl pdfFormControl = PdfFormControl.getPdfControl(buttonControl);

        SPdfFormValue pdfForm = new SPdfFormValue();
        pdfForm.setControlId(pdfFormControl.getControlId());
        Uri uri = Uri.parse(path);
        if (StringUtils.isEmpty(uri.getScheme())) {
            path = "file://" + path;
        }
        pdfForm.setPath(path);
        // The new form is keyed by this button's id and holds only the PDF form value, whose id
        // comes from the PDF form control.
        SFormValue form = new SFormValue(getControlId());
        form.addControlValue(pdfForm);

        Bundle parent = new Bundle();
        // Passed with the push under "parentControlId", naming this button as the form's parent.
        parent.putString("parentControlId", getControlId());
        FormManager.NavigationAction action = FormManager.NavigationAction.DEFAULT;
        SnappiiApplication.getFormManager().pushForm(form, action, parent);
    }
}
