package com.solrafen.snappii.service;

import android.os.Bundle;

/**
 * Callback listener to handle service task execution result.
 */
public interface ServiceCallbackListener {

    /**
     * Receives the request id the result belongs to, plus the service's result code and data.
     */
    void onServiceCallback(String requestId, int resultCode, Bundle resultData);

}
