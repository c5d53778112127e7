/*
 * Turns a server-side SHttpException into a failed action result: Snappii code 31 yields a
 * localized message saying the uploaded PDF is password protected, and any other code yields the
 * server's own Snappii message unchanged.
 */
package com.solrafen.snappii.ui.activities;

import com.solrafen.snappii.network.exceptions.SHttpException;
import com.solrafen.snappii.utils.Utils;

public class ServerErrorActionResult extends ActionResult {
    private static final int PDF_PASSWORD_PROTECTED_ERROR_CODE = 31;

    private SHttpException exception;

    public ServerErrorActionResult(SHttpException exception) {
        this.exception = exception;
    }

    public boolean isSuccess() {
        return false;
    }

    public String getResult() {
        super.getResult();
        switch (exception.getSnappiiCode()) {
            case PDF_PASSWORD_PROTECTED_ERROR_CODE:    //PDF password protected error
                return Utils.getLocalString("CommandExceptionCode31", "The PDF file you are uploading is password protected");
            default:
                return exception.getSnappiiMessage();
        }
    }
}
