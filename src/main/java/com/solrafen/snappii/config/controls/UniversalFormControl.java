/*
 * Holds the configuration of a form control. That configuration covers its pages of child buttons,
 * its list of form actions, its submit and report-sharing options, and two sources of server
 * filter conditions. The ServerFilteredControl methods treat the update-action filter and the
 * auto-fill settings' filter options as one filter: values are written into both, read back
 * merged, and cleared in both. The control counts as ready only when each present source is ready.
 * Lookups over the actions list return the first action of a given type, and isMultipleAdding
 * takes its answer from the datasource action.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A button subclass that also serves as a server-filtered control. Most members are plain
 * accessors over fields that a caller fills in, so the defaults below hold until a setter runs.
 */
public class UniversalFormControl extends SnappiiButton implements ServerFilteredControl {
    public enum FormReportSharingMode {
        ALWAYS("always"), SAVE("save"), BY_USER_CHOICE("byUserChoice"), BY_INPUT_CHOICE("byInputChoice"), SAVE_OPTIONAL_VIEW("saveOptionalView"), NONE("none");

        private final String value;

        private FormReportSharingMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matching is exact and case-sensitive on the stored string, and any unknown or null input
         * falls back to NONE. For example, "byUserChoice" gives BY_USER_CHOICE, while
         * "ByUserChoice" gives NONE.
         */
        public static FormReportSharingMode fromValue(String value) {
            for (FormReportSharingMode sharingMode : FormReportSharingMode.values()) {
                if (sharingMode.getValue().equals(value))
                    return sharingMode;
            }

            return FormReportSharingMode.NONE;
        }
    }

    public enum ActionAfterSubmit {
        CLOSE("Close"),
        RESET("Reset"),
        CLEAR("Clear"),
        NONE("none");

        private final String value;

        private ActionAfterSubmit(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * The stored strings differ in case ("Close" but "none"), so "close" does not match CLOSE
         * and falls back to NONE. A null or unknown input also yields NONE.
         */
        public static ActionAfterSubmit fromValue(String value) {
            for (ActionAfterSubmit action : ActionAfterSubmit.values()) {
                if (action.getValue().equals(value))
                    return action;
            }

            return ActionAfterSubmit.NONE;
        }
    }

    public enum FrameType {
        BUTTON_VIEW, FRAMED_VIEW, FULLSCREEN_VIEW
    }

    private boolean reload;

    /**
     * Defaults to an empty string rather than null.
     */
    private String formId = "";

    /**
     * Each inner list holds the buttons of one page. The field stays null until setPages runs, as
     * does pageTitles.
     */
    private List<List<SnappiiButton>> pages;
    private boolean showMessages;
    private boolean isPercent;
    private String parentKey;
    private List<FormAction> actions;
    private boolean useInvisibleFormMode;
    private FrameType frameType = FrameType.BUTTON_VIEW;
    /**
     * Starts as a non-null empty condition set, but setServerSearchCondition assigns whatever it
     * is given, including null. For that reason every filter method below checks it for null.
     */
    private ParsingUtils.ServerSearchConditions updateActionServerFilter = new ParsingUtils.ServerSearchConditions();
    private ParsingUtils.ServerSortConditions updateActionServerSort = new ParsingUtils.ServerSortConditions();
    private boolean isSubmitButtonOnEachPage;
    private boolean isCalculator;
    private boolean enableFormReportSharing = false;
    private FormReportSharingMode formReportSharingMode = FormReportSharingMode.NONE;
    private String reportDialogText = "";
    private String booleanInputForChoiceId = "";
    private boolean allowUserChooseFormat = false;
    /**
     * Null until set. The filter methods skip this source entirely while it is null.
     */
    private AutoFillSettings autoFillSettings;
    private boolean showSubmitButton;
    private boolean showClearButton;
    private boolean showResetButton;
    /**
     * Starts as null, not NONE, until setActionAfterSubmit runs.
     */
    private ActionAfterSubmit actionAfterSubmit;
    private String successfulSubmitMessage = "";
    private String submitStartedMessage = "";
    private String submitButtonLabel = "";
    private List<String> pageTitles;


    /**
     * Leaves isSubmitButtonOnEachPage false, unlike the parent-taking constructor.
     */
    public UniversalFormControl() {
        actions = new ArrayList<FormAction>();
    }

    /**
     * Unlike the no-argument constructor, this one turns on the submit button for each page.
     */
    public UniversalFormControl(SnappiiButton father) {
        super(father);
        this.isSubmitButtonOnEachPage = true;
        actions = new ArrayList<FormAction>();
    }

