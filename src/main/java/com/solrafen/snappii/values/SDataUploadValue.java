/*
 * Holds what a data upload control carries on top of an image value: the loaded file path, the add
 * and document types from FileUploadInput, and a map from field id to formula result. clone makes
 * a new instance, has copyTo fill it through the superclass chain and then these fields, and sets
 * the new id last.
 */
package com.solrafen.snappii.values;

import com.solrafen.snappii.config.controls.FileUploadInput;

import java.util.HashMap;

/**
 * Data upload button value: the chosen file, how its rows are added to the data source, and the
 * field values calculated by the control's formulas.
 */
public class SDataUploadValue extends SImageValue {

    private String loadedPath;
    private FileUploadInput.AddType addType;
    private FileUploadInput.DocumentType documentType;
    /**
     * Field id to calculated value; copyTo gives a clone its own map, so later puts on either
     * object do not reach the other.
     */
    private HashMap<String, String> fieldsMapping = new HashMap<String, String>();

    public SDataUploadValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(SDataUploadValue other) {
        super.copyTo(other);
        other.loadedPath = loadedPath;
        other.addType = addType;
        other.documentType = documentType;
        other.fieldsMapping = new HashMap<String, String>(fieldsMapping);
    }

    public String getLoadedPath() {
        return loadedPath;
    }

    public void setLoadedPath(String loadedPath) {
        this.loadedPath = loadedPath;
    }

    public FileUploadInput.AddType getAddType() {
        return addType;
    }

    public void setAddType(FileUploadInput.AddType addType) {
        this.addType = addType;
    }

    public FileUploadInput.DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(FileUploadInput.DocumentType documentType) {
        this.documentType = documentType;
    }

    /**
     * Returns the live map, not a copy, so a caller's changes alter this value.
     */
    public HashMap<String, String> getFieldsMapping() {
        return fieldsMapping;
    }

    /**
     * Putting a field id that is already present replaces its earlier value.
     */
    public void setFormulasFields(String fieldId, String value) {
        fieldsMapping.put(fieldId, value);
    }

    @Override
    public SDataUploadValue clone(String newControlId) {
        SDataUploadValue cloned = new SDataUploadValue(newControlId);
        copyTo(cloned);
        // Runs after copyTo so the new id replaces any id copyTo carried across.
        cloned.setControlId(newControlId);
        return cloned;
    }
}
