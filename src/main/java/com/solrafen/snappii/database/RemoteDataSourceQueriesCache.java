/*
 * Caches select query responses in an LruCache keyed by query. A synchronized set mirrors the keys
 * so that every entry for one data source id can be dropped. Because sizeOf is not overridden, the
 * 1024*1024 limit counts entries rather than bytes. The entryRemoved override removes keys from
 * the set on LRU eviction, while remove, removeByDataSourceId and clear update the set themselves.
 */
package com.solrafen.snappii.database;

import android.support.v4.util.LruCache;

import com.solrafen.snappii.database.query.SelectDataQuery;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public class RemoteDataSourceQueriesCache<T> {

	public static final int CACHE_MAX_SIZE = 1024 * 1024;
	LruCache<SelectDataQuery, T> responseCache = new LruCache<SelectDataQuery, T>(CACHE_MAX_SIZE) {

		@Override
		protected void entryRemoved(boolean evicted, SelectDataQuery key, T oldValue, T newValue) {
			super.entryRemoved(evicted, key, oldValue, newValue);
			if (evicted && newValue == null) {
				cachedQueries.remove(key);
			}
		}
	};
	Set<SelectDataQuery> cachedQueries = Collections.synchronizedSet(new HashSet<SelectDataQuery>());

	public void put(SelectDataQuery query, T value) {
		// The key is a copy, so later changes to the caller's query object cannot change the
		// stored key or the entry it points to.
		SelectDataQuery queryCopy = new SelectDataQuery(query);
		responseCache.put(queryCopy, value);
		cachedQueries.add(queryCopy);
	}

	public T get(SelectDataQuery query) {
		T dataSourceSelectResult = responseCache.get(query);
		return dataSourceSelectResult;
	}

	public void remove(SelectDataQuery query) {
		responseCache.remove(query);
		cachedQueries.remove(query);
	}

	public void removeByDataSourceId(int dataSourceId) {
		for (Iterator<SelectDataQuery> iterator = cachedQueries.iterator(); iterator.hasNext();) {
			SelectDataQuery query = iterator.next();
			if (query.getDataSourceId() == dataSourceId) {
				responseCache.remove(query);
				iterator.remove();
			}
		}
	}

	/**
	 * snapshot returns a copy of the cache, ordered from least to most recently used.
	 */
	public LinkedHashMap<SelectDataQuery, T> getCacheMap() {
		return (LinkedHashMap<SelectDataQuery, T>) responseCache.snapshot();
	}

	public void clear() {
		responseCache.evictAll();
		cachedQueries.clear();
	}
}
