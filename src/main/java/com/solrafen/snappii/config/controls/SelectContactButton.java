/*
 * Holds a list of field id and formula pairs for a contact-selection button, filled either
 * directly or from a JSON array. The list is null until setFields or setFieldsFromJsonArray is
 * called. FieldValue is the plain pair type the list holds.
 */
package com.solrafen.snappii.config.controls;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class SelectContactButton extends SnappiiButton {
    public static final String FIELD_ID = "fieldId";
    public static final String FIELD_FORMULA = "formula";
    public static final String FIELD_LIST = "filedList";

    public static final String TAG = SelectContactButton.class.getName();

    private List<FieldValue> fields;

    public SelectContactButton(SnappiiButton button) {
        super(button);
    }

    public List<FieldValue> getFields() {
        return fields;
    }

    public void setFields(List<FieldValue> fields) {
        this.fields = fields;
    }

    /**
     * Replaces any existing list. Each array item must be an object with fieldId and formula keys.
     * An item that lacks either key, or is not an object, throws inside the loop; it is logged as
     * a warning and skipped, so the result can be shorter than the array, or empty.
     */
    public void setFieldsFromJsonArray(JsonArray fieldsListJson) {
        fields = new ArrayList<FieldValue>();
        for (JsonElement item : fieldsListJson) {
            try {
                FieldValue field = new FieldValue();
                field.setFieldId(item.getAsJsonObject().get(FIELD_ID).getAsString());
                field.setFormula(item.getAsJsonObject().get(FIELD_FORMULA).getAsString());
                fields.add(field);
            } catch (Exception ex) {
                Log.w(TAG, ex.getMessage());
            }
        }
    }

    public static class FieldValue {
        private String fieldId;
        private String formula;

        public String getFieldId() {
            return fieldId;
        }

        public void setFieldId(String fieldId) {
            this.fieldId = fieldId;
        }

        public String getFormula() {
            return formula;
        }

        public void setFormula(String formula) {
            this.formula = formula;
        }
    }
}
