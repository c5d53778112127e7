/*
 * Reads one PDF-field-to-data-source mapping from JSON: the PDF field name, the data source field
 * and its type. dontUse marks mappings that callers should skip.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

public class PdfFormDataMapping extends DataMapping {

    private String fieldType;

    public static final String SIGNATURE_FIELD_ID = "signatureField";

    /**
     * All three keys, "pdfField", "dsField" and "dsFieldType", must be present, since each is read
     * without a check.
     */
    public static PdfFormDataMapping fromJson(JsonObject dataMappingJson) {
        PdfFormDataMapping pdfFormDataMapping = new PdfFormDataMapping();
        pdfFormDataMapping.setInputFieldId(dataMappingJson.get("pdfField").getAsString());
        pdfFormDataMapping.setFieldId(dataMappingJson.get("dsField").getAsString());
        pdfFormDataMapping.setFieldType(dataMappingJson.get("dsFieldType").getAsString());

        return pdfFormDataMapping;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * True only when the data source field equals "_dontuse_" exactly; PdfFormControl drops such
     * mappings.
     */
    public boolean dontUse() {
        return "_dontuse_".equals(getFieldId());
    }
}
