/*
 * Maps one queued query in the "PendingQueries" table. The query object and a shadow result are
 * stored as Java-serialized values, next to a generated id, the creation time and a finished flag.
 * The public constructor stamps the creation time, which PendingQueryHelper sorts by. The
 * no-argument constructor lets ORMLite build objects from rows it reads.
 */
package com.solrafen.snappii.database.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataSourceOperationResult;

import java.util.Calendar;
import java.util.Date;

@DatabaseTable(tableName = "PendingQueries")
public class PendingQueryRecord {

    public static final String PRIMARY_KEY_COLUMN = "id";
    public static final String QUERY_COLUMN = "query";
    public static final String CREATED_AT_COLUMN = "createdAt";
    public static final String FINISHED_COLUMN = "finished";
    public static final String SHADOW_RESULT_COLUMN = "shadowResult";

    @DatabaseField(columnName = PRIMARY_KEY_COLUMN, generatedId = true)
    private Integer id;

    /**
     * SERIALIZABLE stores the object through Java serialization, so the stored query type must be
     * Serializable. The column takes the field name "query", which matches QUERY_COLUMN.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private DataQueryBase query;

    @DatabaseField(columnName = CREATED_AT_COLUMN)
    private Date createdAt;

    /**
     * A new record starts unfinished, so it is returned by getUnfinished and removed by
     * deleteUnfinished until it is marked finished and updated.
     */
    @DatabaseField(columnName = FINISHED_COLUMN)
    private boolean finished = false;

    @SuppressWarnings("UnusedDeclaration")
    @DatabaseField(columnName = SHADOW_RESULT_COLUMN, dataType = DataType.SERIALIZABLE)
    private DataSourceOperationResult shadowResult;

    @SuppressWarnings("UnusedDeclaration") // for using in orm lite
    public PendingQueryRecord() {
    }

    public PendingQueryRecord(DataQueryBase query, DataSourceOperationResult shadowResult) {
        setQuery(query);
        setShadowResult(shadowResult);
        // Records made with the no-argument constructor get a createdAt only from ORMLite or
        // setCreatedAt.
        setCreatedAt(Calendar.getInstance().getTime());
    }

    public DataQueryBase getQuery() {
        return query;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setQuery(DataQueryBase query) {
        this.query = query;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public DataSourceOperationResult getShadowResult() {
        return shadowResult;
    }

    public void setShadowResult(DataSourceOperationResult shadowResult) {
        this.shadowResult = shadowResult;
    }
}
