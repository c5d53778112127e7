/*
 * Shows a configured PDF button as a text or image button and switches its image depending on
 * whether the PDF is present on the device. createView builds the view from a PDFButton config.
 * refresh sets the loaded or not-loaded image path on the bound SPdfButtonValue. isLoaded checks
 * for the local file. A value must be set before refresh or isLoaded is called, because both read
 * getValue() directly.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.PDFButton;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.values.SPdfButtonValue;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class SPDFButtonView extends SCustomButtonView<SPdfButtonValue> implements Refreshable {

    public SPDFButtonView(Context context) {
        super(context);
    }

    public SPDFButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SPDFButtonView(Context context, ButtonType type) {
        super(context, type);
    }

    public SPDFButtonView(Context context, ButtonType type, ButtonTheme theme) {
        super(context, type, theme);
    }

    /**
     * True when the file that FileManager resolves for the value's PDF URL, with the "pdf"
     * argument, exists. A new FileManager is built from the application context on each call.
     */
    public boolean isLoaded() {
        FileManager fileManager = new FileManager(SnappiiApplication.getContext());
        File resultFile = fileManager.getFile(getValue().getPdfUrl(), "pdf");
        return resultFile.exists();
    }

    @Override
    public void setValue(SPdfButtonValue value) {
        super.setValue(value);
    }

    public static SPDFButtonView createView(Context context, SnappiiButton button) {
        // The cast rejects any other SnappiiButton subtype with a ClassCastException before the
        // control type is checked.
        PDFButton buttonControl = (PDFButton) button;
        SPDFButtonView pdfButtonView;

        ControlType controlType = buttonControl.getControlType();
        // Only text and image button control types are accepted. A text button also takes its
        // theme from the control, and any other type throws IllegalArgumentException.
        switch (controlType) {
            case BUTTON_TEXT:
                ButtonTheme theme = ButtonTheme.getButtonThemeForControl(buttonControl);
                pdfButtonView = new SPDFButtonView(context, ButtonType.TEXT_BUTTON, theme);
                break;
            case BUTTON_IMAGE:
                pdfButtonView = new SPDFButtonView(context, ButtonType.IMAGE_BUTTON);
                break;
            default:
                throw new IllegalArgumentException("Invalid type of control: " + buttonControl.getControlType().toString());
        }
        pdfButtonView.setFrame(buttonControl.getFrame());
        pdfButtonView.setControlId(buttonControl.getControlId());
        pdfButtonView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return pdfButtonView;
    }

    @Override
    public void refresh() {
        // The loaded image is used only when its URL is not blank and the PDF file exists. A blank
        // loaded URL falls back to the not-loaded image even if the file is present.
        if (StringUtils.isNotBlank(getValue().getLoadedImageUrl()) && isLoaded()) {
            getValue().setPath(getValue().getLoadedImageUrl());
        } else {
            getValue().setPath(getValue().getNotLoadedImageUrl());
        }
        // Passes the updated value back through setValue so the superclass handling runs again
        // with the new path.
        setValue(getValue());
    }
}
