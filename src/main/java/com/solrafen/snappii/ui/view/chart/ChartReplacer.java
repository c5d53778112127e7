/*
 * Evaluates one stored expression into a chart label: the current strategy replaces the chart
 * tags, then FormulasEngine evaluates the result as text, which is then shortened to fit a label.
 * Callers reconfigure the strategy between calls, so each executeExpression reflects the values
 * set on it just before.
 */
package com.solrafen.snappii.ui.view.chart;

import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.formulas.FormulasEngine;

class ChartReplacer implements ReplacerService {
    private static final int MAX_LABEL_CHARS = 32;

    private final String expression;
    private BaseReplacementStrategy replacementStrategy;

    public ChartReplacer(String expression) {
        this.expression = expression;
    }

    @Override
    public void setReplacementStrategy(BaseReplacementStrategy strategy) {
        this.replacementStrategy = strategy;
    }

    @Override
    public BaseReplacementStrategy getReplacementStrategy() {
        return replacementStrategy;
    }

    @Override
    public String executeExpression() {
        String result = "";
        // Without a strategy or an expression the result is the empty string, never null.
        if (replacementStrategy != null && expression != null) {
            String replaseExpression = replacementStrategy.replaceChartTags(expression);
            result = calculate(replaseExpression);
            result = trimLabel(result);
        }
        return result;
    }

    private String calculate(String expression) {
        String result = FormulasEngine.executeExpression(expression, DataType.TEXT);
        if (result == null) {
            result = "";
        }
        return result;
    }

    private String trimLabel(String label) {
        // A 40-character result keeps its first 29 characters and adds "...", which gives exactly
        // 32.
        return label.length() > MAX_LABEL_CHARS ? label.substring(0, MAX_LABEL_CHARS - 3) + "..." : label;
    }
}
