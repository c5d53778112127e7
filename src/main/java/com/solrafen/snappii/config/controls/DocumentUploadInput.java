/*
 * Holds the settings of a document upload control: document type, import flag, cloud storage,
 * target field ids, whether actions show for added elements, and help-message options. Nothing is
 * parsed here; every value comes in through setters. getFieldId reports the URL field id, so code
 * that reads fields through HasFieldId sees the URL field, not the image field.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.HelpMessageMode;

public class DocumentUploadInput extends FormInput implements HasFieldId {
    /**
     * Stays null until setDocumentType is called.
     */
    private DocumentUploadInput.DocumentType documentType;
    private boolean useForImport;
    private String cloudStorage;

    /**
     * Starts at FieldId.EMPTY rather than null, so getFieldId returns a non-null value before any
     * setter is called.
     */
    private FieldId urlFieldId = FieldId.EMPTY;

    private FieldId imageFieldId = FieldId.EMPTY;

    private boolean showActionForAddedElements = false;

    /**
     * A null value means no help-message mode has been set.
     */
    private HelpMessageMode helpMessageMode = null;
    private String helpMessageUrl = "";

    /**
     * Builds a control with no parent, through the superclass's no-argument constructor.
     */
    public DocumentUploadInput() {
    }

    public DocumentUploadInput(SnappiiButton parent) {
        super(parent);
    }


    public String getCloudStorage() {
        return cloudStorage;
    }

    public void setCloudStorage(String cloudStorage) {
        this.cloudStorage = cloudStorage;
    }

    public FieldId getUrlFieldId() {
        return urlFieldId;
    }

    public void setUrlFieldId(FieldId urlFieldId) {
        this.urlFieldId = urlFieldId;
    }

    public DocumentUploadInput.DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(DocumentUploadInput.DocumentType documentType) {
        this.documentType = documentType;
    }

    public enum DocumentType {
        INVALID,
        PDF,
    }

    public boolean isUseForImport() {
        return useForImport;
    }

    public void setUseForImport(boolean useForImport) {
        this.useForImport = useForImport;
    }

    public FieldId getImageFieldId() {
        return imageFieldId;
    }

    public void setImageFieldId(FieldId imageFieldId) {
        this.imageFieldId = imageFieldId;
    }

    @Override
    public FieldId getFieldId() {
        // The URL field, not the image field, serves as this control's field id.
        return getUrlFieldId();
    }

    public boolean isShowActionForAddedElements() {
        return showActionForAddedElements;
    }

    public void setShowActionForAddedElements(boolean showActionForAddedElements) {
        this.showActionForAddedElements = showActionForAddedElements;
    }

    public HelpMessageMode getHelpMessageMode() {
        return helpMessageMode;
    }

    public void setHelpMessageMode(HelpMessageMode helpMessageMode) {
        this.helpMessageMode = helpMessageMode;
    }

    public String getHelpMessageUrl() {
        return helpMessageUrl;
    }

    public void setHelpMessageUrl(String helpMessageUrl) {
        this.helpMessageUrl = helpMessageUrl;
    }
}
