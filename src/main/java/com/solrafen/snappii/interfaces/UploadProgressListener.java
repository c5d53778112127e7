/*
 * Reports upload start, cancel and finish events, plus progress in transferred and total bytes.
 */
package com.solrafen.snappii.interfaces;

public interface UploadProgressListener {
	enum UploadEvent { STARTED, CANCELED, FINISHED }

	void uploadEvent(UploadEvent event);

	void uploadProgressChanged(long bytesTransferred, long totalBytes);
}
