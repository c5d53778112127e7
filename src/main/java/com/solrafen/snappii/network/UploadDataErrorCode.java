/*
 * Error kinds a data upload can end with, where NONE means no error.
 */
package com.solrafen.snappii.network;

public enum UploadDataErrorCode {
	NONE, TOKEN_EXPIRED, DUBLICATE_COLUMN, NO_COLUMN, INCORRECT_FILE_FORMAT, INCORRECT_COLUMN_FORMAT
}
