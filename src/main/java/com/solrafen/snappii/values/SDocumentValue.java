package com.solrafen.snappii.values;

/**
 * Base of document values: the path of the document file.
 */
public abstract class SDocumentValue extends SFileValue {

    public SDocumentValue() {
    }

    public SDocumentValue(String controlId) {
        super(controlId);
    }
}
