/*
 * Extends the X and Y replacement with the <chart.legend> tag. The legend text is inserted inside
 * double quotes, while the X and Y values stay unquoted.
 */
package com.solrafen.snappii.ui.view.chart;

class LineReplacementStrategy extends BaseReplacementStrategy {
    private static final String LEGEND_PATTERN = "(?i)<chart.legend>";

    private String legend = "";

    @Override
    public String replaceChartTags(String expression) {
        String tagsReplaced = super.replaceChartTags(expression);
        return replaceAll(tagsReplaced, LEGEND_PATTERN, legend, true);
    }

    public BaseReplacementStrategy setLegend(String legend) {
        this.legend = legend;
        return this;
    }
}
