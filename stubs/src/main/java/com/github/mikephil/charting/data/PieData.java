package com.github.mikephil.charting.data;

import java.util.List;

/** Plain stand-in for MPAndroidChart's pie data (see charts.Chart). */
public class PieData extends ChartData<PieDataSet> {

    public PieData(List<String> xVals, PieDataSet dataSet) {
        super(xVals, dataSet);
    }
}
