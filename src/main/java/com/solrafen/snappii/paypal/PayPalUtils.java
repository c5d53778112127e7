package com.solrafen.snappii.paypal;

import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;
import com.solrafen.snappii.SnappiiApplication;

import java.math.BigDecimal;

/**
 * Builds PayPal payments from the app's PayPal settings.
 */
public class PayPalUtils {

	/**
	 * A one-item payment to the merchant. Tax and shipping start at 0 when disabled; when enabled
	 * they are left to UserPaymentAjuster, which knows the buyer's address.
	 */
	public static PayPalPayment getPayment(PayPal payPal, boolean enableShipping, boolean enableTax, PayPalInvoiceItem item) {
		PaypalSettings settings = SnappiiApplication.getConfig().getPaypalSettings();
		PayPalPayment payment = new PayPalPayment();
		payment.setCurrencyType(settings.getCurrency());
		payment.setRecipient(settings.getMerchantPaypalId());
		payment.setMerchantName(settings.getMerchantName());
		payment.setCustomID(settings.getMerchantCustomId());
		payment.setIpnUrl(settings.getIpnUrl());
		payment.setSubtotal(item.getTotalPrice());
		payment.getInvoiceItems().add(item);
		if (!enableTax) {
			payment.setTax(BigDecimal.ZERO);
		}
		if (!enableShipping) {
			payment.setShipping(BigDecimal.ZERO);
		}
		return payment;
	}
}
