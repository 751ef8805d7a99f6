package com.pelrelio.parent.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view over GeoActivity's map, which the screen keeps hidden.
 */
public class CircleTouchView extends View {

    public CircleTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
