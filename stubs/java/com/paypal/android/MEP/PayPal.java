// Stand-in for the PayPal MPL library entry point (com.paypal.android.MEP.PayPal): holds what the app sets; checkout never pays.
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

public class PayPal {

	public static final int ENV_LIVE = 0;
	public static final int ENV_SANDBOX = 1;

	private static PayPal instance;

	private final String appId;
	private final int server;
	private boolean shippingEnabled;
	private boolean dynamicAmountCalculationEnabled;

	private PayPal(String appId, int server) {
		this.appId = appId;
		this.server = server;
	}

	public static PayPal initWithAppID(Context context, String appId, int server) {
		instance = new PayPal(appId, server);
		return instance;
	}

	/**
	 * Null until initWithAppID has been called.
	 */
	public static PayPal getInstance() {
		return instance;
	}

	public CheckoutButton getCheckoutButton(Context context, int buttonType, int textType) {
		return new CheckoutButton(context);
	}

	/**
	 * The returned intent opens PayPalActivity, which answers RESULT_CANCELED: no payment is made.
	 */
	public Intent checkout(PayPalPayment payment, Context context, PaymentAdjuster adjuster, PayPalResultDelegate delegate) {
		Intent intent = new Intent(context, PayPalActivity.class);
		intent.putExtra(PayPalActivity.EXTRA_PAYMENT, payment);
		intent.putExtra(PayPalActivity.EXTRA_ADJUSTER, adjuster);
		intent.putExtra(PayPalActivity.EXTRA_DELEGATE, delegate);
		return intent;
	}

	public void setShippingEnabled(boolean shippingEnabled) {
		this.shippingEnabled = shippingEnabled;
	}

	public void setDynamicAmountCalculationEnabled(boolean dynamicAmountCalculationEnabled) {
		this.dynamicAmountCalculationEnabled = dynamicAmountCalculationEnabled;
	}
}
