package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** Plain stand-in for MPAndroidChart's data set (see charts.Chart): its entries and colours. */
public abstract class DataSet<T extends Entry> {

    private final List<T> yVals;
    private List<Integer> colors = new ArrayList<>();

    public DataSet(List<T> yVals, String label) {
        this.yVals = yVals;
    }

    public List<T> getYVals() {
        return yVals;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public List<Integer> getColors() {
        return colors;
    }
}
