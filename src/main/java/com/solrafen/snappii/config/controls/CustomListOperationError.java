package com.solrafen.snappii.config.controls;

/**
 * Error answer of a custom list operation; code is 0 and needListUpdate false until parsed.
 */
public class CustomListOperationError {
	private int code;
	private String info = "";
	private int consumerClientId;
	private boolean needListUpdate;

	public void setCode(int code) {
		this.code = code;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public void setConsumerClientId(int consumerClientId) {
		this.consumerClientId = consumerClientId;
	}

	public void setNeedListUpdate(boolean needListUpdate) {
		this.needListUpdate = needListUpdate;
	}
}
