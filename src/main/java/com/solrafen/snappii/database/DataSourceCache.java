/*
 * Caches select results keyed by their query; entries can be dropped for one data source id or all
 * at once.
 */
package com.solrafen.snappii.database;

import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;

interface DataSourceCache {
    DataSourceSelectResult get(SelectDataQuery query);

    void put(SelectDataQuery query, DataSourceSelectResult result);

    void removeByDataSourceId(int dataSourceId);

    void clear();
}
