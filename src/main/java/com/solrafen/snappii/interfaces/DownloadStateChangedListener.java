/*
 * Notified when a download begins and when it ends, with a success flag.
 */
package com.solrafen.snappii.interfaces;

public interface DownloadStateChangedListener {
	void downloadStarted();

	void downloadFinished(boolean success);
}
