// Stand-in for the PayPal MPL checkout button: a plain button the app places and listens to.
package com.paypal.android.MEP;

import android.content.Context;
import android.widget.Button;

public class CheckoutButton extends Button {

	public CheckoutButton(Context context) {
		super(context);
		updateButton();
	}

	/**
	 * Puts the button back to its ready state.
	 */
	public void updateButton() {
		setText("Pay with PayPal");
		setEnabled(true);
	}
}
