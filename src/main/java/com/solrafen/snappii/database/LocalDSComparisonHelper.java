/*
 * Tests one stored field value against one where item and returns whether the record passes.
 * Ordering conditions go through compare, which compares as numbers when both sides parse and as
 * text otherwise, CONTAINS is a case-insensitive substring test, and distance conditions parse two
 * locations and measure the gap between them. The class is a holder of static methods only and
 * keeps no state.
 */
package com.solrafen.snappii.database;

import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.utils.DistanceUtils;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.values.SLocationValue;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks one stored value of a local record against one where item. Values that both read as
 * numbers compare as numbers, others as text (data source dates are written so that text order is
 * time order).
 */
final class LocalDSComparisonHelper {

    private LocalDSComparisonHelper() {
    }

    /**
     * A null field value is tested as an empty string, and SINGLE holds the operand. Numbers match
     * whatever their format, so "5.0" EQUALS "5" is true; text matches ignoring case, so "abc"
     * EQUALS "ABC" is true. A condition not listed here lets every value pass.
     */
    static boolean rowWasPassedFilterItem(String fieldValue, WhereItem item) {
        String value = fieldValue != null ? fieldValue : "";
        String single = item.getQueryVarValue(WhereItem.SINGLE);
        switch (item.getCondition()) {
            case EQUALS:
                return compare(value, single) == 0;
            case NOT_EQUALS:
                return compare(value, single) != 0;
            case LESS:
                return compare(value, single) < 0;
            case GREATER:
                return compare(value, single) > 0;
            case LESS_OR_EQUAL:
                return compare(value, single) <= 0;
            case GREATER_OR_EQUAL:
                return compare(value, single) >= 0;
            case CONTAINS:
                // StringUtils.containsIgnoreCase returns false for a null operand, so CONTAINS
                // then fails and DOES_NOT_CONTAIN passes.
                return StringUtils.containsIgnoreCase(value, single);
            case DOES_NOT_CONTAIN:
                return !StringUtils.containsIgnoreCase(value, single);
            case RANGE:
                // Inclusive at both ends, from SINGLE to TO: "10" and "20" both lie in the range
                // 10 to 20.
                return compare(value, single) >= 0 && compare(value, item.getQueryVarValue(WhereItem.TO)) <= 0;
            case WITHIN_X_MILES:
            case BEYOND_X_MILES:
                return isInDistance(value, item);
            default:
                return true;
        }
    }

    /**
     * A null operand counts as an empty string. Both sides must parse as numbers after trimming
     * for a numeric comparison: "10" against "9" is positive. Otherwise the text compares ignoring
     * case, so "10a" against "9" is negative, and an empty value against "5" compares as text too.
     */
    private static int compare(String value, String other) {
        if (other == null) {
            other = "";
        }
        try {
            return Double.compare(Double.parseDouble(value.trim()), Double.parseDouble(other.trim()));
        } catch (NumberFormatException e) {
            return value.compareToIgnoreCase(other);
        }
    }

    /**
     * Whether the record's location lies within (or beyond) DISTANCE, in DISTANCE_UNIT (miles
     * unless "Kilometers"), of LOCATION. A record without a location passes neither.
     */
    private static boolean isInDistance(String value, WhereItem item) {
        SLocationValue recordLocation = LocationUtils.parseLocation(value, null);
        SLocationValue center = LocationUtils.parseLocation(item.getQueryVarValue(WhereItem.LOCATION), null);
        if (recordLocation == null || center == null) {
            return false;
        }
        // The result is taken as kilometres and converted below when the unit asks for miles.
        double km = DistanceUtils.calcDistance(recordLocation.getLatitude(), recordLocation.getLongitude(),
                center.getLatitude(), center.getLongitude());
        String distanceText = item.getQueryVarValue(WhereItem.DISTANCE);
        if (distanceText == null) {
            return false;
        }
        double limit;
        try {
            // A comma decimal separator is accepted, so "2,5" reads as 2.5.
            limit = Double.parseDouble(distanceText.replace(",", "."));
        } catch (NumberFormatException e) {
            return false;
        }
        // Any unit other than KILOMETERS_TITLE, null included, measures in miles.
        double distance = DistanceUtils.KILOMETERS_TITLE.equals(item.getQueryVarValue(WhereItem.DISTANCE_UNIT)) ? km : DistanceUtils.km2mi(km);
        // Within is inclusive and beyond is strict, so a point exactly at the limit counts as
        // within.
        return item.getCondition() == AdvancedSearchCondition.WITHIN_X_MILES ? distance <= limit : distance > limit;
    }
}
