/*
 * Adds to a document value the path of a preview image and the list of filled PDF form fields.
 * copyTo gives the clone its own field list; createEmpty and clone create instances through the
 * no-argument constructor.
 */
package com.solrafen.snappii.values;

import com.solrafen.snappii.ui.view.PDFForms.PdfField;

import java.util.ArrayList;
import java.util.List;

/**
 * PDF form value: the path of the PDF, the path of its preview image and the filled form fields.
 */
public class SPdfFormValue extends SDocumentValue {

    private String previewPath;
    /**
     * Starts empty; copyTo copies the list, but the PdfField objects inside are shared with the
     * clone.
     */
    private List<PdfField> pdfFormFields = new ArrayList<PdfField>();

    public SPdfFormValue() {
    }

    public SPdfFormValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(SPdfFormValue other) {
        super.copyTo(other);
        other.previewPath = previewPath;
        other.pdfFormFields = new ArrayList<PdfField>(pdfFormFields);
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }

    public List<PdfField> getPdfFormFields() {
        // Returns the live list, so changes by the caller change this value.
        return pdfFormFields;
    }

    public void setPdfFormFields(List<PdfField> pdfFormFields) {
        // Stores the given list itself, without copying it.
        this.pdfFormFields = pdfFormFields;
    }

    public static SPdfFormValue createEmpty() {
        SPdfFormValue value = new SPdfFormValue();
        value.setEmpty(true);
        return value;
    }

    @Override
    public SPdfFormValue clone(String newControlId) {
        SPdfFormValue cloned = new SPdfFormValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
