/*
 * Extends the X and Y replacement with the <chart.percent> tag, inserting the stored percent
 * rounded to two decimals.
 */
package com.solrafen.snappii.ui.view.chart;

import java.math.BigDecimal;
import java.math.RoundingMode;

class PieReplacementStrategy extends BaseReplacementStrategy {
    public static final int PERCENT_FORMAT_PRECISION = 2;
    private static final String PERCENT_PATTERN = "(?i)<chart.percent>";

    /**
     * Defaults to 0, which is inserted as "0.0" when setPercent was never called.
     */
    private float percent = 0;

    @Override
    public String replaceChartTags(String expression) {
        String replacedTags = super.replaceChartTags(expression);
        return replacePercent(replacedTags);
    }

    private String replacePercent(String expression) {
        return replaceAll(expression, PERCENT_PATTERN, formatPercent(percent), false);
    }

    private String formatPercent(float percent) {
        // The float is widened exactly into a BigDecimal and rounded half-up to two places.
        // String.valueOf on the double then drops zeros after the first decimal, so 25f becomes
        // "25.0" and 12.5f becomes "12.5".
        BigDecimal bigValue = new BigDecimal(percent);
        double roundValue = bigValue.setScale(PERCENT_FORMAT_PRECISION, RoundingMode.HALF_UP).doubleValue();
        return String.valueOf(roundValue);
    }

    public PieReplacementStrategy setPercent(float percent) {
        this.percent = percent;
        return this;
    }
}
