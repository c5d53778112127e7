/*
 * Converts between data-source records and the values held by the app's input controls, and builds
 * the queries that read and update those records. Inbound, fillDataSourceItem takes one field name
 * and raw string at a time, routes system fields to dedicated setters and turns the rest into
 * typed SValue objects through getSValueForField and createSValueForField, which choose a class by
 * the field's type string. getSValues and its private helpers then gather those typed values into
 * per-control values, looking up each mapped field's type in the data source schema. Outbound,
 * getDatasourceValues, the table-selection, PDF-form and custom-command variants flatten control
 * values back into string maps keyed by field id, submit id or control name. All lookups go
 * through the shared Config returned by SnappiiApplication.getConfig(), so it must be loaded
 * before any of these methods run.
 */
package com.solrafen.snappii.database;

import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.DataMapping;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.config.controls.HasFieldId;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.PdfFormDataMapping;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TableSelectionDataMapping;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.config.controls.VideoPlayer;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.PDFForms.FieldType;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.Aggregates;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SAudioValue;
import com.solrafen.snappii.values.SBooleanValue;
import com.solrafen.snappii.values.SCalendarValue;
import com.solrafen.snappii.values.SCodeValue;
import com.solrafen.snappii.values.SFileValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SListValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SNumericValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SVideoValue;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static members; the private constructor further down prevents instances.
 */
public final class DataSourceUtils {

	private static final String TAG = DataSourceUtils.class.getName();

	/**
	 * getSValueForField treats a field with this exact name as an aggregate result and builds a
	 * plain text value without consulting the data source schema.
	 */
	public static final String AGGREGATE_RESULT_FIELD_ID = "result";
	/**
	 * Compared directly against the video thumbnail field id in getDatasourceValues, because that
	 * id is a plain string rather than a FieldId with its own isDontUse check.
	 */
	public static final String DONTUSE_FIELD_ID = "_dontuse_";

	/**
	 * Negative codes that tell failure kinds apart; the series runs from -1 to -6, with
	 * ERROR_CUSTOM set apart at -100.
	 */
	public static int ERROR_DATASOURCE = -1;
	public static int ERROR_USER_TOKEN_EXPIRED = -2;
	public static int ERROR_RESPONSE_ERROR = -3;
	public static int ERROR_APPCREATOR_TOKEN_EXPIRED = -4;
	public static int ERROR_RESPONSE_PARSING_ERROR = -5;
	public static int ERROR_CUSTOM_CONSUMER_TOKEN_EXPIRED_OR_MISSING = -6;

	public static int ERROR_CUSTOM = -100;

	/**
	 * Keeps only data sources that have web settings whose OAuth mode is exactly "user"; the
	 * result is a new list and is empty when none match, which hasDataSourceWithOAuth relies on.
	 */
	private static List<DataSource> getDataSourceWithOAuth() {
		ArrayList<DataSource> result = new ArrayList<>();
		for (DataSource dataSource : SnappiiApplication.getConfig().getDataSources()) {
			if (dataSource.getWebSettings() != null && "user".equals(dataSource.getWebSettings().getoAuthMode())) {
				result.add(dataSource);
			}
		}
		return result;
	}

	/**
	 * Returns a copy of the item's value mapped to the button's field
	 */
	public static SValue getValueFromDatasourceItem(DatasourceItem datasourceItem, SnappiiButton snappiiButton) {
		// Stays null when the button has no field id, when the field is flagged dont-use, or when
		// the item or field is missing.
		SValue currentValue = null;
		FieldId fieldId = getDatasourceFieldIdForButton(snappiiButton);
		if (fieldId != null) {
			// A null item leaves the id null, so isDontUse and getId fall back to their
			// data-source-independent forms; the lookup that follows then returns null because the
			// item is null.
			Integer dataSourceId = null;
			if (datasourceItem != null) {
				dataSourceId = datasourceItem.getDataSourceId();
			}
			if (!fieldId.isDontUse(dataSourceId)) {
				String fid;
				if (dataSourceId != null) {
					fid = fieldId.getId(dataSourceId);
				} else {
					fid = fieldId.getId();
				}
				currentValue = getValueFromDSByFiledId(datasourceItem, fid);

				// For a BooleanInput the stored "true" or "false" is replaced by the control's yes
				// or no label on the returned value; any other text is left as it is.
				if (currentValue != null && currentValue instanceof SBooleanValue && snappiiButton instanceof BooleanInput) {
					if ("true".equals(currentValue.getTextValue())) {
						currentValue.setTextValue(((BooleanInput) snappiiButton).getYesValue());
					} else if ("false".equals(currentValue.getTextValue())) {
						currentValue.setTextValue(((BooleanInput) snappiiButton).getNoValue());
					}
				}
			}
		}

		return currentValue;
	}

    /**
     * Returns null for a blank field id or a null item; a field missing from the item is logged at
     * info level and also gives null. A found value is cloned with a fresh guid as its argument.
     */
    public static SValue getValueFromDSByFiledId(DatasourceItem datasourceItem, String fieldId) {
        SValue currentValue = null;
        if (StringUtils.isNotBlank(fieldId) && datasourceItem != null) {
            final Map<String, SValue> values = datasourceItem.getValues();
            currentValue = values.get(fieldId);
            if (currentValue != null) {
                currentValue = currentValue.clone(Utils.guid());
            } else {
                Log.i(TAG, "Field not found: " + fieldId + ". DatasourceId = " + datasourceItem.getDataSourceId());
            }
        }
        return currentValue;
    }

