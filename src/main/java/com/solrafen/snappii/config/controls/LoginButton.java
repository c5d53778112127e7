package com.solrafen.snappii.config.controls;

import java.util.List;

public class LoginButton extends SnappiiButton {
	/**
	 * Defaults: general mode is on, the operation name is empty, consumerId is -1, and buttons is
	 * null until setButtons.
	 */
	private boolean generalMode = true;
	private String operationName = "";
	private int consumerId = -1;
	private List<SnappiiButton> buttons;

	public LoginButton(SnappiiButton button) {
		super(button);
	}

	/**
	 * Only the control id is set; all other fields keep the defaults above.
	 */
	public LoginButton(String id) {
		setControlId(id);
	}

	/**
	 * @return the generalMode
	 */
	public boolean isGeneralMode() {
		return generalMode;
	}

	/**
	 * @param generalMode
	 *            the generalMode to set
	 */
	public void setGeneralMode(boolean generalMode) {
		this.generalMode = generalMode;
	}

	/**
	 * @return the operationName
	 */
	public String getOperationName() {
		return operationName;
	}

	/**
	 * @param operationName
	 *            the operationName to set
	 */
	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	/**
	 * @return the consumerId
	 */
	public int getConsumerId() {
		return consumerId;
	}

	/**
	 * @param consumerId
	 *            the consumerId to set
	 */
	public void setConsumerId(int consumerId) {
		this.consumerId = consumerId;
	}

	/**
	 * @return the buttons
	 */
	public List<SnappiiButton> getButtons() {
		// This returns the same list given to setButtons, or null if it was never set.
		return buttons;
	}

	/**
	 * @param buttons
	 *            the buttons to set
	 */
	public void setButtons(List<SnappiiButton> buttons) {
		this.buttons = buttons;
	}

}
