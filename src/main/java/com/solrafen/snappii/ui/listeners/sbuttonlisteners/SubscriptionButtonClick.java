/*
 * Starts an in-app purchase for the product named by a subscription button and reacts to its
 * result. The button is looked up by control id at construction. execute takes the PurchaseHelper
 * from the hosting activity and chooses the one-time or the subscription purchase flow. It
 * supplies a listener that, on success, reports the purchase and asks the activity to refresh its
 * purchase info, with showDialog and hideDialog sharing the dialog field across that refresh.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.app.Dialog;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.common.UserActivitySender;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.SubscriptionButton;
import com.solrafen.snappii.iap.IabResult;
import com.solrafen.snappii.iap.Purchase;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.iap.PurchasesInfo;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class SubscriptionButtonClick implements Executor {

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String TAG = SubscriptionButton.class.getSimpleName();
    private final TabBottomAppActivity context;
    private final SubscriptionButton subscriptionButton;
    /**
     * Created by showDialog before the purchase refresh and cleared by hideDialog once the refresh
     * succeeds.
     */
    private Dialog dialog;

    public SubscriptionButtonClick(String controlId, TabBottomAppActivity context) {
        // The configured control must be a SubscriptionButton, otherwise this cast throws and the
        // listener is never built.
        subscriptionButton = (SubscriptionButton) SnappiiApplication.getConfig().getControlById(controlId);
        this.context = context;
    }

    @Override
    public void execute() {
        PurchaseHelper mHelper = context.getPurchaseHelper();
        // Without a PurchaseHelper on the activity the click does nothing.
        if (mHelper != null) {
            PurchaseHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new PurchaseHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                    // A failed result is ignored; only success reports the purchase and refreshes
                    // purchase info.
                    if (result.isSuccess()) {
                        // The purchase time is turned into a Date, and an empty string is passed
                        // in the fifth position.
                        UserActivitySender.sendProductPurchased(subscriptionButton.getControlId(),
                                info.getOrderId(), new Date(info.getPurchaseTime()), info.getSku(),
                                "", info.getItemType());
                        showDialog("Update purchases list", null);
                        context.updatePurchaseInfo(new BaseAsyncHandler<PurchasesInfo>() {
                            @Override
                            public void onSuccess(PurchasesInfo result) {
                                hideDialog();
                                PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
                                if (purchaseConfig.isEnforceRegistration()) {
                                    UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
                                    if (userInfo.equals(UserLoginInfo.EMPTY_USER)) {
                                    }
                                }
                            }
                        });
                    }
                }
            };

            PurchaseConfig pc = SnappiiApplication.getConfig().getPurchaseConfig();
            String productId = subscriptionButton.getProductId();
            try {
                // StringUtils.equals is null-safe: a product id matching the ad-removal id uses
                // the regular purchase flow and any other id the subscription flow, and two null
                // ids also count as equal.
                if (StringUtils.equals(productId, pc.getAdRemovalProductId())) {
                    mHelper.launchPurchaseFlow(context, productId, 5080,
                            purchaseFinishedListener);
                } else {
                    mHelper.launchSubscriptionPurchaseFlow(context, productId, 5080,
                            purchaseFinishedListener);
                }
            } catch (IllegalStateException ex) {
                Log.e(TAG, "on subscription", ex);
                Toast.makeText(context, "An error occured. Please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showDialog(String title, String body) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A blank or null title or body is left off the builder rather than set as empty text.
        if (StringUtils.isNotBlank(title)) {
            builder.setTitle(title);
        }
        if (StringUtils.isNotBlank(body)) {
            builder.setMessage(body);
        }
        dialog = builder.create();
    }

    private void hideDialog() {
        if (dialog != null) {
            // Clearing the field makes a second hideDialog call a no-op.
            dialog.dismiss();
            dialog = null;
        }
    }
}
