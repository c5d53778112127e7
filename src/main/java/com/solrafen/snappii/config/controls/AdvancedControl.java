/*
 * Configures a data list control from a JSON object and then serves that setup to the screens that
 * show, search, sort, share and edit the list's records. The constructors call parseFromJson once,
 * and it reads the data source id before the search options, because the search parsing looks up
 * the data source by that id. Later callers share two state objects: serverSearchOptions for
 * filter values, where items and the always-apply flag, and serverSortOptions for server sorting.
 * Client sort options and advanced where items take over from these unless the matching
 * always-apply flag is set. The add and update forms are built from the data source fields on
 * demand and cached in the config's control map.
 */
package com.solrafen.snappii.config.controls;

import android.util.Log;

import com.google.common.base.Optional;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.relationship.RelationshipUtils;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A list control bound to one data source by dataSourceId, with its server-side filter state held
 * in serverSearchOptions and exposed through the ServerFilteredControl methods.
 */
public class AdvancedControl extends FormInput implements ServerFilteredControl {

    public static final int FIELD_HEIGHT = 70;
    /**
     * These three strings are the values of the JSON "frameType" key; parseFromJson stores only
     * the full-screen one in viewMode.
     */
    public static final String VIEW_MODE_BUTTON = "buttonView";
    public static final String VIEW_MODE_FRAME = "framedView";
    public static final String VIEW_MODE_FULL_SCREEN = "fullScreenView";

    protected static final String TAG = AdvancedControl.class.getSimpleName();

    private String emailAddress = "";
    private String subject = "";
    private String message = "";
    private String emailButtonTitle = "";
    private String emailSuccessMessage = "";
    private int emailFormat;

    /**
     * The controls of one list cell, each built by config.getButtonFromObj from the "listCellView"
     * JSON.
     */
    private List<SnappiiButton> cellControls;

    private List<SnappiiButton> detailsControls;

    private int dataSourceId;

    private boolean showRefreshButton;
    private boolean showShareButton;

    private boolean showHeaderPanel;

    private String reportFileName;

    /**
     * Stays null unless "frameType" is exactly fullScreenView, which is what the detail-page
     * parsing of an enclosing list checks to promote this list.
     */
    private String viewMode;

    /**
     * Pixel height of one cell, already multiplied by the config's vertical scale; it stays 0 when
     * no "cellHeight" is given.
     */
    private int cellViewHeight = 0;
    private int cellViewWidth = 0;

    /**
     * Replaced as a whole in parseFromJson by the result of
     * ParsingUtils.parseServerSortConditions; the setters below change fields inside the current
     * object.
     */
    private ParsingUtils.ServerSortConditions serverSortOptions = new ParsingUtils.ServerSortConditions();
    /**
     * Holds the filter values, where items, request params and the always-apply flag;
     * parseSearchOptions swaps in a new object only when the search options are enabled.
     */
    private ParsingUtils.ServerSearchConditions serverSearchOptions = new ParsingUtils.ServerSearchConditions();
    /**
     * Only non-empty share option strings are added; parseFromJson appends to this list rather
     * than replacing it.
     */
    private List<String> shareOptions = new ArrayList<>();
    private boolean allowChangeToOwner;

    /**
     * A null list means the JSON had no such key and no user type gets that permission; an empty
     * list has the same effect through contains.
     */
    private ArrayList<String> addPermissions;
    private ArrayList<String> updatePermissions;
    private ArrayList<String> deletePermissions;

    /**
     * Sort options chosen on the device; getSortOptions prefers them over the server sort options
     * unless the server ones are marked always-apply.
     */
    private List<SortOption> clientSortOptions;

    /**
     * Where items from an advanced search; assignSearchFilter puts them on a query in place of the
     * server conditions when they are non-empty and always-apply is off.
     */
    private List<WhereItem> advancedSearchWhereItems;

    /**
     * Detail form generated from "listDetailView"; it is also registered in the config's control
     * map so it can be found by its generated id.
     */
    private UniversalFormControl listDetail;

    private boolean isCustomAddForm = false;
    private boolean isCustomUpdateForm = false;
    private String addFormControlId = "";
    private String updateFormControlId = "";
    private String emptyDataMessage = "";
    private boolean showAdvancedSearchButton = false;

    private boolean showSimpleSearch = false;
    /**
     * CONTAINS is both the default and the fallback when the server operator maps to
     * AdvancedSearchCondition.DEFAULT_VALUE.
     */
    private AdvancedSearchCondition simpleSearchOperation = AdvancedSearchCondition.CONTAINS;
    /**
     * An empty list means every visible text, numeric and address field; getSimpleSearchFields
     * fills it on first use and keeps that result.
     */
    private List<DataField> simpleSearchFields = new ArrayList<>();

    private boolean showDetailOnScroll;
    private DataSource.Scope searchScope;
    private String sharingBinding;
    /**
     * Absent when the JSON has no "emailFormatForSharingFromApp" key, so callers can tell a
     * missing format from any number.
     */
    private Optional<Integer> emailFormatForSharingFromApp = Optional.absent();
    /**
     * -1 means no PDF report template; hasPdfReportTemplate tests for exactly that value.
     */
    private int pdfReportTemplateId = -1;

    /**
     * Raw string of the "includeUserInfo" key, or an empty string when the key is missing.
     */
    private String includeUserInfoToShare = "";

    public AdvancedControl() {
        super();
    }

    public AdvancedControl(SnappiiButton buttonParams) {
        super(buttonParams);
    }

    /**
     * Parsing runs after the superclass is set up, so any control id or title already present
     * takes part in the fallbacks inside parseFromJson.
     */
    public AdvancedControl(JsonObject jsonData, Config config) {
        super();
        parseFromJson(jsonData, config);
    }

