/*
 * Declares the row operations a data source store offers, generic over its record type T:
 * selecting by field, adding, updating and removing rows of a form, clearing data, and exposing
 * its ORMLite ConnectionSource.
 */
package com.solrafen.snappii.database.orm;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface DataSourceHelperImpl<T> {
    public List< T > select(int fieldId) throws SQLException;

    public T update(int formId, int fieldId, int rowId,
                                          Map< String, String > oldStringValueMap) throws SQLException;

    /**
     * Overloaded to remove a single row id or a list of row ids within one form.
     */
    public void remove(int formId, Integer rowId) throws SQLException;

    public void remove(int formId, List<Integer> rowId) throws SQLException;

    public Integer add(int formId, int fieldId,
                                        Map< String, String > stringValueMap) throws SQLException;

    public void updateOrCreate(int formId, int fieldId, int rowId,
                                                    Map< String, String > oldStringValueMap) throws SQLException;

    public void clear(int fieldId) throws SQLException;

    public void clearAll() throws SQLException ;

    public List< T > getDataSourceIds() throws SQLException;

    public ConnectionSource getLocalConnectionSource();

    public T selectOne(final int formId, Integer rowId) throws SQLException;
}
