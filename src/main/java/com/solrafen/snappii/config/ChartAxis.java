/*
 * Describes one chart axis: its title, whether the title shows, its data type, its marker count
 * and, for shifting axes, the start and end values. parseChartAxis fills a fresh axis from a JSON
 * object and leaves fields at their defaults when keys are absent.
 */
package com.solrafen.snappii.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.controls.DataType;

@SuppressWarnings({"AccessStaticViaInstance", "UnusedDeclaration"})
public class ChartAxis {

    private static final String CHART_TITLE_AXIS_KEY = "titleAxis";
    private static final String CHART_MARKER_COUNT_AXIS_KEY = "markerCountAxis";
    private static final String CHART_IS_SHIFTING_AXIS_KEY = "isShiftingAxis";
    // The title visibility key is the literal "isVisibledAxis", which the JSON must match exactly.
    private static final String CHART_IS_ENABLED_AXIS_KEY = "isVisibledAxis";
    private static final String CHART_TYPE_AXIS_KEY = "typeAxis";
    private static final String CHART_START_VALUE_AXIS_KEY = "startValueAxis";
    private static final String CHART_END_VALUE_AXIS_KEY = "endValueAxis";

    private String     titleAxis;
    private boolean    isTitleVisible;
    private DataType   dataType;
    // parseChartAxis does not set this, so it is 0 unless setMarkerCountAxis is called.
    private int      markerCountAxis;
    private String     startValueAxis;
    private String     endValueAxis;
    private boolean    isShiftingAxis;

    public ChartAxis(){
    }
    public String getTitleAxis() {
        return titleAxis;
    }

    public int getMarkerCountAxis() {
        return markerCountAxis;
    }

    public boolean isShiftingAxis() {
        return isShiftingAxis;
    }
    public String getStartValueAxis() {
        return startValueAxis;
    }
    public String getEndValueAxis() {
        return endValueAxis;
    }

    public void setTitleAxis(String titleAxis) {
        this.titleAxis = titleAxis;
    }

    public void setMarkerCountAxis(int markerCountAxis) {
        this.markerCountAxis = markerCountAxis;
    }

    public void setShiftingAxis(boolean isFixedScaleAxis) {
        this.isShiftingAxis = isFixedScaleAxis;
    }
    public void setStartValueAxis(String startValueAxis){
        this.startValueAxis = startValueAxis;
    }
    public void setEndValueAxis(String endValueAxis){
        this.endValueAxis = endValueAxis;
    }


    public DataType getTypeAxis() {
        return dataType;
    }

    public void setTypeAxis(DataType dataType) {
        this.dataType = dataType;
    }


    public boolean isTitleVisible() {
        return isTitleVisible;
    }

    public void setTitleVisible(boolean isVisibledAxis) {
        isTitleVisible = isVisibledAxis;
    }

    public static ChartAxis parseChartAxis(JsonObject jAxis )
    {
        ChartAxis axis = new ChartAxis();
        JsonElement parseParam = jAxis.get(CHART_IS_ENABLED_AXIS_KEY);
        if(parseParam != null)
        {
            // Only the integer 1 counts as true; 0, 2 or any other number hides the title.
            axis.setTitleVisible(1==parseParam.getAsInt());
        }
        parseParam = jAxis.get(CHART_TITLE_AXIS_KEY);
        if(parseParam != null)
        {
            axis.setTitleAxis(parseParam.getAsString());
        }
        parseParam = jAxis.get(CHART_TYPE_AXIS_KEY);
        if(parseParam != null)
        {
            // Whatever DataType.dataFieldToDataType returns for the string is stored as the axis
            // type.
            DataType dataType = DataType.dataFieldToDataType(parseParam.getAsString());

            axis.setTypeAxis(dataType);
        }
       parseParam = jAxis.get(CHART_IS_SHIFTING_AXIS_KEY);
        // Start and end values are read only when the shifting key exists, whatever its value:
        // {"isShiftingAxis":0,"startValueAxis":"5"} still stores "5", while JSON without the
        // shifting key ignores both bounds.
        if(parseParam != null)
        {
            axis.setShiftingAxis(1==parseParam.getAsInt());
            parseParam = jAxis.get(CHART_START_VALUE_AXIS_KEY);
            // JSON null is skipped because getAsString on JsonNull throws; the bound then stays
            // null.
            if(parseParam != null  && !parseParam.isJsonNull())
            {
                axis.setStartValueAxis(parseParam.getAsString());

            }
            parseParam = jAxis.get(CHART_END_VALUE_AXIS_KEY);
            if(parseParam != null  && !parseParam.isJsonNull())
            {
                axis.setEndValueAxis(parseParam.getAsString());
            }
        }
        return axis;
    }

}
