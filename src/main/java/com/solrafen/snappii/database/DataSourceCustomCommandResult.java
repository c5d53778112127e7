/*
 * Plain holder for the outcome of a custom command, filled through its setters: whether it
 * succeeded, an error code and message, and whether an update is needed. Until they are set, the
 * fields read false, 0 and null.
 */
package com.solrafen.snappii.database;

/**
 * Outcome of a custom data source command (cmd=listCustomOperation).
 */
public class DataSourceCustomCommandResult {
    private boolean success;
    /**
     * The class gives no meaning to any code; 0 is only the value before setErrorCode is called.
     */
    private int errorCode;
    private String errorMessage;
    private boolean needUpdate;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }
}
