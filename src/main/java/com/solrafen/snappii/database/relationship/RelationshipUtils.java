package com.solrafen.snappii.database.relationship;

import com.solrafen.snappii.database.DataSource;

import java.util.ArrayList;
import java.util.List;

public final class RelationshipUtils {

    private RelationshipUtils() {
    }

    /**
     * The relationship in which child is the child and parent the parent, or null when the two
     * data sources are not directly related.
     */
    public static Relationship getCommonRelationship(DataSource child, DataSource parent) {
        for (Relationship relationship : child.getRelationships()) {
            if (relationship.getChildDataSourceId() == child.getId() && relationship.getParentDataSourceId() == parent.getId()) {
                return relationship;
            }
        }
        for (Relationship relationship : parent.getRelationships()) {
            if (relationship.getChildDataSourceId() == child.getId() && relationship.getParentDataSourceId() == parent.getId()) {
                return relationship;
            }
        }
        return null;
    }

    /**
     * Ids of the fields through which the data source points at its parents; their values come
     * from the parent record.
     */
    public static List<String> getFieldsWithRelations(DataSource dataSource) {
        List<String> result = new ArrayList<String>();
        for (Relationship relationship : dataSource.getRelationships()) {
            if (relationship.getChildDataSourceId() == dataSource.getId()) {
                result.add(relationship.getChildIdField());
            }
        }
        return result;
    }
}
