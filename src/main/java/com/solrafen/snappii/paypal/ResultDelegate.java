/*
 * Receives PayPal's callback for one checkout and writes one log line per outcome, tagged with the
 * item id given at construction; it changes no state and shows nothing on screen.
 */
package com.solrafen.snappii.paypal;

import android.util.Log;

import com.paypal.android.MEP.PayPalResultDelegate;

/**
 * Logs how the checkout of one item ended. The user is told through the activity result.
 */
public class ResultDelegate implements PayPalResultDelegate {

	private static final String TAG = ResultDelegate.class.getSimpleName();
	private static final long serialVersionUID = 1L;

	private final String itemId;

	public ResultDelegate(String itemId) {
		this.itemId = itemId;
	}

	@Override
	public void onPaymentSucceeded(String payKey, String paymentStatus) {
		Log.i(TAG, "Item " + itemId + " paid. Key: " + payKey + ", status: " + paymentStatus);
	}

	@Override
	public void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID, String errorMessage) {
		// Logged at error level, unlike success and cancel, so failed payments stand out; the
		// correlation id is not logged.
		Log.e(TAG, "Item " + itemId + " payment failed. Status: " + paymentStatus + ", error " + errorID + ": " + errorMessage);
	}

	@Override
	public void onPaymentCanceled(String paymentStatus) {
		Log.i(TAG, "Item " + itemId + " payment canceled. Status: " + paymentStatus);
	}
}
