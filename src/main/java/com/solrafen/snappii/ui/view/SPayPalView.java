/*
 * Embeds a PayPal checkout button for a configured PayPalButton and starts a PayPal checkout
 * activity when it is tapped. The constructor takes the control id and frame from the config. Only
 * for fixed-amount controls does it obtain the PayPal library from the application, size the
 * checkout button to the frame and listen for its clicks. onClick builds a one-item payment
 * through getPayment, wraps the shipping and tax options in a UserPaymentAjuster and starts the
 * checkout intent from the hosting Activity. The view carries no SValue, and its value and
 * listener setters ignore their arguments.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.PayPalButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.paypal.PayPalUtils;
import com.solrafen.snappii.paypal.ResultDelegate;
import com.solrafen.snappii.paypal.UserPaymentAjuster;
import com.solrafen.snappii.values.SValue;

import java.math.BigDecimal;

public class SPayPalView extends RelativeLayout implements View.OnClickListener, SView {
    private static final String TAG = SPayPalView.class.getSimpleName();

    /**
     * Stays null when amount editing is enabled or the PayPal instance is unavailable, so no
     * button is added in those cases.
     */
    private CheckoutButton launchSimplePayment;
    private PayPalButton payPalButton;
    private String controlId;
    private SnappiiFrame frame;

    private PayPal mPayPal;

    public SPayPalView(Context context, final PayPalButton control) {
        super(context);

        payPalButton = control;

        this.controlId = control.getControlId();
        this.frame = control.getFrame();

        // Controls that let the user edit the amount get no checkout button, only an error log
        // entry.
        if (!control.isEditAmount()) {
            // Retrieve the PayPal library instance.
            mPayPal = SnappiiApplication.getInstance().getPayPal(false);

            if (mPayPal == null) {
                Log.e(TAG, "Connection error to PayPal");
            } else {
                PayPal ppObj = PayPal.getInstance();
                launchSimplePayment = ppObj.getCheckoutButton(context, 1, 0);
                int witdh = (int)frame.getWidth();
                int heightDetlaForIos = 22;
                // The frame height is reduced by 22 scaled by the config's Y scale. With a frame
                // height of 100 and scaleY 2, the button is 100 - 44 = 56 tall. Both sizes are
                // truncated to int.
                int height = (int)(frame.getHeight() - heightDetlaForIos * SnappiiApplication.getConfig().getScaleY());
                LayoutParams params = new LayoutParams(witdh, height);
                launchSimplePayment.setLayoutParams(params);

                launchSimplePayment.setOnClickListener(this);

                addView(launchSimplePayment);
            }
        } else {
            Log.e(TAG, "PayPal User can edit amount is unsupported");
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Setup payment details.
            if (launchSimplePayment != null)
                launchSimplePayment.updateButton();

            PayPalPayment payment = getPayment(payPalButton, mPayPal);
            UserPaymentAjuster adjuster = new UserPaymentAjuster(payPalButton.isEnableShipping(), payPalButton.isEnableTax());
            // The ResultDelegate is created with the item id. The view's context must be an
            // Activity, because the intent is started for result from it.
            Intent checkoutIntent = mPayPal.checkout(payment, v.getContext(), adjuster, new ResultDelegate(payPalButton.getItemId()));
            ((Activity) v.getContext()).startActivityForResult(checkoutIntent, 1488);
        } catch (Exception exc) {
            // Any failure while building or launching the payment, including a non-Activity
            // context in the cast, is only logged.
            Log.e(TAG, "On paypal button", exc);
        }
    }

    /**
     * Builds one invoice item with quantity 1, whose unit and total price both come from the
     * configured price string, so a price of "9.99" gives unit and total 9.99. A string that
     * BigDecimal cannot parse throws NumberFormatException, which onClick catches.
     */
    private PayPalPayment getPayment(PayPalButton payPalButton, PayPal mPayPal) {
        // Simple global payment.
        PayPalInvoiceItem item = new PayPalInvoiceItem();
        item.setName(payPalButton.getItemName());
        item.setID(payPalButton.getItemId());
        item.setTotalPrice(new BigDecimal(payPalButton.getItemPrice()));
        item.setQuantity(1);
        item.setUnitPrice(new BigDecimal(payPalButton.getItemPrice()));

        // Shipping and dynamic amount calculation are switched on for the PayPal instance when
        // either shipping or tax is enabled; they are not switched back off here.
        if (payPalButton.isEnableShipping() || payPalButton.isEnableTax()) {
            mPayPal.setShippingEnabled(true);
            mPayPal.setDynamicAmountCalculationEnabled(true);
        }

        return PayPalUtils.getPayment(mPayPal, payPalButton.isEnableShipping(), payPalButton.isEnableTax(), item);
    }


    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public SValue getValue() {
        // No value is exposed for this view.
        return null;
    }

    @Override
    public void setValue(SValue value) {
        // Do Nothing
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        // Do Nothing
    }
}
