/*
 * Holds the chart X and Y values as text and substitutes them for the <chart.X> and <chart.Y> tags
 * of an expression, for subclasses that add tags of their own. The setters convert each SValue
 * through FormulasEngine.valueToString and return this, so they can be chained before
 * replaceChartTags is called.
 */
package com.solrafen.snappii.ui.view.chart;

import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.formulas.FormulasEngine;
import com.solrafen.snappii.values.SValue;

import java.util.regex.Matcher;

abstract class BaseReplacementStrategy implements ChartReplacementStrategy {
    /**
     * The (?i) flag makes tag matching case-insensitive, so <CHART.x> is replaced as well.
     */
    private static final String X_PATTERN = "(?i)<chart.X>";
    private static final String Y_PATTERN = "(?i)<chart.Y>";

    /**
     * Stays empty until a setter runs, so a tag with no value set is replaced by nothing.
     */
    private String valueX = "";
    private String valueY = "";

    @Override
    public String replaceChartTags(String expression) {
        return replaceAll(
                replaceAll(expression, X_PATTERN, valueX, false), Y_PATTERN, valueY, false
        );
    }

    /**
     * The replacement goes through String.replaceAll with Matcher.quoteReplacement, so a '$' or '\'
     * inside a value is inserted literally. With quoted set, the value is wrapped in double quotes.
     */
    protected String replaceAll(String source, String target, String replacement, boolean quoted) {
        return quoted ? source.replaceAll(target, Matcher.quoteReplacement('"' + replacement + '"')) : source.replaceAll(target, Matcher.quoteReplacement(replacement));
    }

    public BaseReplacementStrategy setValueX(DataType dataType, SValue valueX) {
        this.valueX = FormulasEngine.valueToString(dataType, valueX);
        return this;
    }

    public BaseReplacementStrategy setValueY(DataType dataType, SValue valueY) {
        this.valueY = FormulasEngine.valueToString(dataType, valueY);
        return this;
    }
}
