/*
 * Holds shared constants for a report data source: the fixed id -1 used in place of a real data
 * source id, and the string keys of its fields.
 */
package com.solrafen.snappii.database;

public class ReportDataSourceStub {

    /**
     * A compile-time constant, so it is inlined into callers, and changing it requires recompiling
     * every user.
     */
    public static final int REPORT_FAKE_DATASOURCE_ID = -1;
    public static final String REPORT_NAME_FIELD_ID = "reportName";
    public static final String REPORT_URL_FIELD_ID = "reportUrl";
    public static final String TIMESTAMP_FIELD_ID = "timestamp";
    public static final String REPORT_CONTENT_TYPE_FIELD_ID = "reportContentType";
    public static final String REPORT_CONTENT_TYPE_ENUM_FIELD_ID = "reportContentTypeEnum"; 
    public static final String REPORT_IS_COMPLETE_FIELD_ID = "isComplete";
    public static final String REPORT_LOCAL_PATH_FIELD_ID = "localPath";
    public static final String REPORT_ID_FIELD_ID = "reportId";
    public static final String FORM_ID_FIELD_ID = "formId"; // id of the form the report belongs to
    public static final String FORM_NAME_FIELD_ID = "formName"; // name of the form the report belongs to

    public static final String ICON_FIELD_ID = "icon";
    public static final String REPORT_DATE_FIELD_ID = "date"; // date of report

}
