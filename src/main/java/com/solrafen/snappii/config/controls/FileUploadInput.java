/*
 * Configures a spreadsheet upload that imports rows into a data source. parseFromJson reads the
 * data source id, document type, add mode and the mappings from formula fields to data source
 * fields. A type lookup goes from getFieldDataType through getFieldIdByFormulaField to
 * getDataTypeByFieldId, which reads the field's type from the application config when called.
 * getDataTypeByFieldType then maps that type name to a DataType.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.DataSource;

import java.util.ArrayList;
import java.util.List;

public class FileUploadInput extends FormInput {
	private static final String ADD_TYPE_OVERWRITE = "overwrite";
	private static final String ADD_TYPE_APPEND = "append";

	public enum DocumentType {
		XLS,
        NOT_DEFINED
	}

	public enum AddType {
		OVERWRITE,
		APPEND
	}

	/**
	 * Null when "documentType" is missing from the JSON.
	 */
	private DocumentType documentType;

	/**
	 * Id of the DataSource.
	 */
	private int datasourceId;

	/**
	 * Null until "fieldsMapping" is parsed or set. getFieldIdByFormulaField loops over it with no
	 * check, so it must be non-null before a lookup with non-empty input.
	 */
	private List<DataMapping> fieldsMappings;

	/**
	 * Null when "addType" is missing or is neither "append" nor "overwrite".
	 */
	private AddType addType;

	public FileUploadInput(SnappiiButton parent) {
		super(parent);
	}

	public FileUploadInput(SnappiiButton parent, JsonObject json, Config config) {
		// Only the parent goes to the superclass; the JSON is read here alone.
		super(parent);
		parseFromJson(json, config);
	}

	private void parseFromJson(JsonObject json, Config config) {
		if (json.get("dataSourceId") != null) {
			datasourceId = json.get("dataSourceId").getAsInt();
		}

		if(json.get("documentType") != null) {
            // Only the exact, case-sensitive "XLS" gives XLS; any other string gives NOT_DEFINED.
            documentType = json.get("documentType").getAsString().equals("XLS") ? DocumentType.XLS : DocumentType.NOT_DEFINED;
		}

		JsonElement jsonAddType = json.get("addType");
		if (jsonAddType != null) {
			switch (jsonAddType.getAsString()) {
				case ADD_TYPE_APPEND:
					addType = AddType.APPEND;
					break;
				case ADD_TYPE_OVERWRITE:
					addType = AddType.OVERWRITE;
					break;
			}
		}

		JsonElement fieldsMapping = json.get("fieldsMapping");
		if (fieldsMapping != null) {
			List<JsonObject> dataMappings = new ArrayList<>();
			// Accepts an array of objects or a single object; any other JSON kind gives an empty
			// mapping list.
			if (fieldsMapping.isJsonArray()) {
				JsonArray jsonArray = fieldsMapping.getAsJsonArray();
				for (int i = 0; i < jsonArray.size(); i++) {
					JsonObject jsonObjectItem = jsonArray.get(i).getAsJsonObject();
					dataMappings.add(jsonObjectItem);
				}
			} else if (fieldsMapping.isJsonObject()) {
				dataMappings.add(fieldsMapping.getAsJsonObject());
			}
			this.fieldsMappings = parseFieldsMappings(dataMappings, config);
		}
	}

	private List<DataMapping> parseFieldsMappings(List<JsonObject> dataMappingsJson, Config config) {
		List<DataMapping> dataMappings = new ArrayList<>();

		for (JsonObject dataMappingItemJson : dataMappingsJson) {
			DataMapping dataMappingItem = new DataMapping();
			if (dataMappingItemJson.get("formulaField") != null) {
				String inputFieldId = dataMappingItemJson.get("formulaField").getAsString();
				dataMappingItem.setInputFieldId(inputFieldId);
			}

			if (dataMappingItemJson.get("dataSourceField") != null) {
				// Removes every angle bracket, so "<price>" becomes "price". A missing key leaves
				// that property of the mapping unset.
				String fieldId = dataMappingItemJson.get("dataSourceField").getAsString().replace("<", "").replace(">", "");
				dataMappingItem.setFieldId(fieldId);
			}

			dataMappings.add(dataMappingItem);
		}

		return dataMappings;
	}

	public AddType getAddType() {
		return addType;
	}

	public void setAddType(AddType addType) {
		this.addType = addType;
	}

	public int getDatasourceId() {
		return datasourceId;
	}

	public void setDatasourceId(int datasourceId) {
		this.datasourceId = datasourceId;
	}

	public DocumentType getDocumentType() {
		return documentType;
	}

	public void setDocumentType(DocumentType documentType) {
		this.documentType = documentType;
	}

	public List<DataMapping> getFieldsMappings() {
		return fieldsMappings;
	}

	public void setFieldsMappings(List<DataMapping> fieldsMappings) {
		this.fieldsMappings = fieldsMappings;
	}

	/**
	 * Empty input returns "" without reading the mappings. Otherwise the first mapping whose input
	 * field id matches wins, and no match returns "".
	 */
	public String getFieldIdByFormulaField(String formulaField) {
		if (!formulaField.isEmpty()) {
			for (DataMapping item : getFieldsMappings()) {
				if (formulaField.equals(item.getInputFieldId())) {
					return item.getFieldId();
				}
			}
		}

		return "";
	}

	public DataType getFieldDataType(String formulaField) {
		String fieldId = getFieldIdByFormulaField(formulaField);
		// Null means the formula field has no mapping.
		return fieldId.isEmpty() ? null : getDataTypeByFieldId(fieldId);
	}

	public DataType getDataTypeByFieldId(String fieldId) {
		if (fieldId.isEmpty()) {
			return null;
		}

		Config config = SnappiiApplication.getConfig();
		DataSource dataSource = config.getDataSourceById(datasourceId);

		// The data source is fetched from the current application config using the stored
		// datasourceId.
		String fieldType = dataSource.getFieldById(fieldId).getFieldType();

		return getDataTypeByFieldType(fieldType);
	}

	/**
	 * Differs from DataType.dataFieldToDataType: "location" gives NUMBER, "address" gives EMAIL,
	 * and an unknown type gives null instead of TEXT.
	 */
	private DataType getDataTypeByFieldType(String fieldType) {
		DataType result;
		switch (fieldType) {
			case "numeric": result = DataType.NUMBER; break;
			case "text": result = DataType.TEXT; break;
			case "date": result = DataType.DATE; break;
			case "time": result = DataType.TIME; break;
			case "datetime": result = DataType.DATETIME; break;
			case "boolean": result = DataType.BOOLEAN; break;
			case "location": result = DataType.NUMBER; break;
			case "address": result = DataType.EMAIL; break;
			default: result = null; break;
		}

		return result;
	}
}
