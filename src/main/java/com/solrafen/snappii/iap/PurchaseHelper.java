/*
 * Wraps the in-app billing service for setup, owned-product queries and purchase flows, and also
 * answers subscription and ad-removal checks from the PurchasesInfo stored on the application.
 * startSetup must succeed first; until it does, queryPurchasedAsync and the purchase flows throw
 * IllegalStateException. A purchase flow keeps its request code, item type and listener in fields,
 * and handleActivityResult consumes them once, so only one flow is tracked at a time. Owned
 * products are kept only when their signature verifies against the public key passed to the
 * constructor. The static helpers read the current config and the stored purchases, and prefer a
 * yearly subscription over a monthly one.
 */
package com.solrafen.snappii.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Talks to the in-app billing service: setup, owned-product queries and purchase flows. The static
 * checks answer from the purchase info last stored in SnappiiApplication.
 */
public class PurchaseHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	/**
	 * Negative codes are produced by this helper itself for local failures, such as unparsable
	 * JSON, a failed intent or missing subscription support.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	/**
	 * Values returned by getSubscriptionStatusString.
	 */
	private static final String STATUS_MONTHLY = "monthly";
	private static final String STATUS_YEARLY = "yearly";
	private static final String STATUS_NONE = "none";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, PurchasesInfo inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private final Context context;
	private final String base64PublicKey;
	/**
	 * Off by default, so logDebug writes nothing until enableDebugLogging(true, tag) is called.
	 */
	private boolean debugLog = false;
	private String debugTag = PurchaseHelper.class.getSimpleName();

	private InAppBillingService service;
	/**
	 * Set only after in-app billing is reported as supported; checkSetupDone reads it before
	 * queries and purchase flows.
	 */
	private boolean setupDone = false;
	private boolean subscriptionsSupported = false;

	/**
	 * Pending purchase flow state, written by launchPurchaseFlow and read by handleActivityResult;
	 * a null purchaseListener means no flow is pending.
	 */
	private int requestCode;
	private String purchasingItemType;
	private OnIabPurchaseFinishedListener purchaseListener;

	public PurchaseHelper(Context context, String base64PublicKey) {
		// Keeps the application context, so the helper does not hold on to the caller's activity
		// or other short-lived context.
		this.context = context.getApplicationContext();
		this.base64PublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		debugLog = enable;
		debugTag = tag;
	}

	private void logDebug(String message) {
		if (debugLog) {
			Log.d(debugTag, message);
		}
	}

	private void checkSetupDone(String operation) {
		if (!setupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup for " + context.getPackageName());
		// Setup runs synchronously, so the listener is called before startSetup returns.
		service = InAppBillingService.getInstance();
		int response = service.isBillingSupported(ITEM_TYPE_INAPP);
		// On failure setupDone stays false, so later queries and purchase flows throw.
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabSetupFinished(new IabResult(response, "Error checking for billing support."));
			return;
		}
		// Subscription support is optional; when it is missing, setup still reports success.
		subscriptionsSupported = service.isBillingSupported(ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
		setupDone = true;
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public boolean subscriptionsSupported() {
		return subscriptionsSupported;
	}

	/**
	 * Looks up which of the given products are owned on a worker thread; the listener runs on the
	 * main thread.
	 */
	public void queryPurchasedAsync(final List<String> itemSkus, final List<String> subsSkus, final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryPurchased");
		// The handler is bound to the main looper, so the listener runs on the main thread
		// whatever thread called this method.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final PurchasesInfo inv = new PurchasesInfo();
				IabResult result;
				try {
					int response = queryPurchases(inv, ITEM_TYPE_INAPP, itemSkus);
					// Subscriptions are queried only when the in-app query returned 0 and
					// subscriptions are supported; the first non-zero code is the one reported.
					if (response == BILLING_RESPONSE_RESULT_OK && subscriptionsSupported) {
						response = queryPurchases(inv, ITEM_TYPE_SUBS, subsSkus);
					}
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (JSONException e) {
					// The listener still receives inv, which may hold purchases added before the
					// parse error.
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult finalResult = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Adds to inv each purchase of one item type whose sku is wanted (a null skus list accepts
	 * every sku) and whose signature verifies. Entry i of the data list is paired with entry i of
	 * the signature list. Returns the service response code and leaves inv untouched when that
	 * code is non-zero.
	 */
	private int queryPurchases(PurchasesInfo inv, String itemType, List<String> skus) throws JSONException {
		Bundle owned = service.getPurchases(itemType);
		int response = owned.getInt("RESPONSE_CODE");
		if (response == BILLING_RESPONSE_RESULT_OK) {
			List<String> list = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < list.size(); i++) {
				Purchase purchase = new Purchase(itemType, list.get(i));
				// Parsing comes before the sku filter, so one malformed entry aborts the whole
				// query with JSONException, even for an sku that is not wanted.
				if ((skus == null || skus.contains(purchase.getSku())) && isSigned(list.get(i), signatures.get(i))) {
					logDebug("Owned: " + purchase.getSku());
					inv.addPurchase(purchase);
				}
			}
		}
		return response;
	}

	/**
	 * A purchase is owned only when its signature (base64) verifies with the store's public key
	 * (base64 X.509) as SHA1withRSA over the purchase JSON; a bad key or a missing signature fails.
	 */
	private boolean isSigned(String data, String signature) {
		try {
			Signature check = Signature.getInstance("SHA1withRSA");
			// The public key is decoded from base64 and rebuilt on every call.
			check.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
			check.update(data.getBytes("UTF-8"));
			return check.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Purchase signature not verified: " + e);
			return false;
		}
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		launchPurchaseFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener);
	}

	public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		launchPurchaseFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener);
	}

	private void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener) {
		checkSetupDone("launchPurchaseFlow");
		// When subscriptions are unsupported, the failure is reported through the listener with
		// IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE instead of by throwing.
		if (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
			return;
		}
		logDebug("Buying " + sku);
		Bundle buyIntentBundle = service.getBuyIntent(sku, itemType);
		int response = buyIntentBundle.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
			return;
		}
		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		// Stored before the intent starts so handleActivityResult can match the result; a second
		// launch before that result overwrites the first flow's state.
		this.requestCode = requestCode;
		this.purchasingItemType = itemType;
		this.purchaseListener = listener;
		try {
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// Clearing the listener makes a later result carrying this request code return false.
			purchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
	}

	/**
	 * Finishes a purchase flow started with this request code. Returns false for other codes.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Also returns false when no flow is pending, for example a second result for a code whose
		// flow has already been handled.
		if (requestCode != this.requestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before any callback, so each flow reports exactly once and a listener that
		// starts a new flow keeps the new state.
		purchaseListener = null;
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE extra counts as 0, success.
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		// Success needs RESULT_OK, response 0 and non-null purchase data; the Purchase is tagged
		// with the item type stored at launch.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
			try {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchasingItemType, purchaseData));
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			// With RESULT_OK, a response of 0 but no purchase data becomes IABHELPER_BAD_RESPONSE
			// (-1002); a non-zero response is passed through unchanged.
			listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response, "Problem purchasing item."), null);
		} else {
			// Any other activity result code is reported as a user cancel, whatever response the
			// intent carried.
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
		}
		return true;
	}

	// ---- checks on the stored purchase info ----

	private static PurchaseConfig getPurchaseConfig() {
		Config config = SnappiiApplication.getConfig();
		// A null config yields null, so every ownership check below reports not owned.
		return config == null ? null : config.getPurchaseConfig();
	}

	private static Purchase getOwned(String sku) {
		PurchasesInfo info = SnappiiApplication.getInstance().getPurchasesInfo();
		// A blank sku, such as an unconfigured product id, counts as not owned.
		if (info == null || StringUtils.isBlank(sku)) {
			return null;
		}
		Purchase purchase = info.getPurchase(sku);
		// Only state 0 counts as owned; any other state is treated the same as an absent purchase.
		return purchase != null && purchase.getPurchaseState() == 0 ? purchase : null;
	}

	public static boolean isMonthSubscriptionPurchased() {
		PurchaseConfig purchaseConfig = getPurchaseConfig();
		return purchaseConfig != null && getOwned(purchaseConfig.getMonthlySubscription()) != null;
	}

	public static boolean isYearSubscriptionPurchased() {
		PurchaseConfig purchaseConfig = getPurchaseConfig();
		return purchaseConfig != null && getOwned(purchaseConfig.getYearlySubscription()) != null;
	}

	public static boolean isAdRemovePurchased() {
		PurchaseConfig purchaseConfig = getPurchaseConfig();
		return purchaseConfig != null && getOwned(purchaseConfig.getAdRemovalProductId()) != null;
	}

	/**
	 * "yearly", "monthly" (the config's rate names) or "none".
	 */
	public static String getSubscriptionStatusString() {
		// Yearly is checked first, so owning both subscriptions reports "yearly".
		if (isYearSubscriptionPurchased()) {
			return STATUS_YEARLY;
		}
		return isMonthSubscriptionPurchased() ? STATUS_MONTHLY : STATUS_NONE;
	}

	private static Purchase getCurrentSubscription() {
		PurchaseConfig purchaseConfig = getPurchaseConfig();
		if (purchaseConfig == null) {
			return null;
		}
		Purchase purchase = getOwned(purchaseConfig.getYearlySubscription());
		// Uses the same yearly-first order as getSubscriptionStatusString, so the placeholders
		// describe the subscription that status reports.
		return purchase != null ? purchase : getOwned(purchaseConfig.getMonthlySubscription());
	}

	/**
	 * Replaces <currentSubscription.productId> and <currentSubscription.purchaseDate> with the owned
	 * subscription's product id and purchase date, or "" without a subscription.
	 */
	public static String replacePurchasesInfo(String text) {
		if (text == null) {
			return null;
		}
		Purchase purchase = getCurrentSubscription();
		String productId = purchase == null ? "" : purchase.getSku();
		// purchaseTime is milliseconds since the epoch and is formatted with the device's default
		// date format.
		String purchaseDate = purchase == null ? "" : DateFormat.getDateInstance().format(new Date(purchase.getPurchaseTime()));
		// Placeholders match case-insensitively, and quoteReplacement keeps any $ or backslash in
		// the values literal.
		return text.replaceAll("(?i)<currentSubscription.productId>", Matcher.quoteReplacement(productId))
				.replaceAll("(?i)<currentSubscription.purchaseDate>", Matcher.quoteReplacement(purchaseDate));
	}

	public static String getPurchaseDialogMessage() {
		return Utils.getLocalString("subscriptionDialogMessage", "You have used all free submissions. Subscribe to keep submitting.");
	}

	/**
	 * "" when no monthly subscription is configured, which hides its button.
	 */
	public static String getPurchaseDialogMonthButtonLabel() {
		PurchaseConfig purchaseConfig = getPurchaseConfig();
		return purchaseConfig != null && StringUtils.isNotBlank(purchaseConfig.getMonthlySubscription())
				? Utils.getLocalString("monthlySubscriptionButton", "Monthly subscription") : "";
	}

	/**
	 * Same rule as the monthly label: "" when no yearly product id is configured, which hides its
	 * button.
	 */
	public static String getPurchaseDialogYearButtonLabel() {
		PurchaseConfig purchaseConfig = getPurchaseConfig();
		return purchaseConfig != null && StringUtils.isNotBlank(purchaseConfig.getYearlySubscription())
				? Utils.getLocalString("yearlySubscriptionButton", "Yearly subscription") : "";
	}
}
