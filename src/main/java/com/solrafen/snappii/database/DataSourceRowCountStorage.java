/*
 * Supplies total row counts of data sources as an int-keyed SparseIntArray.
 */
package com.solrafen.snappii.database;

import android.util.SparseIntArray;

public interface DataSourceRowCountStorage {
    SparseIntArray datasourceTotalCount();
}
