/*
 * A SnappiiButton that carries a URL, a FieldId and a second image URL, each set and read through
 * plain accessors.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

public class PDFButton extends SnappiiButton {

    private static final String TAG = PDFViewerControl.class.getName();

    /**
     * Starts empty rather than null, so readers can skip a null check until a caller sets null.
     */
    private String url = "";
    /**
     * Defaults to FieldId.EMPTY when no field is bound.
     */
    private FieldId fieldId = FieldId.EMPTY;

    public PDFButton(SnappiiButton ctrl) {
        super(ctrl);
    }

    public PDFButton(String id) {
        setControlId(id);
    }

    public FieldId getFieldId() {
        return fieldId;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Unlike url, this starts as null until setImageUrl2 is called.
     */
    private String imageUrl2;

    public void setImageUrl2(String imageUrl2) {
        this.imageUrl2 = imageUrl2;
    }

    public String getImageUrl2() {
        return imageUrl2;
    }

}
