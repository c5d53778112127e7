/*
 * Kinds of PDF form field; each gets its own editor view.
 */
package com.solrafen.snappii.ui.view.PDFForms;

public enum FieldType {
    TEXT,
    CHECKBOX,
    SIGNATURE
}
