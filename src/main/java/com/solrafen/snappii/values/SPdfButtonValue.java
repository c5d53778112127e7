/*
 * Adds to an image value the URL of a PDF and two button image URLs, one for before the PDF is
 * loaded and one for after. copyTo copies the three URLs after the superclass copy, and clone uses
 * it and then sets the new id.
 */
package com.solrafen.snappii.values;

/**
 * PDF button value: the PDF url and the button images shown before and after the PDF is loaded.
 */
public class SPdfButtonValue extends SImageValue {

    /**
     * Address of the PDF the button opens.
     */
    private String pdfUrl;
    private String loadedImageUrl;
    /**
     * Image used while the PDF is not yet loaded.
     */
    private String notLoadedImageUrl;

    public SPdfButtonValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(SPdfButtonValue other) {
        super.copyTo(other);
        other.pdfUrl = pdfUrl;
        other.loadedImageUrl = loadedImageUrl;
        other.notLoadedImageUrl = notLoadedImageUrl;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getLoadedImageUrl() {
        return loadedImageUrl;
    }

    public void setLoadedImageUrl(String loadedImageUrl) {
        this.loadedImageUrl = loadedImageUrl;
    }

    public String getNotLoadedImageUrl() {
        return notLoadedImageUrl;
    }

    public void setNotLoadedImageUrl(String notLoadedImageUrl) {
        this.notLoadedImageUrl = notLoadedImageUrl;
    }

    @Override
    public SPdfButtonValue clone(String newControlId) {
        SPdfButtonValue cloned = new SPdfButtonValue(newControlId);
        copyTo(cloned);
        // Set after copyTo so the new id replaces any copied one.
        cloned.setControlId(newControlId);
        return cloned;
    }
}
