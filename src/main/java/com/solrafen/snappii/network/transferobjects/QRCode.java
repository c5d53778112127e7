/*
 * Plain holder for one QR code entry's tag and content; neither field is validated, and both stay
 * null until set.
 */
package com.solrafen.snappii.network.transferobjects;

/**
 * One entry of the getQRCodes reply.
 */
public class QRCode {
	private String tag;
	private String content;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
