/*
 * Maps one form submission task to the SubmitTasks table. Each row holds a generated id, the form
 * value and its actions stored as serialized blobs, the report format the user chose, creation and
 * last update times, and a finished flag that FormSubmitTaskHelper filters on. The column name
 * constants are shared with that helper's queries, so renaming a column here changes them too.
 */
package com.solrafen.snappii.database.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solrafen.snappii.database.Actions;
import com.solrafen.snappii.values.SFormValue;

import java.util.Date;

@DatabaseTable(tableName="SubmitTasks")
public class FormSubmitTaskRecord{
    public final static String PRIMARY_KEY_COLUMN  = "id";
    public final static String CREATED_AT_COLUMN   = "createdAt";
    public final static String UPDATED_AT_COLUMN   = "lastUpdateAt";
    public final static String FINISHED_COLUMN     = "finished";
    public final static String USER_REPORT_FORMAT_COLUMN     = "user_format";

    @DatabaseField(generatedId = true, columnName = PRIMARY_KEY_COLUMN)
    private Integer id;

    /**
     * Stored with Java serialization, so Actions and everything it holds must be Serializable and
     * stay readable for rows already written.
     */
    @DatabaseField(dataType= DataType.SERIALIZABLE)
    private Actions actions = new Actions();

    @DatabaseField(columnName = USER_REPORT_FORMAT_COLUMN)
    private UserChosenReportType userChosenReportType = UserChosenReportType.DEFAULT;

    @DatabaseField(dataType= DataType.SERIALIZABLE)
    private SFormValue formValue;

    @DatabaseField(columnName = CREATED_AT_COLUMN)
    private Date createdAt;

    @DatabaseField(columnName = UPDATED_AT_COLUMN)
    private Date lastUpdateAt;

    /**
     * Starts false, so a new task counts as unfinished until setFinished(true) is saved.
     */
    @DatabaseField(columnName = FINISHED_COLUMN)
    private boolean finished;

    public enum UserChosenReportType {
        DEFAULT(0),
        XLS(1),
        PDF(2),
        BOTH(3);

        private final int value;

        private UserChosenReportType(int value){
            this.value = value;
        }

        /**
         * Looks a type up by its numeric code and falls back to DEFAULT for unknown codes:
         * fromValue(2) gives PDF, fromValue(7) gives DEFAULT.
         */
        public static UserChosenReportType fromValue(int value){
            for(UserChosenReportType type : values()){
                if(type.value == value)
                    return type;
            }

            return DEFAULT;
        }
    }

    /**
     * No-argument constructor that ORMLite uses when loading rows.
     */
    public FormSubmitTaskRecord(){
    }

    /**
     * Copies a task without its id, so adding the copy inserts a new row. The form value is cloned
     * under its own control id and the dates are duplicated, while the new Actions list holds the
     * same action objects. The source's formValue, createdAt and lastUpdateAt must be non-null.
     */
    public FormSubmitTaskRecord(FormSubmitTaskRecord formSubmitTaskRecord){
        this.formValue = formSubmitTaskRecord.formValue.clone(formSubmitTaskRecord.formValue.getControlId());
        this.createdAt = new Date(formSubmitTaskRecord.createdAt.getTime());
        this.lastUpdateAt = new Date(formSubmitTaskRecord.lastUpdateAt.getTime());
        this.finished = formSubmitTaskRecord.finished;
        this.userChosenReportType = formSubmitTaskRecord.userChosenReportType;

        this.actions = new Actions();
        this.actions.getList().addAll(formSubmitTaskRecord.getActions().getList());
    }

    public SFormValue getFormValue() {
        return formValue;
    }

    public void setFormValue(SFormValue formValue) {
        this.formValue = formValue;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Actions getActions() {
        return actions;
    }

    public void setActions(Actions actions) {
        this.actions = actions;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getLastUpdateAt() {
        return lastUpdateAt;
    }

    public void setLastUpdateAt(Date lastUpdateAt) {
        this.lastUpdateAt = lastUpdateAt;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public UserChosenReportType getUserChosenReportType() {
        return userChosenReportType;
    }

    public void setUserChosenReportType(UserChosenReportType userChosenReportType) {
        this.userChosenReportType = userChosenReportType;
    }
}
