package com.solrafen.snappii.ui.view.PDFForms;

/**
 * What the document lets the user do.
 */
public class PdfPermissions {
    public boolean allowCreateFormFields = true;
}
