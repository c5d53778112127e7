package com.solrafen.snappii.ui.activities;

/**
 * Outcome of one submit action: whether it succeeded, the text the server answered and the type
 * of that answer ("message", "html", "url" or none).
 */
public class ActionResult {
    private boolean success;
    private String result;
    private String responseType;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean isSuccess) {
        this.success = isSuccess;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }
}
