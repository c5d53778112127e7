package com.solrafen.snappii.common;

import android.util.Log;

import com.solrafen.snappii.interfaces.AsyncHandler;

/**
 * Passes results on to the wrapped handler, if any; without one an error is only logged.
 */
public class BaseAsyncHandler<T> implements AsyncHandler<T> {
	private static final String TAG = BaseAsyncHandler.class.getSimpleName();

	private AsyncHandler<T> handler;

	public BaseAsyncHandler() {
	}

	public BaseAsyncHandler(AsyncHandler<T> handler) {
		this.handler = handler;
	}

	@Override
	public void onSuccess(T result) {
		if (handler != null) {
			handler.onSuccess(result);
		}
	}

	@Override
	public void onError(Exception e) {
		if (handler != null) {
			handler.onError(e);
		} else {
			Log.e(TAG, String.valueOf(e), e);
		}
	}
}
