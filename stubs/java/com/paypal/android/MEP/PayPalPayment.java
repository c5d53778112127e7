// Stand-in for the PayPal MPL payment: holds what the app sets.
package com.paypal.android.MEP;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PayPalPayment implements Serializable {

	private String currencyType;
	private String recipient;
	private String merchantName;
	private String customID;
	private String ipnUrl;
	private BigDecimal subtotal;
	private BigDecimal tax;
	private BigDecimal shipping;
	private final List<PayPalInvoiceItem> invoiceItems = new ArrayList<PayPalInvoiceItem>();

	public void setCurrencyType(String currencyType) {
		this.currencyType = currencyType;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public void setCustomID(String customID) {
		this.customID = customID;
	}

	public void setIpnUrl(String ipnUrl) {
		this.ipnUrl = ipnUrl;
	}

	public void setSubtotal(BigDecimal subtotal) {
		this.subtotal = subtotal;
	}

	public void setTax(BigDecimal tax) {
		this.tax = tax;
	}

	public void setShipping(BigDecimal shipping) {
		this.shipping = shipping;
	}

	public List<PayPalInvoiceItem> getInvoiceItems() {
		return invoiceItems;
	}
}
