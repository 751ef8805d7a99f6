/*
 * Sizes the text so it fits on one line within the view's width minus its horizontal padding,
 * growing back toward the starting size when space allows. Layout, width changes and text changes
 * each run a binary search between minTextSize and the size the view had when it was built, then
 * apply the result in pixels. Any exception while fitting is swallowed, which leaves the current
 * size in place.
 */
package com.pelrelio.parent.component;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class AdjustTextView extends AppCompatTextView {
    /**
     * Scratch paint, copied from the view's paint before each search, so trial sizes never change
     * the size the view actually draws with.
     */
    private final Paint paint = new Paint();
    /**
     * The size from XML; each search starts from it as the upper bound, so later text can grow
     * back up to it.
     */
    private float maxTextSize = getTextSize();
    /**
     * Lower bound of the search. It stays 0 until setMinTextSize is called. When it is within half
     * a pixel of maxTextSize, or above it, the search applies it at once.
     */
    private float minTextSize;

    public AdjustTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Binary search between the min and max sizes for the text size that fits the available width
    private void fitTextToWidth(String text, int maxWidth) {
        try {
            if (maxWidth > 0) {
                if (text != null) {
                    if (text.length() != 0) {
                        int availableWidth = (maxWidth - getPaddingLeft()) - getPaddingRight();
                        if (getPaint() != null) {
                            this.paint.set(getPaint());
                            float high = this.maxTextSize;
                            float low = this.minTextSize;
                            while (true) {
                                float f = high;
                                float f2 = low;
                                // The loop stops once the bounds are within half a pixel. low is
                                // then the largest tried size that measured narrower than
                                // availableWidth, or minTextSize if no tried size fit. Example:
                                // with bounds 40 and 0, and text that fits up to about 27, the
                                // tries go 20 (fits), 30 (too wide), 25, 27.5 (too wide), 26.25,
                                // 26.875 and 27.1875 (too wide), and the result is 26.875.
                                if (f - f2 > 0.5f) {
                                    float size = (f + f2) / 2.0f;
                                    this.paint.setTextSize(size);
                                    if (this.paint.measureText(text) >= availableWidth) {
                                        high = size;
                                    } else {
                                        low = size;
                                    }
                                } else {
                                    // Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches the
                                    // pixel value that getTextSize returned.
                                    setTextSize(0, f2);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception unused) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        try {
            fitTextToWidth(getText().toString(), getWidth());
        } catch (Exception unused) {
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // Only a width change can change the fit, so changes to the height alone skip the search.
        if (w != oldW) {
            try {
                fitTextToWidth(getText().toString(), w);
            } catch (Exception unused) {
            }
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        try {
            // Uses the new text directly. Before the first layout getWidth is 0, and
            // fitTextToWidth then does nothing.
            fitTextToWidth(text.toString(), getWidth());
        } catch (Exception unused) {
        }
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
    }
}
