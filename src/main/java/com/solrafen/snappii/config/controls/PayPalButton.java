/*
 * Holds PayPal button settings: a button size and text fields for the description and the item's
 * id, name, price and description. It also holds three flags, for shipping, tax and editing the
 * amount. Each is read and written through a plain getter and setter. toString joins most of them
 * into one readable line.
 */
package com.solrafen.snappii.config.controls;

public class PayPalButton extends SnappiiButton {

    private static final String TAG = PayPalButton.class.getName();

    /**
     * Every String field here starts as "" rather than null.
     */
    private String paypalButtonSize = "";

    private String description = "";

    private String itemId = "";

    private String itemName = "";

    /**
     * The price is kept as text; nothing in this class parses or checks it.
     */
    private String itemPrice = "";

    private String itemDescription = "";

    /**
     * The three boolean flags default to false.
     */
    private boolean enableShipping;

    private boolean enableTax;

    private boolean editAmount;

    public PayPalButton(SnappiiButton ctrl) {
        super(ctrl);
    }

    public void setPaypalButtonSize(String paypalButtonSize) {
        this.paypalButtonSize = paypalButtonSize;
    }

    public String getPaypalButtonSize() {
        return paypalButtonSize;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemPrice(String itemPrice) {
        this.itemPrice = itemPrice;
    }

    public String getItemPrice() {
        return itemPrice;
    }

    /**
     * The parameter is named description, but it sets itemDescription, not the description field.
     */
    public void setItemDescription(String description) {
        this.itemDescription = description;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public boolean isEnableShipping() {
        return enableShipping;
    }

    public void setEnableShipping(boolean enableShipping) {
        this.enableShipping = enableShipping;
    }

    public boolean isEnableTax() {
        return enableTax;
    }

    public void setEnableTax(boolean enableTax) {
        this.enableTax = enableTax;
    }

    /**
     * Builds a line in fixed order, such as "Description: d, enableShipping: false, enableTax:
     * true, itemDescription: x, itemId: 7, itemName: n, itemPrice: 9.99". paypalButtonSize and
     * editAmount are left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb
                .append("Description: ").append(getDescription()).append(", ")
                .append("enableShipping: ").append(isEnableShipping()).append(", ")
                .append("enableTax: ").append(isEnableTax()).append(", ")
                .append("itemDescription: ").append(getItemDescription()).append(", ")
                .append("itemId: ").append(getItemId()).append(", ")
                .append("itemName: ").append(getItemName()).append(", ")
                .append("itemPrice: ").append(getItemPrice());
        return sb.toString();
    }

    public boolean isEditAmount() {
        return editAmount;
    }

    public void setEditAmount(boolean editAmount) {
        this.editAmount = editAmount;
    }
}
