/*
 * Holds a shared report's fields, built from a datasource item's raw string values; the nested
 * Type enum maps a MIME content type to a display title.
 */
package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.database.DatasourceItem;

public class SharedReport {
    public String name = "";
    public String url = "";
    public String formId = "";
    public String reportId = "";
    public Type type;
    public boolean isComplete = false;

    /**
     * Reads the keys isComplete, reportId, formId, reportUrl and reportContentType; name is not
     * read and stays "". parseBoolean yields false for a missing key or any text other than
     * "true", ignoring case.
     */
    public static SharedReport fromDsItem(DatasourceItem item) {
        SharedReport report = new SharedReport();
        report.isComplete = Boolean.parseBoolean(item.getRawValues().get("isComplete"));
        report.reportId = item.getRawValues().get("reportId");
        report.formId = item.getRawValues().get("formId");
        report.url = item.getRawValues().get("reportUrl");
        report.type = Type.fromValue(item.getRawValues().get("reportContentType"));
        return report;
    }

    public enum Type {
        PDF("application/pdf", "Pdf"),
        XLS("application/vnd.ms-excel", "Excel"),
        INVALID("*/*", "Unknown");

        private final String value;
        private final String title;

        Type(String value, String title) {
            this.value = value;
            this.title = title;
        }

        public String getValue() {
            return value;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Exact, case-sensitive match on the MIME string: "application/pdf" gives PDF, while null
         * or "text/plain" gives INVALID.
         */
        public static Type fromValue(String value) {
            for (Type type : SharedReport.Type.values()) {
                if (type.getValue().equals(value)) {
                    return type;
                }
            }
            return INVALID;
        }
    }

    public enum Action {
        SAVE, VIEW
    }
}
