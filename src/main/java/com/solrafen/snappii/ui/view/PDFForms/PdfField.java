package com.solrafen.snappii.ui.view.PDFForms;

import java.io.Serializable;
import java.util.Map;

/**
 * A field placed on a page of a PDF form. The rect is in PDF points from the page's top left
 * corner. For a signature the value is the path of the signature image; for a checkbox it equals
 * enableValue when ticked.
 */
public class PdfField implements Serializable {
    public String name;
    public FieldType itemType;
    public String value;
    public String enableValue;
    public Map<String, String> additionalValues;
    public int page;
    public float x;
    public float y;
    public float width;
    public float height;

    public PdfField copy() {
        PdfField field = new PdfField();
        field.name = name;
        field.itemType = itemType;
        field.value = value;
        field.enableValue = enableValue;
        field.additionalValues = additionalValues;
        field.page = page;
        field.x = x;
        field.y = y;
        field.width = width;
        field.height = height;
        return field;
    }
}
