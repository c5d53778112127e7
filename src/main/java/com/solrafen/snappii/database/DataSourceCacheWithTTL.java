/*
 * Wraps a per-query cache and stamps each entry with the time it was stored. Every method is
 * synchronized on this object, so reads, writes and removals never interleave. Expiry is checked
 * only in get, so a stale entry stays in memory until it is read, its data source is removed, or
 * the cache is cleared.
 */
package com.solrafen.snappii.database;

import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;

/**
 * Select results cached by query; an entry older than the TTL is dropped when it is read.
 */
class DataSourceCacheWithTTL implements DataSourceCache {

    /**
     * Pairs a result with the System.currentTimeMillis value from when it was put.
     */
    private static class TimedResult {
        final DataSourceSelectResult result;
        final long storedAt;

        TimedResult(DataSourceSelectResult result, long storedAt) {
            this.result = result;
            this.storedAt = storedAt;
        }
    }

    private final long ttl;
    private final RemoteDataSourceQueriesCache<TimedResult> cache = new RemoteDataSourceQueriesCache<TimedResult>();

    DataSourceCacheWithTTL(long ttl) {
        this.ttl = ttl;
    }

    @Override
    public synchronized DataSourceSelectResult get(SelectDataQuery query) {
        TimedResult entry = cache.get(query);
        if (entry == null) {
            return null;
        }
        // The ttl is in milliseconds; an entry exactly ttl old is still served, so with ttl 60000
        // an entry stored at 0 is returned at 60000 and dropped at 60001.
        if (System.currentTimeMillis() - entry.storedAt > ttl) {
            cache.remove(query);
            return null;
        }
        return entry.result;
    }

    @Override
    public synchronized void put(SelectDataQuery query, DataSourceSelectResult result) {
        cache.put(query, new TimedResult(result, System.currentTimeMillis()));
    }

    @Override
    public synchronized void removeByDataSourceId(int dataSourceId) {
        cache.removeByDataSourceId(dataSourceId);
    }

    @Override
    public synchronized void clear() {
        cache.clear();
    }
}