    /**
     * With button parameters, a control id that is already set wins over "listId", and the button
     * title becomes the fallback list title.
     */
    public AdvancedControl(SnappiiButton buttonParams, JsonObject jsonData, Config config) {
        super(buttonParams);
        parseFromJson(jsonData, config);
    }


    /**
     * Stores the map by reference inside the current serverSearchOptions, so clearFilterValues
     * empties the caller's map too, and a later setServerSearchOptions drops these values.
     */
    @Override
    public void setFilterValues(HashMap<String, SValue> filterValues) {
        serverSearchOptions.searchFilterValues = filterValues;
    }

    @Override
    public HashMap<String, SValue> getFilterValues() {
        return serverSearchOptions.searchFilterValues;
    }

    @Override
    public List<String> getFilterVariables() {
        // The variable names come from the server search conditions, so the result depends on
        // which conditions object parseSearchOptions left in place.
        return serverSearchOptions.getVariables();
    }

    public ParsingUtils.ServerSearchConditions getServerFilterOptions() {
        return serverSearchOptions;
    }

    /**
     * Chooses one filter source for the query. For example, with always-apply off and two advanced
     * where items, the query gets those two items; with always-apply on, the server conditions are
     * applied even if advanced items exist, which keeps a server-enforced filter from being
     * replaced.
     */
    public void assignSearchFilter(SelectDataQuery query) {
        if (isAlwaysApplyServerSearchWhereClause() || advancedSearchWhereItems == null || advancedSearchWhereItems.isEmpty())  {
            getServerSearchOptions().assignToQuery(query);
        } else {
            query.setWhereItems(advancedSearchWhereItems);
        }
    }

