/*
 * Holds a shopping cart button's description, which starts empty, and a shipping flag, which
 * starts false; the button is built from a copied button or from a control id.
 */
package com.solrafen.snappii.config.controls;

/**
 * Button for opening ShoppingCart control.
 *
 */
public class ShoppingCartButton extends SnappiiButton {

    private String description = "";
	private boolean enableShipping;

    public ShoppingCartButton(SnappiiButton button) {
        super(button);
    }

    public ShoppingCartButton(String controlId) {
        super();
        setControlId(controlId);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

	public boolean isEnableShipping() {
		return enableShipping;
	}

	public void setEnableShipping(boolean enableShipping) {
		this.enableShipping = enableShipping;
	}
	
}
