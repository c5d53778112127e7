package com.solrafen.snappii.database.query;

import java.io.Serializable;

/**
 * Common part of every data source operation result. onCachedData marks a result produced from
 * the local copy instead of the server.
 */
public class DataSourceOperationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private boolean onCachedData;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isOnCachedData() {
        return onCachedData;
    }

    public void setOnCachedData(boolean onCachedData) {
        this.onCachedData = onCachedData;
    }
}