    /**
     * Reads every JSON key into fields. Most keys are optional and keep their defaults when
     * absent, but some nested keys are required once their parent key is present. Order matters:
     * dataSourceId must be set before listSearchOptions is handled, and the request params must be
     * attached after parseSearchOptions may have replaced serverSearchOptions.
     */
    private void parseFromJson(JsonObject jsonData, Config config) {
        // "listId" is only a fallback; an id that is already set, for example from button
        // parameters, is kept.
        if (StringUtils.isEmpty(getControlId()) && jsonData.get("listId") != null) {
            setControlId(jsonData.get("listId").getAsString());
        }
        if (jsonData.get("frameType") != null) {
            final String viewMode = jsonData.get("frameType").getAsString();

            // Only the full-screen mode is recorded in viewMode; the frame mode and unknown values
            // change only the control type.
            if (VIEW_MODE_FULL_SCREEN.equals(viewMode)) {
                setControlType(ControlType.FULL_SCREEN);
                this.viewMode = viewMode;
            }
            else if (VIEW_MODE_FRAME.equals(viewMode)) {
                setControlType(ControlType.FRAME);
            }
            else {
                // Any other frame type is shown as full screen
                setControlType(ControlType.FULL_SCREEN);
            }
        }

        JsonElement dataSourceIdJson = jsonData.get("dataSourceId");
        if (dataSourceIdJson != null) {
            setDataSourceId(dataSourceIdJson.getAsInt());
        } else {
            // Without the key, dataSourceId keeps its default of 0 and parsing continues, so later
            // lookups use that id.
            Log.e(TAG, "Missed datasourceId");
        }

        JsonElement showRefreshButtonJson = jsonData.get("showRefreshButton");
        if (showRefreshButtonJson != null) {
            // Only the integer 1 turns the button on; 0, 2 or any other number turns it off, and a
            // missing key leaves it false.
            showRefreshButton = (1 == showRefreshButtonJson.getAsInt());
        }

        // A missing "showEmailButton" key gives false, the same as a value other than 1.
        setShowShareButton(jsonData.get("showEmailButton") != null && jsonData.get("showEmailButton").getAsInt() == 1);


        JsonElement showHeaderPanelJson = jsonData.get("showHeaderPanel");
        if (showHeaderPanelJson != null) {
            showHeaderPanel = (1 == showHeaderPanelJson.getAsInt());
        }

        JsonElement emailFormatJson = jsonData.get("emailFormat");
        if (emailFormatJson != null) {
            setEmailFormat(emailFormatJson.getAsInt());
        }

        // When the share button is on, all six keys are required: jsonData.get returns null for a
        // missing key, and the getAsString call on it then throws.
        if (showShareButton) {
            setEmailAddress(jsonData.get("emailAddress").getAsString());
            setSubject(jsonData.get("subject").getAsString());
            setMessage(jsonData.get("message").getAsString());
            setEmailButtonTitle(jsonData.get("emailButtonTitle").getAsString());
            setEmailSuccessMessage(jsonData.get("emailSuccessMessage").getAsString());
            setReportFileName(jsonData.get("reportName").getAsString());
        }

        String listTitle;
        // A missing "listTitle" keeps the existing title, so a title set through button parameters
        // survives parsing.
        if (jsonData.has("listTitle")) {
            listTitle = jsonData.get("listTitle").getAsString();
        } else {
            listTitle = getTitle();
        }

        setTitle(listTitle);

        JsonElement listCellViewElem = jsonData.get("listCellView");
        if (listCellViewElem != null && !listCellViewElem.isJsonNull()) {
            JsonObject listCellViewElemObj = listCellViewElem.getAsJsonObject();
            JsonElement cellHeightElem = listCellViewElemObj.get("cellHeight");
            if (cellHeightElem != null) {
                // The design height is scaled and then truncated by the int cast; for example, 61
                // at a scale of 1.5 gives 91.5 and is stored as 91.
                cellViewHeight = (int) (cellHeightElem.getAsInt() * config.getScaleY());
            }

            // Once "listCellView" is present and not null, its "cellControls" array is required;
            // each entry becomes one cell control in array order.
            JsonArray controlsObjs = listCellViewElem.getAsJsonObject().get("cellControls").getAsJsonArray();

            List<SnappiiButton> cellControlsArray = new ArrayList<>();
            for (int i = 0; i < controlsObjs.size(); i++) {
                SnappiiButton control = config.getButtonFromObj(controlsObjs.get(i).getAsJsonObject());

                cellControlsArray.add(control);
            }
            setCellControls(cellControlsArray);
        }

        JsonElement listDetailViewElement = jsonData.get("listDetailView");
        // The detail form is built only when "pageControls" exists; otherwise listDetail stays
        // null.
        if (listDetailViewElement != null
                && !listDetailViewElement.isJsonNull()
                && listDetailViewElement.getAsJsonObject().get("pageControls") != null) {
            JsonArray controlsObjs = listDetailViewElement.getAsJsonObject().get("pageControls").getAsJsonArray();

            // A new random id is generated for each parse, so the detail form can only be reached
            // through listDetail or through the id it is registered under.
            listDetail = new UniversalFormControl();
            listDetail.setControlId(Utils.guid());
            listDetail.setControlType(ControlType.FULL_SCREEN);

            // Falls back to the list title that was set above, not to the raw "listTitle" key.
            String detailTitle;
            if (jsonData.has("detailTitle")) {
                detailTitle = jsonData.get("detailTitle").getAsString();
            } else {
                detailTitle = getTitle();
            }
            listDetail.setTitle(detailTitle);

            List<SnappiiButton> detailsControlsArray = new ArrayList<>();
            for (int i = 0; i < controlsObjs.size(); i++) {
                SnappiiButton control = config.getButtonFromObj(controlsObjs.get(i).getAsJsonObject());

                // A nested full-screen list replaces the whole detail page
                SnappiiButton advanceControlInFullScreenFlag = null;
                // Only the direct children of each detail control are checked, and the first
                // full-screen list found stops the inner scan.
                if (control.getControls() != null) {
                    for (SnappiiButton snappiiButton : control.getControls()) {
                        if (snappiiButton instanceof AdvancedControl && VIEW_MODE_FULL_SCREEN.equals(((AdvancedControl)snappiiButton).getViewMode())) {
                            advanceControlInFullScreenFlag = snappiiButton;
                            break;
                        }
                    }
                }

                // For example, with detail controls A, B and C where B contains a full-screen list
                // L, A is added first, then the list is cleared and holds only L, and C is never
                // parsed.
                if (advanceControlInFullScreenFlag != null) {
                    detailsControlsArray.clear();
                    detailsControlsArray.add(advanceControlInFullScreenFlag);
                    break;
                }

                detailsControlsArray.add(control);
            }

            // The detail form always gets exactly one page, which holds every remaining detail
            // control.
            List<List<SnappiiButton>> pages = new ArrayList<>();
            pages.add(detailsControlsArray);
            listDetail.setPages(pages);

            config.addControlToControlMap(listDetail);
        }

        JsonElement permissionsElem = jsonData.get("permissions");
        if (permissionsElem != null && !permissionsElem.isJsonNull()) {
            JsonObject permissionsObj = permissionsElem.getAsJsonObject();
            // When "permissions" is present, its "allowChangeToOwner" key is required and counts
            // as true only for the integer 1.
            allowChangeToOwner = permissionsObj.get("allowChangeToOwner").getAsInt() == 1;

            // Each missing action key leaves its list null, which later denies that action to
            // every user type; a present array is copied string by string.
            JsonElement addPermissionsElem = permissionsObj.get("add");
            if (addPermissionsElem != null) {
                JsonArray addPermissionsJson = addPermissionsElem.getAsJsonArray();
                addPermissions = new ArrayList<>();

                for (int i = 0; i < addPermissionsJson.size(); i++) {
                    addPermissions.add(addPermissionsJson.get(i).getAsString());
                }
            }

            JsonElement updatePermissionsElem = permissionsObj.get("update");
            if (updatePermissionsElem != null) {
                JsonArray updatePermissionsJson = updatePermissionsElem.getAsJsonArray();
                updatePermissions = new ArrayList<>();

                for (int i = 0; i < updatePermissionsJson.size(); i++) {
                    updatePermissions.add(updatePermissionsJson.get(i).getAsString());
                }
            }


            JsonElement deletePermissionsElem = permissionsObj.get("delete");
            if (deletePermissionsElem != null) {
                JsonArray deletePermissionsJson = deletePermissionsElem.getAsJsonArray();
                deletePermissions = new ArrayList<>();

                for (int i = 0; i < deletePermissionsJson.size(); i++) {
                    deletePermissions.add(deletePermissionsJson.get(i).getAsString());
                }
            }
        }

        JsonElement listSortOptions = jsonData.get("listSortOptions");
        // Runs even when the key is absent, so serverSortOptions always holds whatever
        // parseServerSortConditions returns for the element or null.
        serverSortOptions = ParsingUtils.parseServerSortConditions(listSortOptions);

        JsonElement listSearchOptions = jsonData.get("listSearchOptions");
        if (listSearchOptions != null && !listSearchOptions.isJsonNull()) {
            // The request params are attached after parseSearchOptions, because that call may
            // replace serverSearchOptions and would otherwise discard them.
            parseSearchOptions(listSearchOptions, config);
            serverSearchOptions.requestParams = ParsingUtils.parseRequestParams(listSearchOptions.getAsJsonObject(), config.getDataSourceById(dataSourceId));
        }

        JsonElement shareOptionsField = jsonData.get("shareOptions");
        if (shareOptionsField != null && !shareOptionsField.isJsonNull()) {
            // The key may be a single string or an array of strings; both forms skip empty
            // strings.
            if (shareOptionsField.isJsonPrimitive()) {
                final String val = shareOptionsField.getAsString();
                if (val.length() > 0) {
                    shareOptions.add(val);
                }
            } else if (shareOptionsField.isJsonArray()) {
                JsonArray shareOptionsArray = shareOptionsField.getAsJsonArray();
                for (int j = 0; j < shareOptionsArray.size(); j++) {
                    final String val = shareOptionsArray.get(j).getAsString();
                    if (val.length() > 0) {
                        shareOptions.add(val);
                    }
                }
            }
        }

        JsonElement formForAddJson = jsonData.get("formForAdd");
        // A missing key or "standard" selects the generated form; any other string is kept as the
        // id of a custom add form.
        if (formForAddJson == null || "standard".equals(formForAddJson.getAsString())) {
            setCustomAddForm(false);
            setAddFormControlId("");
            
        } else {
            setCustomAddForm(true);
            setAddFormControlId(formForAddJson.getAsString());
        }

        JsonElement formForUpdateJson = jsonData.get("formForUpdate");
        // Handled the same way as the add form: "standard" or a missing key means the generated
        // form, and anything else is stored as the update form's control id.
        if (formForUpdateJson == null || "standard".equals((formForUpdateJson.getAsString()))) {
            setCustomUpdateForm(false);
            setUpdateFormControlId("");
        } else {
            setCustomUpdateForm(true);
            setUpdateFormControlId(formForUpdateJson.getAsString());
        }

        JsonElement emptyDataMessageElement = jsonData.get("emptyDataMessage");
        if (emptyDataMessageElement != null) {
            emptyDataMessage = emptyDataMessageElement.getAsString();
        }
        final JsonElement sharingBindingElement = jsonData.get("sharingBindings");
        if (sharingBindingElement != null) {
            // toString keeps the JSON text of the bindings, whether an object, array or primitive,
            // rather than parsing it here.
            this.sharingBinding = sharingBindingElement.toString();
        }
        final JsonElement emailFormatForSharingFromAppJson = jsonData.get("emailFormatForSharingFromApp");
        if (emailFormatForSharingFromAppJson != null) {
            // Present keys are wrapped in Optional.of and missing ones reset the field to absent,
            // so a re-parse never leaves an old value.
            emailFormatForSharingFromApp = Optional.of(emailFormatForSharingFromAppJson.getAsInt());
        } else {
            emailFormatForSharingFromApp = Optional.absent();
        }

        final JsonElement includeUserInfoToShareJson = jsonData.get("includeUserInfo");
        if (includeUserInfoToShareJson != null) {
            includeUserInfoToShare = includeUserInfoToShareJson.getAsString();
        } else {
            includeUserInfoToShare = "";
        }

        final JsonElement pdfReportTemplateIdElement = jsonData.get("pdfReportTemplateId");
        if (pdfReportTemplateIdElement != null) {
            // A present key overrides the -1 default, and a missing one resets the field to -1.
            pdfReportTemplateId = jsonData.get("pdfReportTemplateId").getAsInt();
        } else {
            pdfReportTemplateId = -1;
        }
    }

