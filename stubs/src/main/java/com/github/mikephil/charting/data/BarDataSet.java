package com.github.mikephil.charting.data;

import java.util.List;

/** Plain stand-in for MPAndroidChart's bar data set (see charts.Chart). */
public class BarDataSet extends DataSet<BarEntry> {

    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }
}
