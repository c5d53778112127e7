/*
 * Contract for substituting chart placeholder tags in an expression string.
 */
package com.solrafen.snappii.ui.view.chart;

interface ChartReplacementStrategy {
     String replaceChartTags(String input);
}