	/**
	 * Asks for the linked record belonging to the parent item and reports through the handler:
	 * exactly one item is passed on, zero items gives onSuccess(null), and two or more give
	 * onError.
	 */
	public static void getOneToOneDatasourceItem(int linkedDataSourceId, DatasourceItem datasourceItem,
	                                             NewSnappiiRequestor requestor, final AsyncHandler<DatasourceItem> handler) {
		SelectDataQuery query = new SelectDataQuery();
		query.setDataSourceId(linkedDataSourceId);
		query.setParentDataSourceItem(datasourceItem);
		try {
			requestor.dataSourceSelect(query, new BaseAsyncHandler<DataSourceSelectResult>() {
				@Override
				public void onSuccess(final DataSourceSelectResult dataSourceSelectResult) {
					List<DatasourceItem> datasourceItems = dataSourceSelectResult.getItems();
					// Traced: a result of 0 items calls onSuccess(null), 1 item passes that item,
					// 3 items raise the "More then 1 record" error.
					if (datasourceItems.size() == 1) {
						handler.onSuccess(datasourceItems.get(0));
					} else if (datasourceItems.size() > 1) {
						handler.onError(new Exception("More then 1 record was return for One_to_One relation"));
					} else if (datasourceItems.size() == 0) {
						handler.onSuccess(null);
					}
				}

				@Override
				public void onError(Exception exception) {
					handler.onError(exception);
				}
			});
		} catch (Exception exception) {
			// An exception thrown while issuing the request is logged and passed to the handler.
			Log.e(TAG, exception.getMessage(), exception);
			handler.onError(exception);
		}
	}

	/**
	 * Builds the same query as the async and sync variants without sending it, for callers that
	 * run it themselves.
	 */
	public static SelectDataQuery getOneToOneDatasourceQuery(int linkedDataSourceId, DatasourceItem datasourceItem) {
		SelectDataQuery query = new SelectDataQuery();
		query.setDataSourceId(linkedDataSourceId);
		query.setParentDataSourceItem(datasourceItem);
		return query;
	}

	/**
	 * Passes a null handler and uses the returned result directly; when the request throws, the
	 * exception is logged and null is returned.
	 */
	public static DataSourceSelectResult getOneToOneDatasourceItemSync(int linkedDataSourceId, DatasourceItem datasourceItem, NewSnappiiRequestor requestor) {
		DataSourceSelectResult result = null;
		SelectDataQuery query = new SelectDataQuery();
		query.setDataSourceId(linkedDataSourceId);
		query.setParentDataSourceItem(datasourceItem);
		try {
			result = requestor.dataSourceSelect(query, null);
		} catch (Exception exception) {
			Log.e(TAG, exception.getMessage(), exception);
		}
		return result;
	}

	/**
	 * Returns null for any button that does not implement HasFieldId, a null button included,
	 * since instanceof is false for null.
	 */
	public static FieldId getDatasourceFieldIdForButton(SnappiiButton button) {
		FieldId result = null;
		if (button instanceof HasFieldId) {
			HasFieldId btnWithField = (HasFieldId) button;
			result = btnWithField.getFieldId();
		}
		return result;
	}

