package com.solrafen.snappii.ui.view;

import android.content.Intent;
import android.os.Bundle;

/**
 * What a view leaves with ActivityResultBus when it starts an activity for result: its control id
 * and extras; the activity's result code and data are filled in when the result arrives.
 */
public class SBundle {
    private final String controlId;
    private final Bundle bundle = new Bundle();
    private Integer actionId;
    private Integer resultCode;
    private Intent data;

    public SBundle(String controlId) {
        this.controlId = controlId;
    }

    public String getControlId() {
        return controlId;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setActionId(Integer actionId) {
        this.actionId = actionId;
    }

    public Integer getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public Intent getData() {
        return data;
    }

    public void setData(Intent data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "SBundle{controlId=" + controlId + ", actionId=" + actionId + ", resultCode=" + resultCode
                + ", bundle=" + bundle + ", data=" + data + "}";
    }
}
