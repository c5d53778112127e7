/*
 * Builds a table selection control from its JSON config. The constructor reads the display type
 * (full screen or frame), the selection mode, the checkbox side, the submit data source and the
 * field mappings. Field ids in the mappings have their angle brackets stripped. The control type
 * is set before the mappings are read, because it decides which JSON key gives each mapping's
 * input field. Static helpers let callers spot this control either directly or as the only child
 * of another button.
 */
package com.solrafen.snappii.config.controls;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

import java.util.ArrayList;
import java.util.List;

public class TableSelectionControl extends AdvancedListControl{
	
	public enum InputMode{SINGLE, MULTIPLE, DATA_MAPPING}

	private List<TableSelectionDataMapping> fields;
	private InputMode inputMode;
	private boolean isRightCheckBox;
	private int submitDataSourceId;
	private boolean allowCreateNewRows;
	private boolean selectAllOnLoad = false;
	private boolean disablePaging = false;

	/**
	 * True when b is a TableSelectionControl, or when b has exactly one child and that child is
	 * one.
	 */
	public static boolean isTableSelectionControl(SnappiiButton b) {
		return (b instanceof TableSelectionControl) ||
				(b.getControls() != null && b.getControls().size() == 1 && b.getControls().get(0) instanceof TableSelectionControl);
	}

	/**
	 * Casts the first child without checking it, so call this only after isTableSelectionControl
	 * has matched the wrapper case.
	 */
	public static TableSelectionControl getTableSelectionControl(SnappiiButton b) {
		return (TableSelectionControl)b.getControls().get(0);
	}

	public TableSelectionControl(SnappiiButton node, JsonObject control, Config config) {
		super(node, control, config);

		if(control.get("submitDataSourceId") != null){
			// The string "_nodata_" maps to -248, and any other value must parse as an int. When
			// the key is absent the id stays at 0.
			submitDataSourceId = "_nodata_".equals(control.get("submitDataSourceId").getAsString())?-248:control.get("submitDataSourceId").getAsInt();
		}


		if(control.get("tableInput") != null) {
			setTableInputId(control.get("tableInput").getAsString());	
		} 
		
		// The tableSelectionType key must be present. "button", in any case, gives FULL_SCREEN;
		// every other value gives FRAME.
		if("button".equalsIgnoreCase(control.get("tableSelectionType").getAsString())) {
			setControlType(ControlType.FULL_SCREEN);
		} else {
			setControlType(ControlType.FRAME);
		}
		
		// "Multiple" or "Single", in any case, pick those modes; any other value falls through to
		// DATA_MAPPING.
		if("Multiple".equalsIgnoreCase(control.get("mode").getAsString())) {
			inputMode = InputMode.MULTIPLE;
		} else if("Single".equalsIgnoreCase(control.get("mode").getAsString())){
			inputMode = InputMode.SINGLE;
		} else {
			inputMode = InputMode.DATA_MAPPING;
		}
		
		
		if(control.get("checkBoxPosition") != null) {
			// Only "right" puts the checkbox on the right. A missing key leaves it false, which is
			// the left side.
			isRightCheckBox = "right".equalsIgnoreCase(control.get("checkBoxPosition").getAsString());
		}
		fields = new ArrayList<TableSelectionDataMapping>();
		JsonArray mapping = control.getAsJsonArray("dataMapping");
		if (mapping != null) {
			for (JsonElement elem : mapping) {
				try {
					TableSelectionDataMapping tmp = new TableSelectionDataMapping();


					// Strips every '<' and '>', so "<Price>" becomes "Price".
					tmp.setFieldId(elem.getAsJsonObject().get("dataSourceField").getAsString().replace("<","").replace(">",""));
					// Frame controls take the input field from "controlId" and full-screen ones
					// from "inputField", which is why the control type must be set first.
					if(getControlType() == ControlType.FRAME) {
						if (elem.getAsJsonObject().get("controlId") != null){
							tmp.setInputFieldId(elem.getAsJsonObject().get("controlId").getAsString().replace("<","").replace(">",""));
						}
					} else if (elem.getAsJsonObject().get("inputField") != null) {
						tmp.setInputFieldId(elem.getAsJsonObject().get("inputField").getAsString().replace("<","").replace(">",""));
					}

					if (elem.getAsJsonObject().get("needSubmit") != null) {
						// Only the value 1 marks the field for submit.
						tmp.setSubmit(elem.getAsJsonObject().get("needSubmit").getAsInt() == 1);
					}


					if (elem.getAsJsonObject().get("submitDataSourceField") != null) {
						tmp.setSubmitFieldId(elem.getAsJsonObject().get("submitDataSourceField").getAsString().replace("<","").replace(">",""));
					}
					fields.add(tmp);
				} catch(Exception ex) {
					// A malformed entry is logged and skipped; entries already parsed are kept.
					Log.w(TAG, ex.getMessage());
				}
			}
		}

		// These entries are appended after the dataMapping ones and need both keys, or they are
		// skipped.
		JsonArray fieldsMapping = control.getAsJsonArray("fieldsMapping");
		if (fieldsMapping != null) {
			for (JsonElement elem : fieldsMapping) {
				try {
					TableSelectionDataMapping tmp = new TableSelectionDataMapping();
					tmp.setFieldId(elem.getAsJsonObject().get("dataSourceField").getAsString().replace("<","").replace(">",""));
					tmp.setInputFieldId(elem.getAsJsonObject().get("inputField").getAsString().replace("<","").replace(">",""));
					fields.add(tmp);
				} catch(Exception ex) {
					Log.w(TAG, ex.getMessage());
				}	
			}
		}

		// Each flag is reset to false, then set true only when its key holds 1.
		allowCreateNewRows = false;
		if(control.has("allowCreateNewRows")){
			allowCreateNewRows = control.get("allowCreateNewRows").getAsInt() == 1;
			Log.d(TAG, "allowCreateNewRows: " + control.get("allowCreateNewRows").getAsInt());
		}
		selectAllOnLoad = false;
		if (control.has("selectedByDefault")) {
			selectAllOnLoad = (control.get("selectedByDefault").getAsInt() == 1);
		}
		disablePaging = false;
		if (control.has("showAll")) {
			disablePaging = (control.get("showAll").getAsInt() == 1);
		}

	}

	public InputMode getInputMode() {
		return inputMode;
	}

	public void setInputMode(InputMode inputMode) {
		this.inputMode = inputMode;
	}

	public List<TableSelectionDataMapping> getFields() {
		return fields;
	}

	public void setFields(List<TableSelectionDataMapping> fields) {
		this.fields = fields;
	}

	public boolean isRightCheckBox() {
		return isRightCheckBox;
	}

	public void setRightCheckBox(boolean isRightCheckBox) {
		this.isRightCheckBox = isRightCheckBox;
	}

	public int getSubmitDataSourceId() {
		return submitDataSourceId;
	}

	public void setSubmitDataSourceId(int submitDataSourceId) {
		this.submitDataSourceId = submitDataSourceId;
	}

	public boolean isAllowCreateNewRows() {
		return allowCreateNewRows;
	}

	public void setAllowCreateNewRows(boolean allowCreateNewRows) {
		this.allowCreateNewRows = allowCreateNewRows;
	}

	public boolean isSelectAllOnLoad() {
		return selectAllOnLoad;
	}

	public boolean isDisablePaging() {
		return disablePaging;
	}
}
