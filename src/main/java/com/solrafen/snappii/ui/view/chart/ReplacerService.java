/*
 * Contract for running a chart expression through a swappable replacement strategy.
 */
package com.solrafen.snappii.ui.view.chart;

interface ReplacerService {
    String executeExpression();

    void setReplacementStrategy(BaseReplacementStrategy replacementStrategy);

    BaseReplacementStrategy getReplacementStrategy();
}
