/*
 * Implemented by controls that store their value in a data field.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

public interface HasFieldId {
	FieldId getFieldId();
}
