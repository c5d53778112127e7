// Stand-in for the PayPal MPL amounts a PaymentAdjuster returns.
package com.paypal.android.MEP;

public class MEPAmounts {

	private String currency;
	private String paymentAmount;
	private String tax;
	private String shipping;

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setPaymentAmount(String paymentAmount) {
		this.paymentAmount = paymentAmount;
	}

	public String getTax() {
		return tax;
	}

	public void setTax(String tax) {
		this.tax = tax;
	}

	public String getShipping() {
		return shipping;
	}

	public void setShipping(String shipping) {
		this.shipping = shipping;
	}
}
