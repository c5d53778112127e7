/*
 * Notified when records of a data source are added, deleted or updated, along with the records'
 * primary keys.
 */
package com.solrafen.snappii.database;

import java.util.List;

public interface DataSourceInvalidateListener {
    enum Reason {
        RECORD_ADDED,
        RECORD_DELETED,
        RECORD_UPDATED
    }

    void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> affectedRecordsPrimaryKeys);
}
