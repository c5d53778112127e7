/*
 * Defines a list control for the reports of one form, built from a JSON object. init reads the
 * form id and a group-by-date flag, and sets the data source id to -1. assignSearchFilter always
 * starts the query's where items with a formId-equals condition, then appends any advanced-search
 * items. getSortOptions puts a descending date sort ahead of the parent's sorts when grouping is
 * on. Search runs in local scope, both kinds of search are always shown, delete is always allowed,
 * and three field ids get their own localization keys.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FormReportList extends AdvancedListControl {
	private String formId = "";
	private boolean groupByDate = false;

	public FormReportList(JsonObject jobj, Config config) {
		super(jobj, config);
		init(jobj);
	}

	public FormReportList(SnappiiButton button, JsonObject jobj, Config config) {
		super(button, jobj, config);
		init(jobj);
	}

	private void init(JsonObject jobj) {
		// The id is fixed at -1 whatever the JSON holds, and getSimpleSearchFields looks up its
		// data source by this id.
		setDataSourceId(-1);
		// Both keys must be present: Gson's get returns null for a missing key, so getAsString
		// would then throw.
		formId = jobj.get("formId").getAsString();
		// Only the exact string "1" turns grouping on; "true" or "0" leave it off.
		groupByDate = "1".equals(jobj.get("groupByDate").getAsString());
	}

	public String getFormId() {
		return formId;
	}

	@Override
	protected List<DataField> getSimpleSearchFields() {
		List<DataField> simpleSearchFields = new ArrayList<DataField>();
		DataSource reportsDataSource = SnappiiApplication.getConfig().getDataSourceById(getDataSourceId());
		simpleSearchFields.add(reportsDataSource.getFieldById("reportName"));
		simpleSearchFields.add(reportsDataSource.getFieldById("reportContentType"));
		return simpleSearchFields;
	}

	@Override
	public void assignSearchFilter(SelectDataQuery query) {
		List<WhereItem> result = new ArrayList<WhereItem>();
		DataField formIdField = new DataField();
		formIdField.setId("formId");
		// This condition is always first and joined with AND, so advanced-search items can only
		// narrow the rows within this form.
		result.add(new WhereItem(formIdField, AdvancedSearchCondition.EQUALS, getFormId(), "AND"));
		
		List<WhereItem> advancedSearch = getAdvancedSearchWhereItems();
		if (advancedSearch != null) {
			result.addAll(advancedSearch);
		}
		query.setWhereItems(result);
	}

	@Override
	public boolean isUserHasDeletePermission() {
		return true;
	}

	@Override
	public DataSource.Scope getSearchScope() {
		return DataSource.Scope.LOCAL;
	}

	public boolean isGroupByDate() {
		return groupByDate;
	}

	@Override
	public List<SortOption> getSortOptions() {
		List<SortOption> result = new ArrayList<SortOption>();
		// Example: with grouping on and the parent returning [nameSort], the result is [date DESC
		// (checked), nameSort]; with grouping off it is just [nameSort].
		if (isGroupByDate()) {
			SortOption dateSort = new SortOption();
			dateSort.setChecked(true);
			dateSort.setFieldId("date");
			dateSort.setSortType("DESC");
			result.add(dateSort);
		}

		List<SortOption> parentSortOptions = super.getSortOptions();
		if (parentSortOptions != null) {
			result.addAll(parentSortOptions);
		}
		return result;
	}

	@Override
	public boolean isShowAdvancedSearchButton() {
		return true;
	}

	@Override
	public boolean isShowSimpleSearch() {
		return true;
	}

	@Override
	public String getLocalizedFieldName(DataField field) {
		String localizationStringId = "";
		if ("reportName".equals(field.getId())) {
			localizationStringId = "reportName";
		} else if ("timestamp".equals(field.getId())) {
			localizationStringId = "reportDate";
		} else if ("reportContentTypeEnum".equals(field.getId())) {
			localizationStringId = "reportFormat";
		}
		// Example: a field with id "timestamp" is looked up under "reportDate" with its name
		// passed along, while an unmapped id such as "formId" goes to the parent.
		return StringUtils.isNotBlank(localizationStringId) ? Utils.getLocalString(localizationStringId, field.getName()) : super
				.getLocalizedFieldName(field);
	}
}
