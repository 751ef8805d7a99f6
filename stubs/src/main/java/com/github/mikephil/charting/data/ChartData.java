package com.github.mikephil.charting.data;

import java.util.List;

/** Plain stand-in for MPAndroidChart's chart data (see charts.Chart): the x labels and one data set. */
public abstract class ChartData<T extends DataSet<?>> {

    private final List<String> xVals;
    private final T dataSet;

    public ChartData(List<String> xVals, T dataSet) {
        this.xVals = xVals;
        this.dataSet = dataSet;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public T getDataSet() {
        return dataSet;
    }
}
