/*
 * Describes a computed field built from a JSON control description: the LoginSignUpInput
 * constructor reads the shared keys, then parseFromJson reads the formula and display settings.
 * The controlType string picks both the result data type and the JSON key that holds the field's
 * id, so number, date-time and text fields each keep their id under a different key. Display
 * options fall back to defaults when absent: visible and framed default to true, alignment to
 * LEFT, and recalculateOnSubmit to false.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.AppColor;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;

import java.util.List;

public class CalculatedField extends LoginSignUpInput implements HasFieldId {
	
	public enum Alignment{
		LEFT, RIGHT, CENTER, JUSTIFY;
	}

    /**
     * Stays null when controlType is none of the three known values, or when the id-only
     * constructor is used.
     */
    private DataType fieldType;
	private String formula = "";
	private String placeHolder = "";
    private List<String> fieldIds;
    private FieldId calculatedFieldId = FieldId.EMPTY;
    private String resultFormula;
    private boolean isVisible;
    private boolean showFrame;
    private Alignment alignment = Alignment.LEFT;
	private AppColor fontColor;
	/**
	 * Already multiplied by the config's vertical scale; 0.0 when the JSON has no fontSize key.
	 */
	private double fontSize;
	private boolean recalculateOnSubmit = false;

	/**
	 * formula and name are required keys: a missing one makes get return null, and the constructor
	 * throws. config is used only to scale fontSize.
	 */
	public CalculatedField(SnappiiButton button, JsonObject jsonObject, Config config) {
		super(button, jsonObject);
		parseFromJson(jsonObject, config);
	}

	/**
	 * Builds an unparsed field with only its control id: no data type, an EMPTY field id, an empty
	 * formula, and isVisible and showFrame false, since only parseFromJson sets them to true.
	 */
	public CalculatedField(String controlId) {
		setControlId(controlId);
	}

	private void parseFromJson(JsonObject jsonObject, Config config) {
        String controlType = jsonObject.get("controlType").getAsString();
        // For a NumberCalculatedField the id comes from numberCalculatedFieldId; without that key
        // the id stays FieldId.EMPTY.
        if("NumberCalculatedField".equals(controlType)) {
            setTypeCalculatedField(DataType.NUMBER);
			if (jsonObject.get("numberCalculatedFieldId") != null) {
				setFieldId(FieldId.parseFromJson(jsonObject, "numberCalculatedFieldId"));
			}
        } else if("DatetimeCalculatedField".equals(controlType)) {
			// resultFormat "date" gives DATE and "time" gives TIME; "datetime", any other value,
			// or no key at all gives DATETIME.
			if( jsonObject.has("resultFormat") ){
				String typeText = jsonObject.get("resultFormat").getAsString();
				if ("date".equals(typeText)){
					setTypeCalculatedField(DataType.DATE);
				} else if ("time".equals(typeText)){
					setTypeCalculatedField(DataType.TIME);
				} else if ("datetime".equals(typeText)){
					setTypeCalculatedField(DataType.DATETIME);
				} else {
					setTypeCalculatedField(DataType.DATETIME);
				}
			}
			else{
				setTypeCalculatedField(DataType.DATETIME);
			}
			if (jsonObject.get("datetimeCalculatedFieldId") != null) {
				setFieldId(FieldId.parseFromJson(jsonObject, "datetimeCalculatedFieldId"));
			}
        } else if("TextCalculatedField".equals(controlType)) {
            setTypeCalculatedField(DataType.TEXT);
			if (jsonObject.get("textCalculatedFieldId") != null) {
				setFieldId(FieldId.parseFromJson(jsonObject, "textCalculatedFieldId"));
			}
        }

        // Read after the type branch for every controlType, so an unknown type still needs formula
        // and name.
        setFormula(jsonObject.get("formula").getAsString());
		setName(jsonObject.get("name").getAsString());
		if (jsonObject.get("parameterName") != null) {
			setParameterName(jsonObject.get("parameterName").getAsString());
		}
		if( jsonObject.get("placeHolder") != null )
			setPlaceHolder(jsonObject.get("placeHolder").getAsString());

		// Flags arrive as integers: 1 means true and any other number false. Without an isVisible
		// key the field is visible.
		if( jsonObject.get("isVisible") != null )
			setVisible(jsonObject.get("isVisible").getAsInt() == 1);
		else
			setVisible(true);
		// Applied only when the key is present; otherwise this method makes no change to sharing.
		if( jsonObject.get("isSharingEnabled") != null )
			setSharingEnabled(jsonObject.get("isSharingEnabled").getAsInt() == 1);

		if( jsonObject.get("frameShown") != null) {
			setShowFrame(jsonObject.get("frameShown").getAsInt() == 1);
		}
		else {
			setShowFrame(true);
		}
		if( jsonObject.get("fontSize") != null ) {
			// Example: fontSize 14 with a scaleY of 1.5 stores 21.0.
			setFontSize(jsonObject.get("fontSize").getAsDouble()*config.getScaleY());
		}
		if( jsonObject.get("color") != null ) {
			setFontColor(Config.jsonToAppColor(jsonObject.get("color").getAsJsonObject()));
		}
		// An unknown alignment string falls back to LEFT, the same value the field keeps when the
		// key is absent.
		if( jsonObject.get("alignment") != null ) {
			String alignment = jsonObject.get("alignment").getAsString();
			if ("left".equals(alignment)) {
				setAlignment(Alignment.LEFT);
			} else if ("right".equals(alignment)) {
				setAlignment(Alignment.RIGHT);
			} else if ("center".equals(alignment)) {
				setAlignment(Alignment.CENTER);
			} else if ("justify".equals(alignment)) {
				setAlignment(Alignment.JUSTIFY);
			} else {
				setAlignment(Alignment.LEFT);
			}
		}
		// A value of 1 turns recalculation on submit on; without the key it stays false.
		if( jsonObject.has("recalculateOnSubmit")){
			recalculateOnSubmit = ( jsonObject.get("recalculateOnSubmit").getAsInt() == 1);
		}
	}

	/**
	 * Returns the id read from the type-specific key, or FieldId.EMPTY if none was given.
	 */
	@Override
	public FieldId getFieldId() {
		return calculatedFieldId;
	}

	/**
	 * Protected, so outside subclasses and this package the id is set only by parsing.
	 */
	protected void setFieldId(FieldId calculatedFieldId) {
		this.calculatedFieldId = calculatedFieldId;
	}

	public String getPlaceHolder() {
		return placeHolder;
	}

	public void setPlaceHolder(String placeHolder) {
		this.placeHolder = placeHolder;
	}

	public void setFormula(String formula){
		this.formula = formula;
	}

	public String getFormula(){
		return formula;
	}
    public String getResultFormula() {
        return resultFormula;
    }
    public void setResultFormula(String resultFormula) {
        this.resultFormula = resultFormula;
    }
    public boolean isVisible() {
        return isVisible;
    }
    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }
    public DataType getFieldType() {
        return fieldType;
    }
    public void setTypeCalculatedField(DataType typeCalculatedField) {
        this.fieldType = typeCalculatedField;
    }

    public boolean isShowFrame() {
        return showFrame;
    }

    public void setShowFrame(boolean showFrame) {
        this.showFrame = showFrame;
    }

	public AppColor getFontColor() {
		return fontColor;
	}

	public void setFontColor(AppColor fontColor) {
		this.fontColor = fontColor;
	}

	public double getFontSize() {
		return fontSize;
	}

	public void setFontSize(double fontSize) {
		this.fontSize = fontSize;
	}

    public Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

	public boolean isRecalculateOnSubmit() {
		return recalculateOnSubmit;
	}
}
