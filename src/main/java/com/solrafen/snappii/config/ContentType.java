/*
 * Kinds of content: image, audio, video, PDF report, or UNKNOWN.
 */
package com.solrafen.snappii.config;

public enum ContentType {
	UNKNOWN, IMAGE, AUDIO, VIDEO, PDF_REPORT
}
