// Stand-in for the PayPal MPL payment adjuster: recalculates tax and shipping once the buyer's address is known.
package com.paypal.android.MEP;

import java.io.Serializable;

public interface PaymentAdjuster extends Serializable {

	MEPAmounts adjustAmount(MEPAddress address, String currency, String amount, String tax, String shipping);
}