	/**
	 * Chooses the value class from the type string; an unknown type is logged and gives null.
	 * isEmpty starts true and turns false only when content is actually stored, and it is applied
	 * at the end to every type except numeric.
	 */
	public static SValue createSValueForField(final String fieldType, final String fieldName, final String fieldValue) {
		boolean isEmpty = true;
		SValue newValue = null;
		if ("text".equals(fieldType) || "address".equals(fieldType)) {
			newValue = new SValue();
			if (StringUtils.isNotBlank(fieldValue)) {
				newValue.setTextValue(fieldValue);
				isEmpty = false;
			}
		} else if ("numeric".equals(fieldType)) {
			// Numeric text is stored as given, blank included, and its emptiness is left to
			// SNumericValue because the final setEmpty call skips numeric values.
			SNumericValue numericValue = new SNumericValue();
			numericValue.setTextValue(fieldValue);
			newValue = numericValue;
		} else if ("image".equals(fieldType)) {
			SImageValue imageValue = new SImageValue();
			if (StringUtils.isNotBlank(fieldValue)) {
				imageValue.setPath(fieldValue);
				isEmpty = false;
			}
			newValue = imageValue;
		} else if ("audio".equals(fieldType)) {
			SAudioValue audioValue = new SAudioValue();
			if (StringUtils.isNotBlank(fieldValue)) {
				audioValue.setPath(fieldValue);
				isEmpty = false;
			}
			newValue = audioValue;
		} else if ("video".equals(fieldType)) {
			SVideoValue videoValue = new SVideoValue();
			if (StringUtils.isNotBlank(fieldValue)) {
				videoValue.setPath(fieldValue);
				isEmpty = false;
			}
			newValue = videoValue;
		} else if ("location".equals(fieldType)) {
			// Two comma-separated parts are read as latitude and longitude, e.g. "40.7,-74.0".
			// Four parts are read as two numbers written with a decimal comma. Any other count
			// stores no coordinates but still marks the value non-empty. A parse failure yields an
			// empty location.
			if (StringUtils.isNotBlank(fieldValue)) {
				try {
					SLocationValue location = new SLocationValue();

					String[] values = fieldValue.split(",");
					if (values.length == 2) {
						location.setLatitude(Double.parseDouble(values[0]));
						location.setLongitude(Double.parseDouble(values[1]));
					} else if (values.length == 4) {
						// Coordinates written with a comma as decimal separator
						DecimalFormat df = new DecimalFormat();
						// new DecimalFormat() takes the default locale's symbols, so each pair is
						// rejoined with the separator df.parse expects. Example: "40,7,-74,0"
						// splits into "40","7","-74","0"; with '.' as the separator this gives
						// 40.7 and -74.0.
						char decimalSeparator = df.getDecimalFormatSymbols().getDecimalSeparator();
						String lat = values[0] + decimalSeparator + values[1];
						location.setLatitude(df.parse(lat.trim()).doubleValue());

						String lng = values[2] + decimalSeparator + values[3];
						location.setLongitude(df.parse(lng.trim()).doubleValue());
					}
					isEmpty = false;
					newValue = location;
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					newValue = SLocationValue.createEmpty();
				}
			} else {
				newValue = SLocationValue.createEmpty();
			}
		} else if ("boolean".equals(fieldType)) {
			// Uses isNotEmpty rather than isNotBlank, so whitespace-only text is stored and counts
			// as non-empty, unlike text and media fields.
			SBooleanValue booleanValue = new SBooleanValue();
			if (StringUtils.isNotEmpty(fieldValue)) {
				booleanValue.setTextValue(fieldValue);
				isEmpty = false;
			}
			newValue = booleanValue;

		} else if ("datetime".equals(fieldType)) {
			// Unlike date and time, this starts from a plain new SCalendarValue. On a parse
			// failure the error is logged, no parsed calendar is set and the value stays marked
			// empty.
			SCalendarValue calendarValue = new SCalendarValue();
			calendarValue.setFormat(DataType.DATETIME);

			if (StringUtils.isNotBlank(fieldValue)) {
				try {
					final Date date = DateTimeUtils.parseUTCStringDate(fieldValue, fieldType);
					// Calendar.getInstance uses the device's default time zone and locale, so the
					// parsed instant is shown in local time.
					final Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					calendarValue.setCalendar(calendar);
					isEmpty = false;
				} catch (ParseException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
			newValue = calendarValue;

		} else if ("date".equals(fieldType)) {
			// Starts from createEmpty and is tagged DATE so later formatting uses the date-only
			// format; parse failures are logged and leave the value empty.
			SCalendarValue calendarValue = SCalendarValue.createEmpty();
			calendarValue.setFormat(DataType.DATE);

			if (StringUtils.isNotBlank(fieldValue)) {
				try {
					final Date date = DateTimeUtils.parseUTCStringDate(fieldValue, fieldType);
					final Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					calendarValue.setCalendar(calendar);
					isEmpty = false;
				} catch (ParseException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}

			newValue = calendarValue;

		} else if ("time".equals(fieldType)) {
			// Same as the date branch but tagged TIME.
			SCalendarValue calendarValue = SCalendarValue.createEmpty();
			calendarValue.setFormat(DataType.TIME);

			if (StringUtils.isNotBlank(fieldValue)) {
				try {
					final Date date = DateTimeUtils.parseUTCStringDate(fieldValue, fieldType);
					final Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					calendarValue.setCalendar(calendar);
					isEmpty = false;
				} catch (ParseException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}

			newValue = calendarValue;

		} else {
			Log.e(TAG, "Unimplemented type: " + fieldType + " for FieldName: " + fieldName);
		}

		// Null from an unknown type is returned without a call; numeric values keep whatever
		// emptiness SNumericValue decides.
		if (newValue != null && !(newValue instanceof SNumericValue)) {
			newValue.setEmpty(isEmpty);
		}

		return newValue;
	}

	/**
	 * For any name other than "result", the type comes from the data source schema; a field the
	 * schema does not know gives null. The aggregate value is marked non-empty even when its text
	 * is null or blank.
	 */
	public static SValue getSValueForField(DataSource dataSource, String fieldName, String fieldValue) {
		SValue newValue = null;

		if (AGGREGATE_RESULT_FIELD_ID.equals(fieldName)) {
			newValue = SValue.createEmpty();
			newValue.setTextValue(fieldValue);
			newValue.setEmpty(false);
		} else {
			DataField fieldById = dataSource.getFieldById(fieldName);
			if (fieldById != null) {
				newValue = createSValueForField(fieldById.getFieldType(), fieldName, fieldValue);
			}
		}

		return newValue;
	}

	/**
	 * Only names present in the aggregate function map are handled; the type comes from the
	 * function for this data source, and a null type stores nothing.
	 */
	public static void fillAggregateDataSourceItem(DataSource dataSource, DatasourceItem result, Aggregates aggregates, String fieldName,
	                                               String fieldValue) {
		if (aggregates != null && aggregates.getAggregateFunctions().containsKey(fieldName)) {
			String fieldType = ((AggregateFunction) aggregates.getAggregateFunctions().get(fieldName)).getFieldType(dataSource);

			if (fieldType != null) {
				SValue newValue = createSValueForField(fieldType, fieldName, fieldValue);
				result.getValues().put(fieldName, newValue);
			}
		}
	}

	/**
	 * The four snappii_* system fields go to dedicated setters instead of the typed value map;
	 * every field with a non-null name and value is also kept as raw text.
	 */
	public static void fillDataSourceItem(DataSource dataSource, DatasourceItem result, String fieldName, String fieldValue) {
		boolean isCustomField = false;

		if ("snappii_userid".equals(fieldName)) {
			final String userId = makeUserId(fieldValue);
			result.setSnappiiUserId(userId);
			isCustomField = true;
		} else if ("snappii_primary_key".equals(fieldName)) {
			result.setSnappiiPrimaryKey(fieldValue);
			isCustomField = true;
		} else if ("snappii_last_update".equals(fieldName)) {
			try {
				// SimpleDateFormat uses the default time zone; a value that fails to parse is
				// logged and the last-update date is left unset.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
				result.setSnappiiLastUpdate(sdf.parse(fieldValue));
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
			isCustomField = true;
		} else if ("snappii_is_deleted".equals(fieldName)) {
			// parseBoolean gives true only for "true" in any letter case; null or other text gives
			// false.
			result.setSnappiiIsDeleted(Boolean.parseBoolean(fieldValue));
			isCustomField = true;
		}

		// System fields are kept here too, so raw values always contain the unmodified text.
		if (fieldName != null && fieldValue != null) {
			result.getRawValues().put(fieldName, fieldValue);
		}

		if (!isCustomField) {
			// The result may be null for a field the schema does not know, and the key is still
			// put into the map with that null value.
			SValue newValue = getSValueForField(dataSource, fieldName, fieldValue);
			result.getValues().put(fieldName, newValue);
		}
	}

	/**
	 * When the text parses as a JSON array, the first non-empty element wins, e.g. ["", "42"]
	 * gives "42". An array of only empty strings, or JSON that is not an array, returns the
	 * original text; null stays null.
	 */
	private static String makeUserId(final String fieldValue) {
		String result = fieldValue;
		if (result != null) {
			JsonParser jp = new JsonParser();
			JsonElement jsonuserInfo = jp.parse(result);
			if (jsonuserInfo.isJsonArray()) {
				JsonArray userArray = jsonuserInfo.getAsJsonArray();
				for (int i = 0; i < userArray.size(); i++) {
					String value = userArray.get(i).getAsString();
					if (!value.isEmpty()) {
						result = value;
						break;
					}
				}
			}
		}
		return result;
	}


	/**
	 * Compose Child DataSourceSelectQuery to receive appropriate data
	 */
	public static SelectDataQuery composeChildDataSourceSelectQuery(DatasourceItem parentDataSourceItem, int childDataSourceId) {
		// Page size Integer.MAX_VALUE with start 0 asks for every child record of the parent in
		// one request.
		SelectDataQuery resultQuery = new SelectDataQuery();
		resultQuery.setDataSourceId(childDataSourceId);
		resultQuery.setPageSize(Integer.MAX_VALUE);
		resultQuery.setStart(0);
		resultQuery.setParentDataSourceItem(parentDataSourceItem);
		return resultQuery;
	}

	/**
	 * Returns null, after logging, when the item has no primary key; otherwise asks for at most
	 * one row with that key under the same parent item.
	 */
	public static SelectDataQuery composeLoadChangesSelectQuery(DatasourceItem datasourceItem) {
		SelectDataQuery query = null;

		if (StringUtils.isNotEmpty(datasourceItem.getPrimaryKey())) {
			query = new SelectDataQuery();
			query.setDataSourceId(datasourceItem.getDataSourceId());
			query.setPageSize(1);
			query.setStart(0);
			query.setParentDataSourceItem(datasourceItem.getParentItem());

			// A bare DataField carrying only its id is enough to name the column in the where
			// clause.
			DataField field = new DataField();
			field.setId("snappii_primary_key");
			WhereItem whereClause = new WhereItem(field, AdvancedSearchCondition.EQUALS, datasourceItem.getPrimaryKey(), "AND");
			query.setWhereItems(Arrays.asList(whereClause));
		} else {
			Log.e(TAG, "Primary key is empty");
		}

		return query;
	}

	/**
	 * Grouping mapping entries by control id lets a control that maps to several fields, such as a
	 * location with coordinates, address and map image, be built once from all of them.
	 */
	public static List<SValue> getSValues(int datasourceId, List<? extends DataMapping> dataMapping, final Map<String, SValue> rawValues) {
		final List<SValue> values = new ArrayList<>();

		final Multimap<String, String> mapping = ArrayListMultimap.create();
		for (DataMapping mappingData : dataMapping) {
			mapping.put(mappingData.getInputFieldId(), mappingData.getFieldId());
		}

		final Config config = SnappiiApplication.getConfig();

		for (String controlId : mapping.keySet()) {
			Collection<String> mappedFields = mapping.get(controlId);
			// A control id missing from the config gives null, and null matches no instanceof
			// check, so such ids take the generic branch.
			SnappiiButton snappiiButton = config.getControlById(controlId);

			SValue value = null;

			if (snappiiButton instanceof LocationInput) {
				value = getsLocationValue(datasourceId, controlId, mappedFields, rawValues);
			} else if (snappiiButton instanceof VideoInput) {
				value = getVideoValue(datasourceId, controlId, mappedFields, rawValues);
			} else if (snappiiButton instanceof CodeInput) {
				value = getCodeValue(datasourceId, controlId, mappedFields, rawValues);
			} else if (snappiiButton instanceof MultipleChoiceList) {
				value = getMultipleChoiceValue(controlId, mappedFields, rawValues);
			} else if (snappiiButton instanceof DocumentUploadInput) {
				value = getDocumentUploadInputValue(datasourceId, (DocumentUploadInput) snappiiButton, mappedFields, rawValues);
			} else {
				// Each present mapped field is cloned under the control id; when several are
				// present the last in mapping order wins, e.g. fields A and B both present yield
				// B's clone.
				for (String fieldId : mappedFields) {
					final SValue sValue = rawValues.get(fieldId);
					if (sValue != null) {
						value = sValue.clone(controlId);
					}
				}
			}

			// Controls that produced no value are dropped, so the list can be shorter than the
			// number of mapped controls.
			if (value != null) {
				values.add(value);
			}
		}

		return values;
	}

	/**
	 * Only the PDF document type produces a value; any other type returns null. An image-typed
	 * field supplies the preview path and a text-typed field the document path.
	 */
	private static SValue getDocumentUploadInputValue(int datasourceId, DocumentUploadInput control, Collection<String> mappedFields, Map<String, SValue> rawValues) {
		SPdfFormValue sDocumentValue = null;
		if (control.getDocumentType() == DocumentUploadInput.DocumentType.PDF) {
			sDocumentValue = new SPdfFormValue();
			sDocumentValue.setControlId(control.getControlId());
			for (String mappedFieldUID : mappedFields) {
				if (rawValues.containsKey(mappedFieldUID)) {
					// An unknown field id yields "", which falls through to default, so the switch
					// never sees null.
					String mappedType = getDataTypeOfMappedField(datasourceId, mappedFieldUID);
					SValue mappedValue = rawValues.get(mappedFieldUID);
					switch (mappedType) {
						case "image":
							// The cast holds for values built by createSValueForField, which
							// always creates an SImageValue for the "image" type.
							sDocumentValue.setPreviewPath(((SImageValue) mappedValue).getPath());
							break;
						case "text":
							sDocumentValue.setPath(mappedValue.getTextValue());
							break;
						default:
							break;
					}
				} else {
					Log.e(TAG, "Datasource item has no value for DocumentUpload field = <" + mappedFieldUID + ">");
				}
			}
		}
		return sDocumentValue;
	}

	/**
	 * Each mapped field's text is split on commas, trimmed and stripped of empty parts before
	 * being appended, e.g. " a, ,b" adds "a" and "b"; duplicates across fields are kept.
	 */
	private static SValue getMultipleChoiceValue(String controlId, Collection<String> mappedFields, Map<String, SValue> rawValues) {
		final SListValue value = SViewFactory.getSListValue(SnappiiApplication.getConfig().getControlById(controlId));
		for (String mappedFieldUID : mappedFields) {
			if (rawValues.containsKey(mappedFieldUID)) {
				SValue mappedValue = rawValues.get(mappedFieldUID);
				final List<String> data = Lists.newArrayList(Splitter.on(',').trimResults().omitEmptyStrings().split(mappedValue.getTextValue()));
				value.getData().addAll(data);
			} else {
				Log.e(TAG, "Datasource item has no value for MultipleChoice field = <" + mappedFieldUID + ">");
			}
		}
		return value;
	}


	/**
	 * Resolves the URL and image field ids for the item's own data source and reuses the PDF
	 * builder; a null item returns null.
	 */
	public static SValue getDocumentValueFromDataSource(DocumentUploadInput control, DatasourceItem datasourceItem) {

		SValue sValue = null;

		if (datasourceItem != null) {
			Integer datasourceId = datasourceItem.getDataSourceId();
			List<String> mappedFields = Arrays.asList(control.getUrlFieldId().getId(datasourceId),
					control.getImageFieldId().getId(datasourceId));
			sValue = getDocumentUploadInputValue(datasourceId, control, mappedFields, datasourceItem.getValues());
		}

		return sValue;
	}

    /**
     * Passes the image field first and the data field second; order does not matter because each
     * field is routed by its schema type. A null item returns null.
     */
    public static SCodeValue getCodeValueFromDatasourceItem(CodeInput control, DatasourceItem datasourceItem) {
        SCodeValue sCodeValue = null;
        if (datasourceItem != null) {
            List<String> mappedFields = new ArrayList<>();
            mappedFields.add(control.getCodeImageFieldId().getId(datasourceItem.getDataSourceId()));
            mappedFields.add(control.getCodeDataFieldId().getId(datasourceItem.getDataSourceId()));

            sCodeValue = getCodeValue(datasourceItem.getDataSourceId(), control.getControlId(), mappedFields, datasourceItem.getValues());
        }

        return sCodeValue;
    }

    /**
     * The media field id is resolved per data source while the thumbnail id is used as the plain
     * string the control holds.
     */
    public static SVideoValue getVideoValueFromDatasourceItem(VideoInput control, DatasourceItem datasourceItem) {
        SVideoValue sVideoValue = null;
        if (datasourceItem != null) {
            List<String> mappedFields = new ArrayList<>();
            mappedFields.add(control.getFieldId().getId(datasourceItem.getDataSourceId()));
            mappedFields.add(control.getThumbnailFieldId());

            sVideoValue = getVideoValue(datasourceItem.getDataSourceId(), control.getControlId(), mappedFields, datasourceItem.getValues());
        }

        return sVideoValue;
    }

	/**
	 * Blank ids are left out so unset fields do not produce missing-field log entries.
	 */
	public static SVideoValue getVideoValueFromDatasourceItem(final VideoPlayer control, final DatasourceItem datasourceItem) {
		SVideoValue sVideoValue = null;
		if (datasourceItem != null) {
			List<String> mappedFields = new ArrayList<>();
			if (StringUtils.isNotBlank(control.getMediaFieldId()))
				mappedFields.add(control.getMediaFieldId());
			if (StringUtils.isNotBlank(control.getThumbnailFieldId()))
				mappedFields.add(control.getThumbnailFieldId());

			sVideoValue = getVideoValue(datasourceItem.getDataSourceId(), control.getControlId(), mappedFields, datasourceItem.getValues());
		}
		return sVideoValue;
	}

	/**
	 * Always returns a value carrying the control id, even when no mapped field was found; only
	 * the video field sets emptiness.
	 */
	private static SVideoValue getVideoValue(int datasourceId, String controlId, Collection<String> mappedFields, Map<String, SValue> rawValues) {
		final SVideoValue sVideoValue = new SVideoValue();
		sVideoValue.setControlId(controlId);
		for (String mappedFieldUID : mappedFields) {
			if (rawValues.containsKey(mappedFieldUID)) {
				String mappedType = getDataTypeOfMappedField(datasourceId, mappedFieldUID);
				SValue mappedValue = rawValues.get(mappedFieldUID);
				switch (mappedType) {
					case "video":
						sVideoValue.setPath(((SVideoValue) mappedValue).getPath());
						sVideoValue.setEmpty(mappedValue.isEmpty());
						break;
					case "image":
						sVideoValue.setThumbnail(((SImageValue) mappedValue).getPath());
						break;
					default:
						break;
				}
			} else {
				Log.e(TAG, "Datasource item has no value for Video field = <" + mappedFieldUID + ">");
			}
		}
		return sVideoValue;
	}

	/**
	 * An image field gives the code picture path and a text field gives the decoded data; other
	 * types are ignored.
	 */
	private static SCodeValue getCodeValue(int datasourceId, String controlId, Collection<String> mappedFields, Map<String, SValue> rawValues) {
		final SCodeValue sCodeValue = new SCodeValue();
		sCodeValue.setControlId(controlId);
		for (String mappedFieldUID : mappedFields) {
			if (rawValues.containsKey(mappedFieldUID)) {
				String mappedType = getDataTypeOfMappedField(datasourceId, mappedFieldUID);
				SValue mappedValue = rawValues.get(mappedFieldUID);
				switch (mappedType) {
					case "image":
						sCodeValue.setPath(((SImageValue) mappedValue).getPath());
						break;
					case "text":
						sCodeValue.setTextValue(mappedValue.getTextValue());
						break;
					default:
						break;
				}
			} else {
				Log.e(TAG, "Datasource item has no value for Code field = <" + mappedFieldUID + ">");
			}
		}
		return sCodeValue;
	}

	/**
	 * Location, image and address fields fill coordinates, map image path and description
	 * respectively.
	 */
	private static SLocationValue getsLocationValue(int datasourceId, String controlId, Collection<String> mappedFields, Map<String, SValue> rawValues) {
		final SLocationValue sLocationValue = new SLocationValue();
		sLocationValue.setControlId(controlId);
		for (String mappedFieldUID : mappedFields) {
			if (rawValues.containsKey(mappedFieldUID)) {
				String mappedType = getDataTypeOfMappedField(datasourceId, mappedFieldUID);
				SValue mappedValue = rawValues.get(mappedFieldUID);
				switch (mappedType) {
					case "location":
						sLocationValue.setLatitude(((SLocationValue) mappedValue).getLatitude());
						sLocationValue.setLongitude(((SLocationValue) mappedValue).getLongitude());
						break;
					case "image":
						sLocationValue.setPath(((SImageValue) mappedValue).getPath());
						break;
					case "address":
						sLocationValue.setDescription(mappedValue.getTextValue());
						break;
					default:
						break;
				}
				// These fills run after every present field and only while still empty. Traced for
				// fields [location, address]: after the location field a map URL and a looked-up
				// address are filled in, then the address field overwrites the description with
				// its stored text.
				if (StringUtils.isEmpty(sLocationValue.getPath())) {
					sLocationValue.setPath(LocationUtils.getMapImageUrl(sLocationValue.getLatitude(), sLocationValue.getLongitude(), sLocationValue.getControlId()));
				}
				if (StringUtils.isEmpty(sLocationValue.getDescription())) {
					sLocationValue.setDescription(LocationUtils.getAddressStringByLocation(sLocationValue.getLatitude(), sLocationValue.getLongitude()));
				}
			} else {
				Log.e(TAG, "Datasource item has no value for Location field = <" + mappedFieldUID + ">");
			}
		}
		return sLocationValue;
	}

	/**
	 * Linear scan of the data source's fields; returns "" when no field has the id.
	 */
	private static String getDataTypeOfMappedField(int datasourceId, String filedId) {
		String dataType = "";
		DataSource mappedDataSource = SnappiiApplication.getConfig().getDataSourceById(datasourceId);
		for (DataField dataField : mappedDataSource.getFields()) {
			if (dataField.getId().equals(filedId)) {
				dataType = dataField.getFieldType();
				break;
			}
		}
		return dataType;
	}

	/**
	 * For each control value, writes strings under the data source field ids the control maps to,
	 * skipping any id flagged dont-use for this data source. The loop sits in one try, so an
	 * exception is logged and the entries gathered so far are returned.
	 */
	public static Map<String, String> getDatasourceValues(int dataSourceId, Collection<SValue> values) {
		Config config = SnappiiApplication.getConfig();
		Map<String, String> dsValues = new HashMap<>();
		try {
			for (SValue val : values) {
				SnappiiButton btn = config.getControlById(val.getControlId());
				if (btn instanceof LocationInput) {
					// Up to three fields are written: coordinates as text, the address description
					// and the map image path, with "" in place of a null path.
					SLocationValue locationValue = (SLocationValue) val;
					LocationInput locationButton = (LocationInput) btn;
					FieldId locationFieldId = locationButton.getLocationFieldId();
					if (!locationFieldId.isDontUse(dataSourceId)) {
						dsValues.put(locationFieldId.getId(dataSourceId), locationValue.toString());
					}
					FieldId addressFieldId = locationButton.getAddressFieldId();
					if (!addressFieldId.isDontUse(dataSourceId)) {
						dsValues.put(addressFieldId.getId(dataSourceId), locationValue.getDescription());
					}

					FieldId mapImageFieldId = locationButton.getMapImageFieldId();
					if (!mapImageFieldId.isDontUse(dataSourceId)) {
						dsValues.put(mapImageFieldId.getId(dataSourceId), locationValue.getPath() != null ? locationValue.getPath() : StringUtils.EMPTY);
					}
				} else if (btn instanceof CodeInput && val instanceof SCodeValue) {
					// The code image path, with "" for null, and the decoded text are written to
					// separate fields.
					CodeInput codeInput = (CodeInput) btn;
					SCodeValue codeValue = (SCodeValue) val;
					FieldId codeImageFieldId = codeInput.getCodeImageFieldId();
					if (!codeImageFieldId.isDontUse(dataSourceId)) {
						dsValues.put(codeImageFieldId.getId(dataSourceId), codeValue.getPath() != null ? codeValue.getPath() : StringUtils.EMPTY);
					}

					FieldId codeDataFileId = codeInput.getCodeDataFieldId();
					if (!codeDataFileId.isDontUse(dataSourceId)) {
						dsValues.put(codeDataFileId.getId(dataSourceId), codeValue.getTextValue());
					}
				} else if (btn instanceof VideoInput && val instanceof SVideoValue) {
					VideoInput videoInput = (VideoInput) btn;
					SVideoValue videoValue = (SVideoValue) val;
					FieldId mediaFieldId = videoInput.getFieldId();
					if (!mediaFieldId.isDontUse(dataSourceId)) {
						dsValues.put(mediaFieldId.getId(dataSourceId), videoValue.getPath() != null ? videoValue.getPath() : StringUtils.EMPTY);
					}
					// Written only when the plain-string id is set and not the dont-use marker; a
					// null thumbnail becomes "".
					String thumbnailFieldId = videoInput.getThumbnailFieldId();
					if (StringUtils.isNotBlank(thumbnailFieldId) && !thumbnailFieldId.equals(DataSourceUtils.DONTUSE_FIELD_ID)) {
						dsValues.put(thumbnailFieldId, videoValue.getThumbnail() != null ? videoValue.getThumbnail() : StringUtils.EMPTY);
					}
				} else if (btn instanceof DatetimeInput && val instanceof SCalendarValue) {
					DatetimeInput datetimeInput = (DatetimeInput) btn;
					SCalendarValue calendarValue = (SCalendarValue) val;
					FieldId fieldId = datetimeInput.getFieldId();
					if (!fieldId.isDontUse(dataSourceId)) {
						final Calendar calendar = calendarValue.getCalendar();
						final String fieldIdString = fieldId.getId(dataSourceId);
						// An empty value or one without a calendar writes "" so the stored field
						// is cleared; otherwise it is formatted to UTC using the value's own
						// format.
						if (calendarValue.isEmpty() || calendar == null) {
							dsValues.put(fieldIdString, StringUtils.EMPTY);
						} else {
							dsValues.put(fieldIdString, DateTimeUtils.formatLocalDateTimeToUTC(calendarValue.getFormat(), calendarValue.getCalendar().getTime()));
						}
					}
				} else if (btn instanceof CalculatedField && (DataType.DATETIME.equals(((CalculatedField) btn).getFieldType())
						|| DataType.DATE.equals(((CalculatedField) btn).getFieldType()) || DataType.TIME.equals(((CalculatedField) btn).getFieldType()))) {
					// Formatted with the calculated field's declared type; a null calendar writes
					// no entry at all, unlike DatetimeInput, which writes "".
					CalculatedField calculatedField = (CalculatedField) btn;
					SValue value = val;
					FieldId fieldId = calculatedField.getFieldId();
					if (!fieldId.isDontUse(dataSourceId) && ((SCalendarValue) value).getCalendar() != null) {
						dsValues.put(fieldId.getId(dataSourceId), DateTimeUtils.formatLocalDateTimeToUTC(calculatedField.getFieldType(),
								((SCalendarValue) value).getCalendar().getTime()));
					}
				} else if (btn instanceof HasFieldId) {
					HasFieldId btnWithFields = (HasFieldId) btn;
					FieldId fieldId = btnWithFields.getFieldId();
					// Labels are excluded; booleans become "true" or "false" through asBoolean and
					// everything else uses toString.
					if (!fieldId.isDontUse(dataSourceId) && !(btn instanceof Label)) {
						String fieldIdString = fieldId.getId(dataSourceId);
						if (val instanceof SBooleanValue) {
							dsValues.put(fieldIdString, ((SBooleanValue) val).asBoolean() ? "true" : "false");
						} else {
							dsValues.put(fieldIdString, val.toString());
						}
					}
				} else {
					// Reached for a null control or one without a field id; the value is logged
					// and skipped.
					Log.e(TAG, "No fieldId " + val.getControlId());
				}
			}
		} catch (Exception exception) {
			Log.e(TAG, exception.getMessage(), exception);
		}
		return dsValues;
	}


	public static Map<String, String> getDatasourceValuesFromTableSelection(TableSelectionControl control, Collection<SValue> values) {
		SnappiiApplication.getConfig();
		// Keys here are the table selection's submit field ids rather than data source field ids.
		Map<String, String> dsValues = new HashMap<>();

		try {
			for (SValue val : values) {
				for (TableSelectionDataMapping data : control.getFields()) {
					// Only the first mapping that matches the control is used. A calendar value
					// without a calendar is sent as an empty string.
					if (data.getInputFieldId().equals(val.getControlId())) {
						if (val instanceof SLocationValue) {
							dsValues.put(data.getSubmitFieldId(), val.toString());

						} else if (val instanceof SImageValue) {
							// The image path is stored as it is, null included.
							SImageValue imageValue = (SImageValue) val;
							dsValues.put(data.getSubmitFieldId(), imageValue.getPath());

						} else if (val instanceof SCalendarValue) {
							if (((SCalendarValue) val).getCalendar() == null) {
								dsValues.put(data.getSubmitFieldId(), StringUtils.EMPTY);
							} else {
								dsValues.put(data.getSubmitFieldId(), DateTimeUtils.formatLocalDateTimeToUTC(((SCalendarValue) val).getFormat(),
										((SCalendarValue) val).getCalendar().getTime()));
							}

						} else if (val instanceof SBooleanValue) {
							dsValues.put(data.getSubmitFieldId(), ((SBooleanValue) val).asBoolean() ? "true" : "false");
						} else {
							dsValues.put(data.getSubmitFieldId(), val.toString());
						}
						break;
					}
				}
			}
		} catch (Exception exception) {
			Log.e(TAG, exception.getMessage(), exception);
		}
		return dsValues;
	}

	/**
	 * True when at least one data source uses user-mode OAuth.
	 */
	public static boolean hasDataSourceWithOAuth() {
		return !getDataSourceWithOAuth().isEmpty();
	}

	/**
	 * Logs out each user-mode OAuth data source and clears the data source cache only when there
	 * was at least one. An exception from any logout ends the loop, so later data sources are
	 * skipped and the cache is not cleared.
	 */
	public static void logoutFromOAuthDataSources() {
		try {
			List<DataSource> dataSourceWithOAuth = getDataSourceWithOAuth();
			for (DataSource dataSource : dataSourceWithOAuth) {
				NewSnappiiRequestor.getSharedInstance().logoutOAuth(dataSource.getId());
			}
			if (!dataSourceWithOAuth.isEmpty()) {
				DataSourceManager.getInstance().clearCache();
			}
		} catch (Exception e) {
			Log.e(TAG, "on oAuth logout", e);
		}
	}

	private DataSourceUtils() {
		// Hide constructor
	}

    /**
     * Builds an update that sets active to "False" on rows whose deviceId equals this device and
     * whose active equals "True"; the capitalized strings are compared exactly.
     */
    public static UpdateDataQuery getCloseActiveGeotrackingSessionQuery(int geoDataSourceId) {
        UpdateDataQuery result = new UpdateDataQuery();
        result.setDataSourceId(geoDataSourceId);

        Map<String, String> newValues = new HashMap<>();
        newValues.put("active", "False");
        result.setNewValues(newValues);

        DataField field = new DataField();
        field.setId("deviceId");
        WhereItem whereDeviceIdItem = new WhereItem(field, AdvancedSearchCondition.EQUALS, Utils.getDeviceId(), "AND");

        field = new DataField();
        field.setId("active");
        WhereItem whereActiveItem = new WhereItem(field, AdvancedSearchCondition.EQUALS, "True", "AND");

        result.setWhereItems(Arrays.asList(whereDeviceIdItem, whereActiveItem));
        // Marked so it is not run against cached data.
        result.setCanBePerformedOnCachedData(false);

        return result;
    }

    /**
     * Like composeLoadChangesSelectQuery but with no page size, no parent item and no check for an
     * empty key.
     */
    public static SelectDataQuery composeForPrimaryKey(int datasourceId, String primaryKey) {
        SelectDataQuery result = new SelectDataQuery();
        result.setDataSourceId(datasourceId);

        DataField field = new DataField();
        field.setId("snappii_primary_key");
        WhereItem whereItem = new WhereItem(field, AdvancedSearchCondition.EQUALS, primaryKey, "AND");
        result.setWhereItems(Arrays.asList(whereItem));
        return result;
    }

	/**
	 * Only mappings not flagged dontUse are applied. The first form field that matches each
	 * mapping is converted according to the data source field's type and stored under that field
	 * id.
	 */
	public static Map<String, String> getDatasourceValuesFromPdfForm(PdfFormControl control, SPdfFormValue sValue) {
		Map<String, PdfFormDataMapping> mapping = control.getPdfFormDataMappings();
		DataSource ds = SnappiiApplication.getConfig().getDataSourceById(control.getDataSourceAction().getDataSourceId());
		Map<String, String> resultMap = new HashMap<>();

		for (final PdfFormDataMapping mapp : mapping.values()) {

			if (!mapp.dontUse()) {
				Predicate<PdfField> searchPredicate = new Predicate<PdfField>() {
					@Override
					public boolean apply(PdfField pdfField) {
						// The "signatureField" mapping matches the form's signature field by type,
						// whatever its name; every other mapping matches by exact field name.
						if ("signatureField".equals(mapp.getInputFieldId())) {
							return pdfField.itemType.equals(FieldType.SIGNATURE);
						}
						return pdfField.name.equals(mapp.getInputFieldId());
					}
				};

				// Collections2.filter returns a view that applies the predicate while iterating,
				// so the first match in form-field order is used.
				Collection<PdfField> mappedFields = Collections2.filter(sValue.getPdfFormFields(), searchPredicate);
				if (!mappedFields.isEmpty()) {
					PdfField mappedPdfField = mappedFields.iterator().next();
					DataField mappedDsField = ds.getFieldById(mapp.getFieldId());
					String stringValue = mappedPdfField.value;
					if ("date".equals(mappedDsField.getFieldType()) || "datetime".equals(mappedDsField.getFieldType())
							|| "time".equals(mappedDsField.getFieldType())) {
						// Date, datetime and time text from the form is converted to a UTC string
						// for the field's type.
						stringValue = DateTimeUtils.formatLocalDateTimeToUTC(mappedDsField.getFieldType(), stringValue);
					} else if ("location".equals(mappedDsField.getFieldType())) {
						// The "location" entry in the field's additional values is used when
						// present; otherwise the field's own text is kept.
						if (mappedPdfField.additionalValues != null && mappedPdfField.additionalValues.containsKey("location")) {
							stringValue = mappedPdfField.additionalValues.get("location");
						}
					} else if ("boolean".equals(mappedDsField.getFieldType())) {
						// Gives "true" only when the field's value equals its enable value, e.g.
						// value "Yes" with enable value "Yes"; anything else gives "false".
						stringValue = Boolean.toString(mappedPdfField.value.equals(mappedPdfField.enableValue));
					}
					resultMap.put(mapp.getFieldId(), stringValue);
				}
			}
		}
		return resultMap;
	}

	// Date, time and datetime values are converted to UTC strings
	public static Map<String, String> getValuesForCustomCommand(Collection<SValue> values) {
		// Keys are control names rather than field ids; null values and controls without a name
		// are skipped.
		Config config = SnappiiApplication.getConfig();
		Map<String, String> dsValues = new HashMap<>();
		try {
			for (SValue val : values) {
				if (val != null) {
					SnappiiButton btn = config.getControlById(val.getControlId());
					if (btn != null && !StringUtils.isEmpty(btn.getName())) {
						String key = btn.getName();
						// The plain text is the fallback, and it is kept for calculated date
						// fields whose calendar is null.
						String stringValue = val.getTextValue(); // by default
						if (btn instanceof LocationInput) {
							SLocationValue locationValue = (SLocationValue) val;
							stringValue = locationValue.toString();
						} else if (btn instanceof CodeInput && val instanceof SCodeValue) {
							// A null picture path becomes "", which the blank check below then
							// drops.
							SCodeValue codeValue = (SCodeValue) val;
							if (codeValue.getPath() != null) {
								stringValue = codeValue.getPath();
							} else {
								stringValue = "";
							}
						} else if (val instanceof SFileValue) {
							// Any file-backed value is sent as its path, or "" when the path is
							// null.
							SFileValue fileValue = (SFileValue) val;
							if (fileValue.getPath() != null) {
								stringValue = fileValue.getPath();
							} else {
								stringValue = "";
							}

						} else if (btn instanceof DatetimeInput && val instanceof SCalendarValue) {
							// A set calendar is formatted to UTC in the value's own format;
							// without a calendar the result is "".
							SCalendarValue calendarValue = (SCalendarValue) val;
							Calendar calendar = calendarValue.getCalendar();
							if (calendar != null) {
								stringValue = DateTimeUtils.formatLocalDateTimeToUTC(calendarValue.getFormat(), calendarValue.getCalendar().getTime());
							} else {
								stringValue = "";
							}

						} else if (btn instanceof CalculatedField && (DataType.DATETIME.equals(((CalculatedField) btn).getFieldType())
								|| DataType.DATE.equals(((CalculatedField) btn).getFieldType()) || DataType.TIME.equals(((CalculatedField) btn).getFieldType()))) {
							// Formatted with the calculated field's declared type, and only when a
							// calendar is present.
							CalculatedField calculatedField = (CalculatedField) btn;
							SValue value = val;
							if (((SCalendarValue) value).getCalendar() != null) {
								stringValue = DateTimeUtils.formatLocalDateTimeToUTC(calculatedField.getFieldType(), ((SCalendarValue) value).getCalendar().getTime());
							}
						} else if (val instanceof SBooleanValue) {
							// Sent as "true" or "false" according to asBoolean.
							if (((SBooleanValue) val).asBoolean()) {
								stringValue = "true";
							} else {
								stringValue = "false";
							}
						} else {
							stringValue = val.toString();
						}
						// Blank results are dropped, so a missing path or empty text leaves no key
						// at all, whereas getDatasourceValues writes "" for such values.
						if (StringUtils.isNotBlank(stringValue))
							dsValues.put(key, stringValue);
					}
				}
			}
		} catch (Exception exception) {
			Log.e(TAG, exception.getMessage(), exception);
		}
		return dsValues;
	}
}
