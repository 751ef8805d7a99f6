package com.github.mikephil.charting.data;

import java.util.List;

/** Plain stand-in for MPAndroidChart's bar data (see charts.Chart). */
public class BarData extends ChartData<BarDataSet> {

    public BarData(List<String> xVals, BarDataSet dataSet) {
        super(xVals, dataSet);
    }
}
