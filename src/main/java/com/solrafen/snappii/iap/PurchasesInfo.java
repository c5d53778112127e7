package com.solrafen.snappii.iap;

import java.util.HashMap;
import java.util.Map;

/**
 * Owned products by product id, as found by the last purchase query.
 */
public class PurchasesInfo {

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	/**
	 * Null when the product is not owned.
	 */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}
}
