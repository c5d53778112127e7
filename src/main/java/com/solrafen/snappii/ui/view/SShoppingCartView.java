/*
 * Lists the application's shopping cart items through ShoppingItemArrayAdapter, with a footer row
 * that shows the subtotal. The constructor builds the footer, and refresh then rebuilds the
 * adapter from a copy of the cart's items and sums price times count over each item. The view's
 * own value is stored but not read for what is shown.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.ShoppingCartItem;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.adapters.ShoppingItemArrayAdapter;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SValue;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The items of the app's shopping cart with their counts, and the subtotal under them.
 */
public class SShoppingCartView extends ListView implements SView<SValue> {

    private static final String TAG = SShoppingCartView.class.getSimpleName();

    private String controlId;
    private SnappiiFrame frame;
    private SValue value;
    private final TextView subtotalView;
    private final LinearLayout footer;

    public SShoppingCartView(Context context, String controlId) {
        super(context);
        this.controlId = controlId;
        SnappiiButton control = SnappiiApplication.getConfig().getControlById(controlId);
        // The frame stays null when the configuration has no control with this id.
        if (control != null) {
            frame = control.getFrame();
        }
        footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setPadding(16, 16, 16, 16);
        TextView label = new TextView(context);
        label.setText(Utils.getLocalString("subtotalLabel", "Subtotal:") + " ");
        label.setTextColor(SnappiiApplication.getConfig().getListHeaderColor().toColor());
        footer.addView(label);
        subtotalView = new TextView(context);
        subtotalView.setId(R.id.txt_subtotal_price);
        subtotalView.setTextColor(SnappiiApplication.getConfig().getListHeaderColor().toColor());
        footer.addView(subtotalView);
        // The footer is added once, before any adapter is set, with isSelectable false so taps on
        // it are not handled as item clicks.
        addFooterView(footer, null, false);
        refresh();
    }

    /**
     * Shows the cart as it is now; called again whenever an item is removed.
     */
    public void refresh() {
        // The adapter gets a copy of the item list, so later changes to the cart show only after
        // the next refresh.
        ShoppingItemArrayAdapter adapter = new ShoppingItemArrayAdapter(this,
                new ArrayList<ShoppingCartItem>(SnappiiApplication.getInstance().getShoppingCart().getItems()));
        adapter.setFooterView(footer);
        setAdapter(adapter);
        BigDecimal total = BigDecimal.ZERO;
        for (ShoppingCartItem item : SnappiiApplication.getInstance().getShoppingCart().getItems()) {
            // An item whose price can't be parsed is logged and left out of the total, and the
            // rest of the subtotal is still shown.
            try {
                BigDecimal price = new BigDecimal(normalizePrice(item.getPrice()));
                total = total.add(price.multiply(new BigDecimal(item.getCount())));
            } catch (Exception exc) {
                Log.e(TAG, "Wrong price format " + item.getPrice(), exc);
            }
        }
        // The total is formatted in the device locale with default fraction digits; a total of
        // 2401.50 shows as "2,401.5$" in an English locale.
        subtotalView.setText(DecimalFormat.getNumberInstance().format(total.doubleValue()) + "$");
    }

    /**
     * Strips spaces and dollar signs, then treats the last comma or dot as the decimal point when
     * that character appears only once; otherwise every separator counts as grouping. For example,
     * "$1,200.50" gives "1200.50", "12,50" gives "12.50" and "1.234.567" gives "1234567".
     */
    public static String normalizePrice(String raw) {
        String s = raw.replace(" ", "").replace("$", "");
        int lastSep = Math.max(s.lastIndexOf(','), s.lastIndexOf('.'));
        if (lastSep < 0) {
            return s;
        }
        if (s.indexOf(s.charAt(lastSep)) != lastSep) {
            return s.replace(",", "").replace(".", "");
        }
        return s.substring(0, lastSep).replace(",", "").replace(".", "") + "." + s.substring(lastSep + 1);
    }

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
        refresh();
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
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    /**
     * This view sends no value-change notifications, so the listener is ignored.
     */
    @Override
    public void setSViewListener(SViewListener listener) {
    }
}
