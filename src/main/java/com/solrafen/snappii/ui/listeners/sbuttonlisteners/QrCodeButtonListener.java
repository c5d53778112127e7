/*
 * Shows a QR code button's content on a scanner detail screen. execute builds an
 * SScannerDetailValue from the button's data, wraps it in a new SFormValue keyed by the button's
 * control id, and pushes that form onto the application's form manager.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.QRCodeButton;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SScannerDetailValue;

public class QrCodeButtonListener implements Executor {

    Context context = null;
    private String controlId = "";
    private String qrCodeImageUrl = "";
    private String qrCodeContent = "";
    private final QRCodeButton qrCodeButton;

    public QrCodeButtonListener(Context context, QRCodeButton qrCodeButton) {
        this.context = context;
        this.controlId = qrCodeButton.getControlId();
        this.qrCodeButton = qrCodeButton;
        this.qrCodeImageUrl = qrCodeButton.getQrCodeImageUrl();
        // The content string is captured once here, so later changes on the button object are not
        // seen, while the front-camera flag is read again on each execute.
        this.qrCodeContent = qrCodeButton.getQrCodeContent();
    }

    @Override
    public void execute() {

        SScannerDetailValue scannerDetailValue = new SScannerDetailValue();
        scannerDetailValue.setControlId("scanner-detail");
        scannerDetailValue.setContent(qrCodeContent);
        scannerDetailValue.setNotShowActions(false);
        scannerDetailValue.setUseFrontCamera(qrCodeButton.isUseFrontCamera());

        SFormValue formValue = new SFormValue(controlId);
        formValue.addControlValue(scannerDetailValue);

        SnappiiApplication.getFormManager().pushForm(formValue);
    }
}
