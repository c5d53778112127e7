// Stand-in for the PayPal MPL buyer address handed to a PaymentAdjuster.
package com.paypal.android.MEP;

public class MEPAddress {

	private final String countryCode;
	private final String state;

	public MEPAddress(String countryCode, String state) {
		this.countryCode = countryCode;
		this.state = state;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getState() {
		return state;
	}
}
