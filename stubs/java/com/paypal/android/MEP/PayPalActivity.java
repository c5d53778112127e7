// Stand-in for the PayPal MPL checkout screen: the payment is never made, so it reports a cancel to the delegate and answers RESULT_CANCELED.
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

public class PayPalActivity extends Activity {

	static final String EXTRA_PAYMENT = "com.paypal.android.MEP.payment";
	static final String EXTRA_ADJUSTER = "com.paypal.android.MEP.adjuster";
	static final String EXTRA_DELEGATE = "com.paypal.android.MEP.delegate";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PayPalResultDelegate delegate = (PayPalResultDelegate) getIntent().getSerializableExtra(EXTRA_DELEGATE);
		if (delegate != null) {
			delegate.onPaymentCanceled("CANCELED");
		}
		setResult(RESULT_CANCELED);
		finish();
	}
}
