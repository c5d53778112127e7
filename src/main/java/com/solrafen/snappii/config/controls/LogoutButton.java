package com.solrafen.snappii.config.controls;

public class LogoutButton extends SnappiiButton {
	/**
	 * Defaults: general mode is on, the operation name is empty, and consumerId is -1.
	 */
	private boolean generalMode = true;
	private String operationName = "";
	private int consumerId = -1;

	public LogoutButton(SnappiiButton button) {
		super(button);
	}

	/**
	 * Only the control id is set; the other fields keep their defaults.
	 */
	public LogoutButton(String id) {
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

}
