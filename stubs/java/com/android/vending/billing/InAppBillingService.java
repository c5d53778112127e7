// Stand-in for the device's Play Store in-app billing service: billing is supported, nothing is ever owned and every purchase is cancelled (unpaid); only a test's own addPurchase call lists an item, unsigned (its signature is empty), so the app's key check does not own it.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public final class InAppBillingService {

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;

	private static final InAppBillingService INSTANCE = new InAppBillingService();

	private final ArrayList<String> ownedTypes = new ArrayList<String>();
	private final ArrayList<String> ownedData = new ArrayList<String>();

	private InAppBillingService() {
	}

	public static InAppBillingService getInstance() {
		return INSTANCE;
	}

	public int isBillingSupported(String itemType) {
		return RESULT_OK;
	}

	/**
	 * RESPONSE_CODE and INAPP_PURCHASE_DATA_LIST (purchase JSON) with INAPP_DATA_SIGNATURE_LIST.
	 */
	public synchronized Bundle getPurchases(String itemType) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (int i = 0; i < ownedTypes.size(); i++) {
			if (ownedTypes.get(i).equals(itemType)) {
				data.add(ownedData.get(i));
				signatures.add("");
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	/**
	 * The buyer never pays: the answer is RESULT_USER_CANCELED without a BUY_INTENT.
	 */
	public Bundle getBuyIntent(String sku, String itemType) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
		return bundle;
	}

	/**
	 * For tests only: lists an item, unsigned, given as purchase JSON (productId, orderId,
	 * purchaseTime, purchaseState ...).
	 */
	public synchronized void addPurchase(String itemType, String purchaseJson) {
		ownedTypes.add(itemType);
		ownedData.add(purchaseJson);
	}
}
