/*
 * Holds the outcome of a synchronous call: either error details (exception, code, message) or a
 * valid response string.
 */
package com.solrafen.snappii.network;

import com.solrafen.snappii.network.exceptions.SHttpException;

import org.apache.commons.lang3.StringUtils;

public class SyncCallResult {
    public SHttpException exception = null;
    public int errorCode = 0;
    public String errorMessage = "";
    public String validResponse = "";

    public static String getStringResult(SyncCallResult callResult) {
        // A null result gives "". An errored result returns errorMessage, which can be empty when
        // only the code or the exception is set.
        return callResult == null ? "" : callResult.hasError() ?
            callResult.errorMessage : callResult.validResponse;
    }

    public boolean hasError() {
        // Any one of these counts as an error: a non-blank message, a non-zero code, or an
        // exception. A whitespace-only message alone does not.
        return StringUtils.isNotBlank(errorMessage) || errorCode != 0 || exception != null;
    }
}
