package com.github.mikephil.charting.data;

/** Plain stand-in for MPAndroidChart's bar entry (see charts.Chart). */
public class BarEntry extends Entry {

    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
