/*
 * Describes one sort key, copied through the copy constructor so that changing a copy leaves the
 * original alone. equals and hashCode cover all three fields. DynamoDbImplementation.selectSync
 * skips unchecked options and sorts descending for any sort type other than exactly "ASC".
 */
package com.solrafen.snappii.database;

import java.io.Serializable;

/**
 * Sort on one field, "ASC" or "DESC". Only checked options take part in sorting.
 */
public class SortOption implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldId;
    /**
     * Compared case-sensitively by DynamoDbImplementation.selectSync, so "asc" gives a descending
     * sort there.
     */
    private String sortType = "ASC";
    /**
     * False by default, so a new option has no effect on sorting until setChecked(true) is called.
     */
    private boolean checked;

    public SortOption() {
    }

    public SortOption(SortOption other) {
        fieldId = other.fieldId;
        sortType = other.sortType;
        checked = other.checked;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getSortType() {
        return sortType;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SortOption that = (SortOption) o;
        if (checked != that.checked) return false;
        if (fieldId != null ? !fieldId.equals(that.fieldId) : that.fieldId != null) return false;
        return sortType != null ? sortType.equals(that.sortType) : that.sortType == null;
    }

    @Override
    public int hashCode() {
        int result = fieldId != null ? fieldId.hashCode() : 0;
        result = 31 * result + (sortType != null ? sortType.hashCode() : 0);
        result = 31 * result + (checked ? 1 : 0);
        return result;
    }
}
