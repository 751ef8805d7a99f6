package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.ChartData;

/**
 * Plain stand-in for MPAndroidChart's chart view, which is not served: a renderer, so it draws
 * nothing. It keeps the data it is given, which getData hands back; its settings change nothing.
 */
public abstract class Chart<T extends ChartData<?>> extends View {

    private T data;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public void setDescription(String description) {
    }

    public void setDrawLegend(boolean enabled) {
    }

    /** The animation has nothing to move: nothing is drawn. */
    public void animateXY(int durationMillisX, int durationMillisY) {
    }

    public void setDrawYValues(boolean enabled) {
    }

    public void setDrawXValues(boolean enabled) {
    }

    public void setValueTextColor(int color) {
    }

    public void setValueTextSize(float size) {
    }

    /** Nothing is highlighted: nothing is drawn. */
    public void highlightValues(Object[] highs) {
    }
}
