/*
 * Maps one saved form value to a row of the SaveFormValue table through ORMLite annotations. The
 * string primary key is never set directly: each of the two key setters rebuilds it from formId
 * and dataSourceItemPrimaryKey, so a row is addressed by that pair.
 */
package com.solrafen.snappii.database.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solrafen.snappii.values.SFormValue;

@DatabaseTable(tableName = "SaveFormValue")
public class SaveFormValueRecord {
    public static final String PRIMARY_KEY_COLUMN = "id";
    public static final String FORM_ID_COLUMN = "formId";
    public static final String DATASOURCE_ITEM_PRIMARY_EKY_COLUMN = "dataSourceItemPrimaryKey";

    /**
     * ORMLite stores this field as Java-serialized bytes, so SFormValue must be serializable, and
     * the stored form follows that class's serialized layout.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private SFormValue formValue;

    @DatabaseField(id = true, columnName = PRIMARY_KEY_COLUMN)
    private String id;

    /**
     * This column and dataSourceItemPrimaryKey form a unique combination, so no two rows can share
     * the same pair.
     */
    @DatabaseField(columnName = FORM_ID_COLUMN, uniqueCombo = true)
    private String formId;

    @DatabaseField(columnName = DATASOURCE_ITEM_PRIMARY_EKY_COLUMN, uniqueCombo = true)
    private String dataSourceItemPrimaryKey;

    public SFormValue getFormValue() {
        return formValue;
    }

    public void setFormValue(SFormValue formValue) {
        this.formValue = formValue;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
        composeId();
    }

    public String getDataSourceItemPrimaryKey() {
        return dataSourceItemPrimaryKey;
    }

    public void setDataSourceItemPrimaryKey(String dataSourceItemPrimaryKey) {
        this.dataSourceItemPrimaryKey = dataSourceItemPrimaryKey;
        composeId();
    }

    /**
     * Joins the two parts with an underscore and treats null as empty. For example, formId "f1"
     * and key "42" give "f1_42", while only formId "f1" gives "f1_".
     */
    private void composeId() {
        id = (formId != null ? formId : "") + "_" + (dataSourceItemPrimaryKey != null ? dataSourceItemPrimaryKey : "");
    }
}
