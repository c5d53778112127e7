package com.solrafen.snappii.paypal;

import com.paypal.android.MEP.MEPAddress;
import com.paypal.android.MEP.MEPAmounts;
import com.paypal.android.MEP.PaymentAdjuster;
import com.solrafen.snappii.SnappiiApplication;

/**
 * Fills shipping and tax for the buyer's address from the shipping and tax tables of the PayPal
 * settings. A disabled part keeps the amount PayPal passed in.
 */
public class UserPaymentAjuster implements PaymentAdjuster {

	private static final long serialVersionUID = 1L;

	private final boolean enableShipping;
	private final boolean enableTax;

	public UserPaymentAjuster(boolean enableShipping, boolean enableTax) {
		this.enableShipping = enableShipping;
		this.enableTax = enableTax;
	}

	@Override
	public MEPAmounts adjustAmount(MEPAddress address, String currency, String amount, String tax, String shipping) {
		PaypalSettings settings = SnappiiApplication.getConfig().getPaypalSettings();
		MEPAmounts amounts = new MEPAmounts();
		amounts.setCurrency(currency);
		amounts.setPaymentAmount(amount);
		amounts.setShipping(enableShipping ? String.valueOf(settings.getShippingByCountryCode(address.getCountryCode(), amount)) : shipping);
		amounts.setTax(enableTax ? String.valueOf(settings.getTaxByCountryCode(address.getCountryCode(), address.getState(), amount)) : tax);
		return amounts;
	}
}
