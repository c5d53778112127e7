/*
 * Models a two-state input read from a JSON control description: the base LoginSignUpInput
 * constructor reads the shared keys, then parseFromJson reads the keys specific to this input. The
 * input type is read first because it chooses which pair comes next. DEFAULT reads the yes and no
 * labels, CHECKBOX reads the yes and no images, and the pair not chosen keeps its empty-string
 * default. Both types then read the yes and no values that stand for the two states. The field id
 * is never read from JSON here; it stays FieldId.EMPTY until setFieldId is called.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.FieldId;

public class BooleanInput extends LoginSignUpInput implements HasFieldId {

    private static final String YES_LABEL_KEY = "yesLabel";
    private static final String NO_LABEL_KEY = "noLabel";
    private static final String YES_VALUE_KEY = "yesValue";
    private static final String NO_VALUE_KEY = "noValue";
    private static final String BOOLEAN_INPUT_TYPE_KEY = "booleanInputType";
    private static final String NO_IMAGE_KEY = "noImage";
    private static final String YES_IMAGE_KEY = "yesImage";

    public enum BooleanInputType {DEFAULT, CHECKBOX}

    private String yesLabel = "";
    private String noLabel = "";
    private String yesValue = "";
    private String noValue = "";
    private FieldId fieldId = FieldId.EMPTY;
    private String noImage = "";
    private String yesImage = "";
    /**
     * DEFAULT unless booleanInputType is present and equals one of the two strings that setType
     * accepts.
     */
    private BooleanInputType type = BooleanInputType.DEFAULT;

    public BooleanInput(SnappiiButton button) {
        super(button);
    }

    /**
     * yesValue and noValue are required, plus the label or image pair for the chosen type. A
     * missing key makes json.get return null, and the getAsString call then throws out of the
     * constructor.
     */
    public BooleanInput(SnappiiButton snappiiButton, JsonObject json) {
        super(snappiiButton, json);
        parseFromJson(json);
    }


    private void parseFromJson(JsonObject json) {
        // Read before the switch because the type decides which keys follow. With the key absent
        // the type stays DEFAULT, so the labels are expected.
        JsonElement jsonType = json.get(BOOLEAN_INPUT_TYPE_KEY);
        if (jsonType != null)
            setType(jsonType.getAsString());

        switch (getType()) {
            case DEFAULT:
                setYesLabel(json.get(YES_LABEL_KEY).getAsString());
                setNoLabel(json.get(NO_LABEL_KEY).getAsString());
                break;
            case CHECKBOX:
                setYesImage(json.get(YES_IMAGE_KEY).getAsString());
                setNoImage(json.get(NO_IMAGE_KEY).getAsString());
                break;
        }

        setYesValue(json.get(YES_VALUE_KEY).getAsString());
        setNoValue(json.get(NO_VALUE_KEY).getAsString());
    }

    public String getYesLabel() {
        return yesLabel;
    }

    public void setYesLabel(String yesLabel) {
        this.yesLabel = yesLabel;
    }

    public String getNoLabel() {
        return noLabel;
    }

    public void setNoLabel(String noLabel) {
        this.noLabel = noLabel;
    }

    public String getYesValue() {
        return yesValue;
    }

    public void setYesValue(String yesValue) {
        this.yesValue = yesValue;
    }

    public String getNoValue() {
        return noValue;
    }

    public void setNoValue(String noValue) {
        this.noValue = noValue;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }
    /**
     * Matching is exact and case-sensitive: "checkbox" selects CHECKBOX, while "Checkbox" or any
     * other unknown string leaves the current type unchanged. type must be non-null.
     */
    public void setType(String type) {
        if( type.equals("default") )
            this.type = BooleanInputType.DEFAULT;
        else if( type.equals("checkbox") )
            this.type = BooleanInputType.CHECKBOX;
    }

    public BooleanInputType getType() {
        return type;
    }

    public String getNoImage() {
        return noImage;
    }

    public void setNoImage(String noImage) {
        this.noImage = noImage;
    }

    public String getYesImage() {
        return yesImage;
    }

    public void setYesImage(String yesImage) {
        this.yesImage = yesImage;
    }

}
