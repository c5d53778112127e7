/*
 * Immutable view of one purchase parsed from the billing JSON; the product id is required, while
 * order id, time and state fall back to defaults.
 */
package com.solrafen.snappii.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned product, read from the billing service's purchase JSON. A purchase state of 0 means
 * purchased.
 */
public class Purchase {

	private final String itemType;
	private final String orderId;
	private final String sku;
	private final long purchaseTime;
	private final int purchaseState;

	/**
	 * Throws JSONException for malformed text or a missing productId. optString gives "" and
	 * optLong/optInt give 0 for absent keys, so a missing purchaseState reads as purchased.
	 */
	public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		this.itemType = itemType;
		this.orderId = json.optString("orderId");
		this.sku = json.getString("productId");
		this.purchaseTime = json.optLong("purchaseTime");
		this.purchaseState = json.optInt("purchaseState");
	}

	public String getItemType() {
		return itemType;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public int getPurchaseState() {
		return purchaseState;
	}
}
