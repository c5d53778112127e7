package com.solrafen.snappii.config.controls;

/**
 * Recording quality of audio and video inputs. The ordinal is passed on as the MediaStore quality,
 * so LOW must stay 0 and HIGH 1.
 */
public enum RecordQuality {
	LOW,
	HIGH;

	/**
	 * "high" in any case gives HIGH; every other value gives LOW.
	 */
	public static RecordQuality fromString(String value) {
		return "high".equalsIgnoreCase(value) ? HIGH : LOW;
	}
}
