/*
 * Turns raw server response strings into typed results for data source queries, shared reports,
 * reviews, authentication, app version checks and custom commands. Most methods read the text with
 * org.json, while parseAffectedPrimaryKeys and parseAppVersionResponse use Gson instead. Where the
 * server may send a single child as an object rather than an array, the object is wrapped in a
 * one-element array so that the same loop handles both shapes. parsePackedRequestResult is the
 * combined path: it takes each command's sub-object, turns it back into a string, and sends it to
 * the select, remove, update or add parser according to the query's type. The class holds no
 * mutable state, only constant codes.
 */
package com.solrafen.snappii.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AppVersionResult;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceOperationResult;
import com.solrafen.snappii.database.query.DataSourcePackedRequestResult;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.network.UploadDataErrorCode;
import com.solrafen.snappii.network.exceptions.SHttpException;
import com.solrafen.snappii.network.transferobjects.CommunityQuestionsResult;
import com.solrafen.snappii.network.transferobjects.Review;
import com.solrafen.snappii.network.transferobjects.User;
import com.solrafen.snappii.ui.view.BusinessReviews;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.Aggregates;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponseParser {

	/**
	 * A response without a "list" key is treated as a single-value reply. Otherwise "total" is
	 * read as a string and converted with Integer.parseInt, so a non-numeric total throws
	 * NumberFormatException. A null "item" still records the total but marks the result
	 * unsuccessful. For example, {"list":{"total":"1","item":{"a":"x"}}} gives one item whose key
	 * "a" is passed to both fill methods.
	 */
	public static DataSourceSelectResult parseDsResponse(DataSource dataSource, String rawResponse, Aggregates aggregates) throws JSONException {
		DataSourceSelectResult result = new DataSourceSelectResult();
		JSONObject resultJson = new JSONObject(rawResponse);

		if (!resultJson.has("list")) {
			result = parseSingleValueResponse(dataSource, rawResponse);
		} else {

			JSONObject itemList = resultJson.getJSONObject("list");

			String totalCount = itemList.getString("total");
			result.setTotal(Integer.parseInt(totalCount));

			if (itemList.isNull("item")) {
				result.setSuccess(false);
			} else {
				result.setSuccess(true);

				JSONArray items;
				Object itemObject = itemList.get("item");
				// A single record arrives as a bare object, so it is wrapped in a one-element
				// array to keep the loop below uniform.
				if (itemObject instanceof JSONObject) {
					items = new JSONArray();
					items.put(itemObject);
				} else {
					items = (JSONArray) itemObject;
				}

				ArrayList<DatasourceItem> parsedItems = new ArrayList<DatasourceItem>();

				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					DatasourceItem parsedItem = new DatasourceItem();
					parsedItem.setDataSourceId(dataSource.getId());

					Iterator<?> keys = item.keys();

					while (keys.hasNext()) {

						String key = (String) keys.next();

						// Every key of the record goes through both the plain fill and the
						// aggregate fill, so aggregate values are built from the same string
						// values as the item.
						DataSourceUtils.fillDataSourceItem(dataSource, parsedItem, key, item.getString(key));
						DataSourceUtils.fillAggregateDataSourceItem(dataSource, parsedItem, aggregates, key, item.getString(key));

					}

					parsedItems.add(parsedItem);
				}

				result.setItems(parsedItems);
			}
		}
		return result;
	}

	/**
	 * Expects result.value and stores its error code on every path, including 0 on success. For
	 * example, "Error:-2" gives errorCode -2 and a total of 0, while "42" gives one item holding
	 * the text "42".
	 */
	private static DataSourceSelectResult parseSingleValueResponse(DataSource dataSource, String rawResponse) throws JSONException {
		DataSourceSelectResult result = new DataSourceSelectResult();
		JSONObject resultJson = new JSONObject(rawResponse);
		String jsonValue = resultJson.getJSONObject("result").getString("value");

		DatasourceItem resultItem = new DatasourceItem();

		int errorCode = parseErrorCode(jsonValue);
		result.setErrorCode(errorCode);

		resultItem.setDataSourceId(dataSource.getId());

		// parseErrorCode gives 0 for any value that is not "Error:<int>", so a plain value becomes
		// one item under the key "result" and a successful result. An error or "_nodata_" gives a
		// total of 0, no items and an unsuccessful result.
		if (errorCode != 0 || "_nodata_".equals(jsonValue)) {
			result.setTotal(0);
		} else {
			result.setSuccess(true);
			result.setTotal(1);
			SValue value = new SValue();
			value.setTextValue(jsonValue);
			resultItem.getValues().put("result", value);
			result.getItems().add(resultItem);
		}
		return result;
	}

	/**
	 * Success means at least one affected key came back. Malformed input throws from
	 * parseAffectedPrimaryKeys instead of yielding a failed result.
	 */
	public static DataSourceRemoveResult parseDsRemoveResult(String rawResponse) throws JsonParseException {
		DataSourceRemoveResult r = new DataSourceRemoveResult();
		List<String> ids = parseAffectedPrimaryKeys(rawResponse);
		r.setSuccess(!ids.isEmpty());
		r.setAffectedPrimaryKeys(ids);
		return r;
	}

	/**
	 * Same rule as the remove parser: success only when the key list is non-empty.
	 */
	public static DataSourceUpdateResult parseDsUpdateResult(String rawResponse) throws JsonParseException {
		DataSourceUpdateResult r = new DataSourceUpdateResult();
		List<String> ids = parseAffectedPrimaryKeys(rawResponse);
		r.setSuccess(!ids.isEmpty());
		r.setAffectedPrimaryKeys(ids);
		return r;
	}

	/**
	 * Success depends only on the presence of the "snappii_primary_key" object, whose "value"
	 * becomes the new record's key.
	 */
	public static DataSourceAddResult parseDsAddResult(String rawResponse) throws JSONException {
		DataSourceAddResult dataSourceAddResult = new DataSourceAddResult();
		String primaryKeyNodeName = "snappii_primary_key";
		JSONObject responseJson = new JSONObject(rawResponse);
		if (responseJson.has(primaryKeyNodeName)) {
			String snappiiPK = responseJson.getJSONObject(primaryKeyNodeName).getString("value");
			dataSourceAddResult.setSuccess(true);
			dataSourceAddResult.setSnappiiPrimaryKey(snappiiPK);
		} else {
			dataSourceAddResult.setSuccess(false);
		}
		return dataSourceAddResult;
	}

	/**
	 * Reads result.value when present and falls back to response.result otherwise. The comparison
	 * with "Success" is exact and case-sensitive. If neither path exists, getJSONObject throws
	 * JSONException.
	 */
	public static boolean isResultSuccess(String rawResponse) throws JSONException {
		JSONObject response = new JSONObject(rawResponse);
		String resultText;
		if (response.has("result")) {
			resultText = response.getJSONObject("result").getString("value");
		} else {
			resultText = response.getJSONObject("response").getString("result");
		}
		return "Success".equals(resultText);
	}

	/**
	 * Returns an empty list when "response" or "report" is absent.
	 */
	public static List<SharedReport> parseShareReportResponse(String rawResponse) throws JSONException {
		List<SharedReport> result = new ArrayList<SharedReport>();
		JSONObject root = new JSONObject(rawResponse);
		if (root.has("response")) {
			JSONObject response = root.getJSONObject("response");
			if (response != null && response.has("report")) {
				// Starting from an empty array means a "report" value that is neither an object
				// nor an array adds nothing.
				JSONArray reports = new JSONArray();
				Object reportsObj = response.get("report");
				if (reportsObj instanceof JSONObject) {
					reports = new JSONArray();
					reports.put(reportsObj);
				} else if (reportsObj instanceof JSONArray) {
					reports = (JSONArray) reportsObj;
				}

				for (int i = 0; i < reports.length(); i++) {
					JSONObject report = reports.getJSONObject(i);
					SharedReport parsedReport = new SharedReport();
					parsedReport.name = report.getString("reportName");
					parsedReport.url = report.getString("reportUrl");
					parsedReport.type = SharedReport.Type.fromValue(report.getString("reportContentType"));
					// A missing "isComplete" flag means the report is complete
					parsedReport.isComplete = !report.has("isComplete") || report.getBoolean("isComplete");
					// A missing reportId becomes an empty string rather than null.
					parsedReport.reportId = report.has("reportId") ? report.getString("reportId") : "";
					result.add(parsedReport);
				}
			}
		}
		return result;
	}
	
	/**
	 * Only result.downloadUrl counts as success; any other result object throws a generic
	 * Exception.
	 */
	public static String parseLinkResponse(String result) throws Exception {
		
		JSONObject resultJson = (new JSONObject(result)).getJSONObject("result");
		if (resultJson.has("downloadUrl")) {
			String link = resultJson.getString("downloadUrl");
			return link;
		}
		throw new Exception("Make PDF error");
	}

	/**
	 * "total" and "averageRating" are required, but "review" is optional and leaves an empty list
	 * when absent. Each review must carry a date, a rating, text and a full user object, otherwise
	 * JSONException stops the whole parse.
	 */
	public static BusinessReviews parseReviews(String rawResponse) throws JSONException {
		BusinessReviews result = new BusinessReviews();
		JSONObject reviewObject = new JSONObject(rawResponse).getJSONObject("reviews");
		result.setTotalReviews(reviewObject.getInt("total"));
		result.setAverageRating(reviewObject.getDouble("averageRating"));
		result.setReviews(new ArrayList<Review>());
		if (reviewObject.has("review")) {
			Object reviews = reviewObject.get("review");
			JSONArray reviewsJSONArray;
			if (reviews instanceof JSONObject) {
				reviewsJSONArray = new JSONArray();
				reviewsJSONArray.put((JSONObject) reviews);
			} else {
				reviewsJSONArray = (JSONArray) reviews;
			}

			for (int i = 0; i < reviewsJSONArray.length(); i++) {
				JSONObject reviewJSON = reviewsJSONArray.getJSONObject(i);
				Review review = new Review();
				review.setDate(reviewJSON.getString("date"));
				review.setRating(reviewJSON.getString("rating"));
				review.setText(reviewJSON.getString("text"));
				User user = new User();
				JSONObject userJSON = reviewJSON.getJSONObject("user");
				user.setEmail(userJSON.getString("email"));
				user.setId(userJSON.getString("id"));
				user.setLocationName(userJSON.getString("locationName"));
				user.setName(userJSON.getString("name"));
				review.setUser(user);
				result.getReviews().add(review);
			}
		}
		return result;
	}

	/**
	 * Success is judged only by the presence of a top-level "review" key.
	 */
	public static boolean isAddReviewSuccess(String rawResponse) throws JSONException {
		return new JSONObject(rawResponse).has("review");
	}

	/**
	 * Compared as an exact string against result.value in parseUploadDataError.
	 */
	private static String AUTHENTICATION_TOKEN_EXPIRED_ERROR = "Error:-2";

	/**
	 * Yields TOKEN_EXPIRED only for that exact value; unparsable JSON, missing keys and every
	 * other value yield NONE.
	 */
	public static UploadDataErrorCode parseUploadDataError(String rawResponse) {
		try {
			JSONObject root = new JSONObject(rawResponse);
			if (root.has("result") && root.getJSONObject("result").has("value")) {
				String errorCode = root.getJSONObject("result").getString("value");
				if (errorCode.equals(AUTHENTICATION_TOKEN_EXPIRED_ERROR)) {
					return UploadDataErrorCode.TOKEN_EXPIRED;
				}
			}
		} catch (JSONException e) {
			return UploadDataErrorCode.NONE;
		}
		return UploadDataErrorCode.NONE;
	}

	/**
	 * Strips the "Error:" prefix and parses the rest, so "Error:-2" gives -2. A non-numeric tail
	 * such as "Error:x" gives 0. "Error:0" also gives 0, which cannot be told apart from a
	 * non-error value.
	 */
	public static int parseErrorCode(String rawResponse) {
		String errHeader = "Error:";
		if (rawResponse.startsWith(errHeader)) {
			try {
				return Integer.parseInt(rawResponse.substring(errHeader.length()));
			} catch (NumberFormatException e) {}
		}
		return 0;
	}

	/**
	 * Any parse failure or missing key yields an empty string instead of an exception.
	 */
	public static String parseAuthenticationUrl(String rawResponse) {
		String url;
		try {
			JSONObject root = new JSONObject(rawResponse);
			url = root.getJSONObject("result").getString("authenticationUrl");
		} catch (JSONException e) {
			url = "";
		}
		return url;
	}

	/**
	 * Returns result.value, or an empty string when parsing fails or the key is missing.
	 */
	public static String parseVerifyOAuth(String rawResponse) {
		String authorizationToken = "";
		try {
			JSONObject resultJSON = new JSONObject(rawResponse);
			authorizationToken = resultJSON.getJSONObject("result").getString("value");
		} catch (JSONException e) {}
		return authorizationToken;
	}

	/**
	 * "id" takes precedence over "value". An array contributes each element as a string. A scalar
	 * is split on commas, so "5,7" gives ["5","7"]; that list comes from Arrays.asList and is
	 * fixed-size. An empty string splits into one empty element, so the list is not empty.
	 */
	public static List<String> parseAffectedPrimaryKeys(String rawResponse) throws JsonParseException {
		JsonElement resultElement = new JsonParser().parse(rawResponse);
		if (!resultElement.isJsonObject()) {
			throw new JsonParseException("Failed parsing response: " + rawResponse);
		}
		JsonObject resultJson = resultElement.getAsJsonObject().getAsJsonObject("result");
		if (resultJson == null) {
			throw new JsonParseException("Response does not contain \"result\" element: " + rawResponse);
		}
		JsonElement ids;
		if (resultJson.has("id")) {
			ids = resultJson.get("id");
		} else if (resultJson.has("value")) {
			ids = resultJson.get("value");
		} else {
			throw new JsonParseException("Response does not contain \"id|value\" element: " + rawResponse);
		}
		List<String> list;
		if (ids.isJsonArray()) {
			list = new ArrayList<String>();
			JsonArray array = (JsonArray) ids;
			for (int i =0;i <array.size(); i++) {
				String item =array.get(i).getAsString();
				list.add(item);
			}
		} else {
			list = Arrays.asList(ids.getAsString().split(","));
		}
		return list;
	}

	/**
	 * Server codes carried by SHttpException that are mapped to upload error kinds in
	 * parseUploadDataError(SHttpException).
	 */
	private static final int DUPLICATE_COLUMN = 23;
	private static final int NO_COLUMN = 24;
	private static final int INCORRECT_FILE_FORMAT = 25;
	private static final int INCORRECT_COLUMN_FORMAT = 26;

	public static CommunityQuestionsResult parseQuestionsResult(String rawResponce) {
		return CommunityQuestionsResult.fromXml(rawResponce);
	}

	public static String parseUrlFromPdfSubmitResult(String rawresponse) throws Exception {
		JSONObject response  = new JSONObject(rawresponse).getJSONObject("response");
		String requestResult = response.getString("result");
		if ("Success".equals(requestResult)) {
			String url = response.getJSONObject("report").getString("reportUrl");
			return url;
		} else {
			throw new Exception(rawresponse);
		}
	}

	/**
	 * Every key in queryIdMap must appear in the response as an object; a missing id makes get
	 * throw JSONException. Each query's data source is looked up from the application config by
	 * its id. Select results have the query's parent item attached to every item. A query of any
	 * other type adds no entry.
	 */
	public static DataSourcePackedRequestResult parsePackedRequestResult(Map<String, DataQueryBase> queryIdMap, String result) throws JSONException, JsonParseException {
		JSONObject responseJson = new JSONObject(result);

		DataSourcePackedRequestResult packedRequestResult = new DataSourcePackedRequestResult();

		for (String commandId : queryIdMap.keySet()) {
			JSONObject resultJson = (JSONObject) responseJson.get(commandId);
			DataQueryBase query = queryIdMap.get(commandId);

			DataSource ds = SnappiiApplication.getConfig().getDataSourceById(query.getDataSourceId());

			DataSourceOperationResult operationResult = null;
			if (query instanceof SelectDataQuery) {
				SelectDataQuery selectDataQuery = (SelectDataQuery) query;
				DataSourceSelectResult selectResult = parseDsResponse(ds, resultJson.toString(), selectDataQuery.getAggregates());
				for (DatasourceItem item : selectResult.getItems()) {
					item.setParentItem(selectDataQuery.getParentDataSourceItem());
				}
				operationResult = selectResult;
			} else if (query instanceof RemoveDataQuery) {
				operationResult = parseDsRemoveResult(resultJson.toString());
			} else if (query instanceof UpdateDataQuery) {
				operationResult = parseDsUpdateResult(resultJson.toString());
			} else if (query instanceof AddDataQuery) {
				operationResult = parseDsAddResult(resultJson.toString());
			}
			if (operationResult != null) {
				packedRequestResult.setResultFor(commandId, operationResult);
			}
		}
		return packedRequestResult;

	}

	/**
	 * Only codes 23 to 26 map to specific errors; any other code gives NONE.
	 */
	public static UploadDataErrorCode parseUploadDataError(SHttpException e) {
		UploadDataErrorCode code;
		switch (e.getSnappiiCode()) {
			case DUPLICATE_COLUMN:
				code = UploadDataErrorCode.DUBLICATE_COLUMN;
				break;
			case NO_COLUMN:
				code = UploadDataErrorCode.NO_COLUMN;
				break;
			case INCORRECT_FILE_FORMAT:
				code = UploadDataErrorCode.INCORRECT_FILE_FORMAT;
				break;
			case INCORRECT_COLUMN_FORMAT:
				code = UploadDataErrorCode.INCORRECT_COLUMN_FORMAT;
				break;
			default:
				code = UploadDataErrorCode.NONE;
		}
		return code;
	}


	/**
	 * Both fields are optional. When a field is absent, that field of the result keeps its initial
	 * value.
	 */
	public static AppVersionResult parseAppVersionResponse(String versionResponse) throws JSONException {
		JsonObject versionRoot = new JsonParser().parse(versionResponse).getAsJsonObject().get("version").getAsJsonObject();
		AppVersionResult result = new AppVersionResult();
		if (versionRoot.has("appVersion")) {
			result.appVersion = versionRoot.get("appVersion").getAsInt();
		}
		if (versionRoot.has("versionTimestamp")) {
			result.versionTimeStamp = versionRoot.get("versionTimestamp").getAsLong();
		}
		return result;
	}

	/**
	 * A code of 0 means success, and "needUpdate" is then read only if present. On failure the
	 * message prefers "message" over "info"; if neither key exists, getString throws
	 * JSONException.
	 */
	public static DataSourceCustomCommandResult parseCustomDatasourceCommandResult(String resultString) throws JSONException {
		JSONObject resultJson = new JSONObject(resultString).getJSONObject("result");
		DataSourceCustomCommandResult commandResult = new DataSourceCustomCommandResult();

		int errorCode = resultJson.getInt("code");
		commandResult.setErrorCode(errorCode);
		if (errorCode == 0) {
			commandResult.setSuccess(true);
			if (resultJson.has("needUpdate")) {
				commandResult.setNeedUpdate(resultJson.getBoolean("needUpdate"));
			}
		} else {
			commandResult.setSuccess(false);
			commandResult.setErrorMessage(resultJson.has("message") ? resultJson.getString("message") : resultJson.getString("info"));
		}

		return commandResult;
	}
}