    public boolean isReload() {
        return reload;
    }

    public void setReload(boolean reload) {
        this.reload = reload;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    @Override
    public List<List<SnappiiButton>> getPages() {
        return pages;
    }

    public void setPages(List<List<SnappiiButton>> pages) {
        this.pages = pages;
    }

    public List<FormAction> getActions() {
        return actions;
    }

    /**
     * Returns the first action whose type is "submitByDatasource", or null when none matches.
     * getEmailAction works the same way for the "email" type.
     */
    public FormAction getDataSourceAction() {
        for (FormAction action : actions) {
            if ("submitByDatasource".equals(action.getActionType()))
                return action;
        }

        return null;
    }

    public FormAction getEmailAction() {
        for (FormAction action : actions) {
            if ("email".equals(action.getActionType()))
                return action;
        }

        return null;
    }

    /**
     * The given list is passed to FormAction.removeDoubleAction, and that same list object is then
     * stored, not a copy of it.
     */
    public void setActions(List<FormAction> actions) {
        FormAction.removeDoubleAction(actions);
        this.actions = actions;
    }

    public ParsingUtils.ServerSearchConditions getUpdateActionServerFilter() {
        return updateActionServerFilter;
    }

    public boolean isShowMessages() {
        return showMessages;
    }

    public void setShowMessages(boolean showMessages) {
        this.showMessages = showMessages;
    }

    public boolean isUseInvisibleFormMode() {
        return useInvisibleFormMode;
    }

    public void setUseInvisibleFormMode(boolean useInvisibleFormMode) {
        this.useInvisibleFormMode = useInvisibleFormMode;
    }

    public String getParentKey() {
        return parentKey;
    }

    public void setParentKey(String parentKey) {
        this.parentKey = parentKey;
    }

    public boolean isPercent() {
        return isPercent;
    }

    public void setPercent(boolean isPercent) {
        this.isPercent = isPercent;
    }

    public boolean isSubmitButtonOnEachPage() {
        return isSubmitButtonOnEachPage;
    }

    public void setSubmitButtonOnEachPage(boolean isSubmitButtonOnEachPage) {
        this.isSubmitButtonOnEachPage = isSubmitButtonOnEachPage;
    }

    public boolean isCalculator() {
        return isCalculator;
    }

    public void setCalculator(boolean isCalculator) {
        this.isCalculator = isCalculator;
    }

    public FrameType getFrameType() {
        return frameType;
    }

    public void setFrameType(FrameType frameType) {
        this.frameType = frameType;
    }

    /**
     * Reads the options out of the current sort conditions object. setServerSortOptions replaces
     * that whole object rather than just its option list.
     */
    public List<SortOption> getServerSortOptions() {
        return updateActionServerSort.serverSortOptions;
    }

    public void setServerSortOptions(ParsingUtils.ServerSortConditions serverSortOptions) {
        this.updateActionServerSort = serverSortOptions;
    }

    public void setServerSearchCondition(ParsingUtils.ServerSearchConditions serverSearchConditionList) {
        this.updateActionServerFilter = serverSearchConditionList;
    }

    public boolean isEnableFormReportSharing() {
        return enableFormReportSharing;
    }

    public void setEnableFormReportSharing(boolean enableFormReportSharing) {
        this.enableFormReportSharing = enableFormReportSharing;
    }

    public FormReportSharingMode getFormReportSharingMode() {
        return formReportSharingMode;
    }

    public void setFormReportSharingMode(FormReportSharingMode formReportSharingMode) {
        this.formReportSharingMode = formReportSharingMode;
    }

    public String getReportDialogText() {
        return reportDialogText;
    }

    public void setReportDialogText(String reportDialogText) {
        this.reportDialogText = reportDialogText;
    }

    public String getBooleanInputForChoiceId() {
        return booleanInputForChoiceId;
    }

    public void setBooleanInputForChoiceId(String booleanInputForChoiceId) {
        this.booleanInputForChoiceId = booleanInputForChoiceId;
    }

    public boolean isAllowUserChooseFormat() {
        return allowUserChooseFormat;
    }

    public void setAllowUserChooseFormat(boolean allowUserChooseFormat) {
        this.allowUserChooseFormat = allowUserChooseFormat;
    }

    public List<String> getPageTitles() {
        return pageTitles;
    }

    public void setPageTitles(List<String> pageTitles) {
        this.pageTitles = pageTitles;
    }

    public AutoFillSettings getAutoFillSettings() {
        return autoFillSettings;
    }

    public void setAutoFillSettings(AutoFillSettings autoFillSettings) {
        this.autoFillSettings = autoFillSettings;
    }

    public boolean isShowSubmitButton() {
        return showSubmitButton;
    }

    public void setShowSubmitButton(boolean showSubmitButton) {
        this.showSubmitButton = showSubmitButton;
    }

    public boolean isShowClearButton() {
        return showClearButton;
    }

    public void setShowClearButton(boolean showClearButton) {
        this.showClearButton = showClearButton;
    }

    public boolean isShowResetButton() {
        return showResetButton;
    }

    public void setShowResetButton(boolean showResetButton) {
        this.showResetButton = showResetButton;
    }

    public ActionAfterSubmit getActionAfterSubmit() {
        return actionAfterSubmit;
    }

    public void setActionAfterSubmit(ActionAfterSubmit actionAfterSubmit) {
        this.actionAfterSubmit = actionAfterSubmit;
    }

    /**
     * Both sources receive the very same map reference. A later change through either source, or
     * by the caller who passed the map, is therefore visible in the other source too.
     */
    @Override
    public void setFilterValues(HashMap<String, SValue> values) {
        if (updateActionServerFilter != null) {
            updateActionServerFilter.searchFilterValues = values;
        }
        if (autoFillSettings != null) {
            autoFillSettings.getFilterOptions().searchFilterValues = values;
        }
    }

    @Override
    public HashMap<String, SValue> getFilterValues() {
        // Returns null only when neither source holds a map. Otherwise it builds a fresh map, so
        // changing the result leaves both sources untouched.
        if ((autoFillSettings != null && autoFillSettings.getFilterOptions().searchFilterValues != null)
                || (this.updateActionServerFilter != null && this.updateActionServerFilter.searchFilterValues != null)) {
            HashMap<String, SValue> values = new HashMap<String, SValue>();
            if (autoFillSettings != null && autoFillSettings.getFilterOptions().searchFilterValues != null) {
                values.putAll(autoFillSettings.getFilterOptions().searchFilterValues);
            }
            if (updateActionServerFilter != null && updateActionServerFilter.searchFilterValues != null) {
                // The update-action values are copied second, so they win on duplicate keys. For
                // example, auto-fill {a:1, b:2} plus update {b:3} gives {a:1, b:3}.
                values.putAll(updateActionServerFilter.searchFilterValues);
            }
            return values;
        }
        return null;
    }

    /**
     * Never returns null. The update-action variables come first, then the auto-fill ones, and
     * duplicates are kept.
     */
    @Override
    public List<String> getFilterVariables() {
        List<String> vars = new ArrayList<String>();
        if (this.updateActionServerFilter != null) {
            vars.addAll(updateActionServerFilter.getVariables());
        }
        if (autoFillSettings != null) {
            vars.addAll(autoFillSettings.getFilterOptions().getVariables());
        }
        return vars;
    }

    /**
     * A source that is absent counts as ready, so a control with neither source is always ready.
     */
    @Override
    public boolean isFilterReady() {
        return (this.getAutoFillSettings() == null || this.getAutoFillSettings().getFilterOptions().isFilterReady()) &&
                (this.getUpdateActionServerFilter() == null || this.getUpdateActionServerFilter().isFilterReady());
    }

    @Override
    public void clearFilterValues() {
        // clear() empties the maps in place. If setFilterValues put one shared map in both
        // sources, that single map, and the caller's reference to it, ends up empty.
        if (updateActionServerFilter != null && updateActionServerFilter.searchFilterValues != null) {
            updateActionServerFilter.searchFilterValues.clear();
        }
        if (autoFillSettings != null && autoFillSettings.getFilterOptions().searchFilterValues != null) {
            autoFillSettings.getFilterOptions().searchFilterValues.clear();
        }
    }

    public String getSuccessfulSubmitMessage() {
        return successfulSubmitMessage;
    }

    public void setSuccessfulSubmitMessage(String successfulSubmitMessage) {
        this.successfulSubmitMessage = successfulSubmitMessage;
    }

    public String getSubmitStartedMessage() {
        return submitStartedMessage;
    }

    public void setSubmitStartedMessage(String submitStartedMessage) {
        this.submitStartedMessage = submitStartedMessage;
    }

    public String getSubmitButtonLabel() {
        return submitButtonLabel;
    }

    public void setSubmitButtonLabel(String submitButtonLabel) {
        this.submitButtonLabel = submitButtonLabel;
    }

    public boolean isMultipleAdding()
    {
        boolean result = false;
        // With no datasource action, the result stays false.
        FormAction formAction = this.getDataSourceAction();
        if(formAction != null)
            result = formAction.isMultipleAdding();
        return result;
    }
}