    public String getViewMode() {
        return viewMode;
    }

    /**
     * Reads the simple and advanced search settings, then replaces serverSearchOptions only if the
     * options are enabled. It relies on dataSourceId having been set earlier in parseFromJson.
     */
    private void parseSearchOptions(JsonElement listSearchOptions, Config config) {
        JsonObject listSearchOptionsObj = listSearchOptions.getAsJsonObject();

        // Missing flags count as false; present ones must be JSON booleans for getAsBoolean.
        setShowAdvancedSearchButton(listSearchOptionsObj.get("showAdvancedSearch") != null && listSearchOptionsObj.get("showAdvancedSearch").getAsBoolean());
        setShowSimpleSearch(listSearchOptionsObj.get("showSimpleSearch") != null && listSearchOptionsObj.get("showSimpleSearch").getAsBoolean());

        final JsonElement simpleSearchScopeEl = listSearchOptionsObj.get("searchScope");
        if (simpleSearchScopeEl != null) {
            // Without a "searchScope" key the scope defaults to GLOBAL.
            setSearchScope(DataSource.Scope.fromValue(simpleSearchScopeEl.getAsString()));
        } else {
            setSearchScope(DataSource.Scope.GLOBAL);
        }

        final JsonElement simpleSearchFieldsEl = listSearchOptionsObj.get("searchFields");
        if (simpleSearchFieldsEl != null) {
            final JsonArray searchFieldsArray = simpleSearchFieldsEl.getAsJsonArray();
            for (int i = 0; i < searchFieldsArray.size(); i++) {
                final JsonElement searchFieldEl = searchFieldsArray.get(i);
                // Each "all" entry is skipped, so a list of only "all" leaves simpleSearchFields
                // empty, and it is later filled with every searchable field. The other entries
                // become DataField objects that carry only an id.
                if (!searchFieldEl.getAsString().equals("all")) {
                    final DataField field = new DataField();
                    field.setId(searchFieldEl.getAsString());
                    simpleSearchFields.add(field);
                }
            }
        }

        final JsonElement simpleSearchOperationEl = listSearchOptionsObj.get("simpleSearchOperation");
        if (simpleSearchOperationEl != null) {
            // The first configured search field, or null when there is none, is passed along with
            // the operator string to fromServerOperator.
            DataField firstSimpleSearchField = !simpleSearchFields.isEmpty() ? simpleSearchFields.get(0) : null;
            simpleSearchOperation = AdvancedSearchCondition.fromServerOperator(simpleSearchOperationEl.getAsString(), firstSimpleSearchField);

            // A DEFAULT_VALUE result is turned into CONTAINS, so simpleSearchOperation is never
            // left at DEFAULT_VALUE.
            if (simpleSearchOperation == AdvancedSearchCondition.DEFAULT_VALUE) simpleSearchOperation = AdvancedSearchCondition.CONTAINS;
        } else {
            simpleSearchOperation = AdvancedSearchCondition.CONTAINS;
        }

        // When "isEnabled" is missing or false, the default conditions object created at field
        // setup is kept.
        if (listSearchOptionsObj.get("isEnabled") != null && listSearchOptionsObj.get("isEnabled").getAsBoolean()) {
            final DataSource dataSource = config.getDataSourceById(getDataSourceId());
            serverSearchOptions = ParsingUtils.parseServerConditions(listSearchOptions, dataSource);
        }
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    protected void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public boolean isShowHeaderPanel() {
        return showHeaderPanel;
    }

    public boolean isShowShareButton() {
        return showShareButton;
    }

    protected void setShowShareButton(boolean showShareButton) {
        this.showShareButton = showShareButton;
    }

    public List<SnappiiButton> getCellControls() {
        return cellControls;
    }

    public void setCellControls(List<SnappiiButton> cellControls) {
        this.cellControls = cellControls;
    }

    public List<SnappiiButton> getDetailsControls() {
        return detailsControls;
    }

    public void setDetailsControls(List<SnappiiButton> detailsControls) {
        this.detailsControls = detailsControls;
    }

    public boolean isAllowChangeToOwner() {
        return allowChangeToOwner;
    }

    public void setAllowChangeToOwner(boolean allowChangeToOwner) {
        this.allowChangeToOwner = allowChangeToOwner;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public boolean isShowRefreshButton() {
        return showRefreshButton;
    }

    public void setShowRefreshButton(boolean showRefreshButton) {
        this.showRefreshButton = showRefreshButton;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getEmailButtonTitle() {
        return emailButtonTitle;
    }

    public void setEmailButtonTitle(String emailButtonTitle) {
        this.emailButtonTitle = emailButtonTitle;
    }

    public String getEmailSuccessMessage() {
        return emailSuccessMessage;
    }

    public void setEmailSuccessMessage(String emailSuccessMessage) {
        this.emailSuccessMessage = emailSuccessMessage;
    }

    public int getEmailFormat() {
        return emailFormat;
    }

    public void setEmailFormat(int emailFormat) {
        this.emailFormat = emailFormat;
    }

    public int getCellViewHeight() {
        return cellViewHeight;
    }

    public void setCellViewHeight(int cellViewHeight) {
        this.cellViewHeight = cellViewHeight;
    }

    public int getCellViewWidth() {
        return cellViewWidth;
    }

    public void setCellViewWidth(int cellViewWidth) {
        this.cellViewWidth = cellViewWidth;
    }

    public List<SortOption> getServerSortOptions() {
        return serverSortOptions.serverSortOptions;
    }

    public void setServerSortOptions(List<SortOption> serverSortOptions) {
        this.serverSortOptions.serverSortOptions = serverSortOptions;
    }

    /**
     * Tests the current conditions object directly, without the variable substitution done by
     * getServerSearchConditionList.
     */
    public boolean isServerSearchConditionListEmpty() {
        return serverSearchOptions.whereItems.isEmpty();
    }

    public List<String> getShareOptions() {
        return shareOptions;
    }

    public void setShareOptions(List<String> shareOptions) {
        this.shareOptions = shareOptions;
    }

    /**
     * True as soon as one field of the data source is sortable; an unknown data source id or a
     * source without sortable fields gives false.
     */
    public boolean isSortable() {
        Config config = SnappiiApplication.getConfig();
        DataSource dataSource = config.getDataSourceById(dataSourceId);
        if (dataSource != null) {
            for (DataField dataField : dataSource.getFields()) {
                if (dataField.isSortable()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A list whose server search conditions are always applied is reported as not searchable,
     * before the data source is checked at all.
     */
    public boolean isSearchable() {
        if (isAlwaysApplyServerSearchWhereClause()) {
            return false;
        }

        Config config = SnappiiApplication.getConfig();
        DataSource dataSource = config.getDataSourceById(dataSourceId);
        if (dataSource != null) {
            for (DataField dataField : dataSource.getFields()) {
                if (dataField.isSearchable()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isAlwaysApplyServerSearchWhereClause() {
        return serverSearchOptions.isAlwaysApply;
    }

    public void setAlwaysApplyServerSearchWhereClause(boolean alwaysApply) {
        serverSearchOptions.isAlwaysApply = alwaysApply;
    }

    /**
     * A user who is not logged in is checked as the type "anonymous"; the match is an exact string
     * contains on the configured list.
     */
    public boolean isUserHasAddPermission() {
        if (addPermissions == null) {
            return false;
        }

        String userType = "anonymous";

        UserLoginInfo userLoginInfo = SnappiiApplication.getInstance().getUserInfo();
        if (userLoginInfo != null) {
            userType = userLoginInfo.getUserType();
        }

        return addPermissions.contains(userType);
    }

    public ArrayList<String> getAddPermissions() {
        return addPermissions;
    }

    public void setAddPermissions(ArrayList<String> addPermissions) {
        this.addPermissions = addPermissions;
    }

    /**
     * Same rule as the add check: a null list denies everyone, and the user type or "anonymous"
     * must appear exactly in the list.
     */
    public boolean isUserHasUpdatePermission() {
        if (updatePermissions == null) {
            return false;
        }

        String userType = "anonymous";

        UserLoginInfo userLoginInfo = SnappiiApplication.getInstance().getUserInfo();
        if (userLoginInfo != null) {
            userType = userLoginInfo.getUserType();
        }

        return updatePermissions.contains(userType);
    }

    public ArrayList<String> getUpdatePermissions() {
        return updatePermissions;
    }

    public void setUpdatePermissions(ArrayList<String> updatePermissions) {
        this.updatePermissions = updatePermissions;
    }

    /**
     * Same rule as the add and update checks, applied to the delete list.
     */
    public boolean isUserHasDeletePermission() {
        if (deletePermissions == null) {
            return false;
        }

        String userType = "anonymous";

        UserLoginInfo userLoginInfo = SnappiiApplication.getInstance().getUserInfo();
        if (userLoginInfo != null) {
            userType = userLoginInfo.getUserType();
        }

        return deletePermissions.contains(userType);
    }

    public ArrayList<String> getDeletePermissions() {
        return deletePermissions;
    }

    public void setDeletePermissions(ArrayList<String> deletePermissions) {
        this.deletePermissions = deletePermissions;
    }

    public List<WhereItem> getAdvancedSearchWhereItems() {
        return advancedSearchWhereItems;
    }

    public void setAdvancedSearchWhereItems(List<WhereItem> advancedSearchWhereItems) {
        this.advancedSearchWhereItems = advancedSearchWhereItems;
    }

    public List<SortOption> getClientSortOptions() {
        return clientSortOptions;
    }

    public void setClientSortOptions(List<SortOption> clientSortOptions) {
        this.clientSortOptions = clientSortOptions;
    }

    public UniversalFormControl getListDetail() {
        return listDetail;
    }

    public void setListDetail(UniversalFormControl listDetail) {
        this.listDetail = listDetail;
    }

    /**
     * Builds a query for the typed text, reusing the caller's query or creating one when it is
     * null. The page size is Integer.MAX_VALUE so that all matches come back in one page, and the
     * sort order follows getSortOptions.
     */
    public SelectDataQuery getSimpleSearchQuery(String searchString, SelectDataQuery query) {
        if (query == null) query = new SelectDataQuery();
        final List<DataField> searchFields = getSimpleSearchFields();

        query.setSearchText(searchString);

        // getSimpleSearchFields fills an empty list from the data source, so the text-only branch
        // is taken only when the source has no visible text, numeric or address fields.
        if (!searchFields.isEmpty()) {
            query.setSearchText(searchString, searchFields, getSimpleSearchOperation());
        } else {
            query.setSearchText(searchString);
        }

        // Called after the search text is set, so the filter rule of assignSearchFilter is applied
        // on top of the text search.
        assignSearchFilter(query);

        query.setDataSourceId(getDataSourceId());
        query.setPageSize(Integer.MAX_VALUE);
        query.setSortOptions(getSortOptions());
        return query;
    }

    /**
     * Fills the list on the first call and keeps it, so later calls return the same list without
     * looking at the data source again.
     */
    protected List<DataField> getSimpleSearchFields() {
        if (simpleSearchFields.isEmpty()) {
            simpleSearchFields.addAll(getAllDataSourceFields(dataSourceId));
        }
        return simpleSearchFields;
    }

    /**
     * Returns the visible fields whose type is address, numeric or text. The data source must
     * exist for this id, since getFields is called on the lookup result without a null check.
     */
    private List<DataField> getAllDataSourceFields(int dataSourceId) {
        List<DataField> fields = new ArrayList<>();
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(dataSourceId);
        for (DataField field : dataSource.getFields()) {
            boolean isSearchableField =
                    "address".equals(field.getFieldType()) ||
                            "numeric".equals(field.getFieldType()) ||
                            "text".equals(field.getFieldType());
            if (!field.isHidden() && isSearchableField) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Returns one page holding detailsControls, or an empty list of pages when detailsControls is
     * null.
     */
    @Override
    public List<List<SnappiiButton>> getPages() {
        List<List<SnappiiButton>> pages = new ArrayList<>();
        if (detailsControls != null) {
            pages.add(detailsControls);
        }
        return pages;
    }

    /**
     * With always-apply set, the server order wins. Otherwise, for example, client options [name]
     * with server options [date] give [name], while a null or empty client list gives [date].
     */
    public List<SortOption> getSortOptions() {
        if (isAlwaysApplyServerSortOptions()) {
            return serverSortOptions.serverSortOptions;
        }
        return clientSortOptions != null && !clientSortOptions.isEmpty()
                ? clientSortOptions : serverSortOptions.serverSortOptions;
    }

    /**
     * Any other page number, such as 0 or 3, falls back to the detail pages from getPages.
     */
    @Override
    public List<List<SnappiiButton>> getPages(int page) {
        // Add (1) and update (2) modes share the generated input pages
        switch (page) {
            case 1:
                return getAddModePages();
            case 2:
                return getAddModePages();
            default:
                return getPages();
        }
    }

    /**
     * Returns the where items after replaceVariables has been applied to the current server search
     * conditions.
     */
    public List<WhereItem> getServerSearchConditionList() {
        return serverSearchOptions.replaceVariables().whereItems;
    }

    /**
     * Builds one input page for all visible, non-relation fields, stacking a label and an input
     * per field. The controls are looked up by id in the config's control map first, and only
     * missing ones are created and registered there. For this reason y grows only for newly
     * created controls, and cached ones keep the frames they were first given.
     */
    private List<List<SnappiiButton>> getAddModePages() {
        Config config = SnappiiApplication.getConfig();
        DataSource dataSource = config.getDataSourceById(getDataSourceId());
        final List<DataField> dataFields = dataSource.getFields();


        final List<SnappiiButton> controls = new ArrayList<>();
        // Inputs are inset 50 from the left and right; on a screen 720 wide, controlWidth is 720 -
        // 2 * 50 = 620.
        int controlTop = 50;
        int controlLeft = 50;
        int controlWidth = config.getScreenWidth() - controlLeft*2;

        // Relation fields are left out of the generated form, together with the hidden fields.
        final List<String> relationFieldIdList = RelationshipUtils.getFieldsWithRelations(dataSource);

        double y = controlTop;
        for (DataField dataField : dataFields) {
            if (dataField.isHidden() || relationFieldIdList.contains(dataField.getId())) {
                continue;
            }

            // The ids follow the pattern controlId-fieldId-label and controlId-fieldId-input,
            // which is what lets repeated calls find and reuse the same control objects.
            final String baseControlId = getControlId() + "-" + dataField.getId();
            final String labelId = baseControlId + "-label";

            SnappiiButton label = config.getControlById(labelId);
            if (label == null) {
                label = new SnappiiButton();
                label.setControlId(labelId);

                // A new label takes 23 of vertical space. For example, for a text field starting
                // at y 50, the label sits at 50, the input at 73, and the next field starts at
                // 108.
                final SnappiiFrame frame = new SnappiiFrame(y, controlLeft,
                controlWidth, -2.0);
                y += 23;
                label.setFrame(frame);

                Label labelControl = new Label(label);
                labelControl.setText(dataField.getName());
                labelControl.setTextAlignment("left");
                // The font size is the config's initial text size multiplied by the horizontal
                // scale.
                labelControl.setFontSize(config.getInitTextSize() * config.getScaleX());
                labelControl.setColor(config.getForegroundColor());

                label = labelControl;

                config.addControlToControlMap(label);
            }

            controls.add(label);

            final String textInputId = baseControlId + "-input";

            SnappiiButton editInput = config.getControlById(textInputId);
            if (editInput == null) {
                SnappiiFrame frame;
                editInput = new SnappiiButton();
                editInput.setControlId(textInputId);

                String fieldType = dataField.getFieldType();

                // Location, image, audio and video inputs are 280 high and move y by 280 + 35 =
                // 315.
                if ("location".equals(fieldType)) {
                    frame = new SnappiiFrame(y, controlLeft,
                            controlWidth, 280);
                    y += frame.getHeight() + 35;

                    editInput.setFrame(frame);

                    LocationInput locationInput = new LocationInput(editInput);
                    locationInput.setLocationFieldId(FieldId.fromDataField(dataField));
                    editInput = locationInput;
                } else if ("boolean".equals(fieldType)) {
                    frame = new SnappiiFrame(y, controlLeft,
                            controlWidth, -2.0);
                    y += 35;

                    editInput.setFrame(frame);

                    BooleanInput booleanInputControl = new BooleanInput(editInput);
                    booleanInputControl.setFieldId(FieldId.fromDataField(dataField));
                    // The switch shows ON and OFF but stores the strings "true" and "false" in the
                    // field.
                    booleanInputControl.setYesLabel("ON");
                    booleanInputControl.setNoLabel("OFF");

                    booleanInputControl.setYesValue("true");
                    booleanInputControl.setNoValue("false");

                    editInput = booleanInputControl;
                } else if ("image".equals(fieldType)) {
                    frame = new SnappiiFrame(y, controlLeft,
                            controlWidth, 280);
                    y += frame.getHeight() + 35;

                    editInput.setFrame(frame);

                    PhotoInput photoInputControl = new PhotoInput(editInput);
                    photoInputControl.setFieldId(FieldId.fromDataField(dataField));
                    photoInputControl.setAllowMemos(true);

                    editInput = photoInputControl;
                } else if ("audio".equals(fieldType)) {
                    frame = new SnappiiFrame(y, controlLeft,
                            controlWidth, 280);
                    y += frame.getHeight() + 35;

                    editInput.setFrame(frame);

                    AudioInput audioInputControl = new AudioInput(editInput);
                    audioInputControl.setFieldId(FieldId.fromDataField(dataField));
                    editInput = audioInputControl;
                } else if ("video".equals(fieldType)) {
                    frame = new SnappiiFrame(y, controlLeft,
                            controlWidth, 280);
                    y += frame.getHeight() + 35;

                    editInput.setFrame(frame);

                    VideoInput videoInputControl = new VideoInput(editInput);
                    videoInputControl.setFieldId(FieldId.fromDataField(dataField));
                    editInput = videoInputControl;
                } else if ("date".equals(fieldType) || "datetime".equals(fieldType) || "time".equals(fieldType)) {
                    frame = new SnappiiFrame(y, controlLeft,
                            controlWidth, -2.0);
                    y += 35;

                    editInput.setFrame(frame);

                    DatetimeInput datetimeInputControl = new DatetimeInput(editInput);
                    // date, datetime and time each map to their own DataType; the last branch
                    // gives DATE.
                    if ("date".equals(fieldType)) {
                        datetimeInputControl.setFormat(DataType.DATE);
                    } else if ("datetime".equals(fieldType)) {
                        datetimeInputControl.setFormat(DataType.DATETIME);
                    } else if ("time".equals(fieldType)) {
                        datetimeInputControl.setFormat(DataType.TIME);
                    } else {
                        datetimeInputControl.setFormat(DataType.DATE);
                    }

                    datetimeInputControl.setFieldId(FieldId.fromDataField(dataField));
                    editInput = datetimeInputControl;
                } else {
                    // Every other field type becomes a text input 35 high with an empty default
                    // value.
                    frame = new SnappiiFrame(y, controlLeft,
                            controlWidth, -2.0);
                    y += 35;
                    editInput.setFrame(frame);

                    final TextInput textInputControl = new TextInput(editInput);
                    textInputControl.setFieldId(FieldId.fromDataField(dataField));
                    textInputControl.setDefaultValue("");

                    textInputControl.setFieldId(FieldId.fromDataField(dataField));
                    // Only numeric fields are marked as NUMBER; address, text and any unknown
                    // types keep the default data type of TextInput.
                    if ("numeric".equals(fieldType)) {
                        textInputControl.setDataType(DataType.NUMBER);
                    }

                    editInput = textInputControl;
                }
                // Registering the new input means the next call finds it by id and does not build
                // a new control.
                config.addControlToControlMap(editInput);

            }

            controls.add(editInput);
        }

        List<List<SnappiiButton>> pages = new ArrayList<>();
        pages.add(controls);

        return pages;
    }


    public boolean isAlwaysApplyServerSortOptions() {
        return serverSortOptions.alwaysApplyServerSortOptions;
    }

    public void setAlwaysApplyServerSortOptions(boolean alwaysApplyServerSortOptions) {
        this.serverSortOptions.alwaysApplyServerSortOptions = alwaysApplyServerSortOptions;
    }

    public boolean isShowDetailOnScroll() {
        return showDetailOnScroll;
    }

    public void setShowDetailOnScroll(boolean showDetailOnScroll) {
        this.showDetailOnScroll = showDetailOnScroll;
    }

    public String getReportFileName() {
        return reportFileName;
    }

    public void setReportFileName(String reportFileName) {
        this.reportFileName = reportFileName;
    }

    public boolean isCustomAddForm() {
        return isCustomAddForm;
    }

    public void setCustomAddForm(boolean customAddForm) {
        isCustomAddForm = customAddForm;
    }

    public boolean isCustomUpdateForm() {
        return isCustomUpdateForm;
    }

    public void setCustomUpdateForm(boolean customUpdateForm) {
        isCustomUpdateForm = customUpdateForm;
    }

    public String getAddFormControlId() {
        return addFormControlId;
    }

    public void setAddFormControlId(String addFormControlId) {
        this.addFormControlId = addFormControlId;
    }

    public String getUpdateFormControlId() {
        return updateFormControlId;
    }

    public void setUpdateFormControlId(String updateFormControlId) {
        this.updateFormControlId = updateFormControlId;
    }

    public String getEmptyDataMessage() {
        return emptyDataMessage;
    }

    public void setEmptyDataMessage(String emptyDataMessage) {
        this.emptyDataMessage = emptyDataMessage;
    }

    public boolean isShowAdvancedSearchButton() {
        return showAdvancedSearchButton;
    }

    public void setShowAdvancedSearchButton(boolean showAdvancedSearchButton) {
        this.showAdvancedSearchButton = showAdvancedSearchButton;
    }

    public boolean isShowSimpleSearch() {
        return showSimpleSearch;
    }

    public void setShowSimpleSearch(boolean showSimpleSearch) {
        this.showSimpleSearch = showSimpleSearch;
    }

    public AdvancedSearchCondition getSimpleSearchOperation() {
        return simpleSearchOperation;
    }

    public DataSource.Scope getSearchScope() {
        return searchScope;
    }

    public void setSearchScope(DataSource.Scope searchScope) {
        this.searchScope = searchScope;
    }

    public ParsingUtils.ServerSearchConditions getServerSearchOptions() {
        return serverSearchOptions;
    }

    public void setServerSearchOptions(ParsingUtils.ServerSearchConditions serverSearchOptions) {
        this.serverSearchOptions = serverSearchOptions;
    }

    @Override
    public boolean isFilterReady() {
        // Readiness is decided entirely by the current server search conditions object.
        return serverSearchOptions.isFilterReady();
    }

    @Override
    public void clearFilterValues() {
        // A null map is skipped; otherwise the map is emptied in place rather than replaced, so
        // anyone holding the same map reference sees it empty.
        if (serverSearchOptions.searchFilterValues != null) {
            serverSearchOptions.searchFilterValues.clear();
        }
    }

    public String getSharingBinding() {
        return sharingBinding;
    }

    public Optional<Integer> getEmailFormatForSharingFromApp() {
        return emailFormatForSharingFromApp;
    }

    public void setSharingBinding(String sharingBinding) {
        this.sharingBinding = sharingBinding;
    }

    public void setEmailFormatForSharingFromApp(Optional<Integer> emailFormatForSharingFromApp) {
        this.emailFormatForSharingFromApp = emailFormatForSharingFromApp;
    }

    public String getIncludeUserInfoToShare() {
        return includeUserInfoToShare;
    }

    public void setIncludeUserInfoToShare(String includeUserInfoToShare) {
        this.includeUserInfoToShare = includeUserInfoToShare;
    }

    public int getPdfReportTemplateId() {
        return pdfReportTemplateId;
    }

    public void setPdfReportTemplateId(int pdfReportTemplateId) {
        this.pdfReportTemplateId = pdfReportTemplateId;
    }

    /**
     * True for any template id other than -1, including 0 and negative values.
     */
    public boolean hasPdfReportTemplate() {
        return this.pdfReportTemplateId != -1;
    }

    /**
     * Returns the field's name as stored, with no lookup of its own.
     */
    public String getLocalizedFieldName(DataField field) {
        return field.getName();
    }
}
