/*
 * Extends ViewPager so that each horizontal drag is measured from its ACTION_DOWN point and then
 * either passed to normal ViewPager paging or turned into one listener callback.
 * onInterceptTouchEvent and onTouchEvent run the same steps: onTouchDown records the start X and
 * clears swipeReported, then isSwipeRight and isSwipeLeft compare the current X with that start.
 * pagingFlags, set through setPagingEnabled, picks the outcome for each direction. setListener
 * supplies the PagerListener that receives onActionRequested or onExitRequested.
 */
package com.pelrelio.parent.register;

import app.pages.PagerListener;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    private float touchStartX;
    private PagerListener swipeListener = null;
    // bit 1 lets the pager handle right swipes itself, bit 2 left swipes
    private int pagingFlags = 0;
    // set once a swipe has been passed to the listener during the current gesture
    private boolean swipeReported = false;

    // ================================================================

    public CustomViewPager(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    // ================================================================

    private boolean onTouchDown(MotionEvent touchEvent) {

        // Returns true only for ACTION_DOWN, after resetting the gesture state, so callers pass
        // the down event straight to ViewPager and skip the direction tests.
        if (touchEvent.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartX = touchEvent.getX();
            swipeReported = false;
            return true;
        } else {
            return false;
        }
    }

    // ================================================================

    private boolean isSwipeLeft(MotionEvent touchEvent) {

        switch (touchEvent.getAction()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP: {

                float deltaX = Math.abs(touchStartX - touchEvent.getX());

                // True when X has grown by more than 100 px since the down event; e.g. start 300,
                // now 450 gives 300-450 = -150 < 0 and deltaX 150 > 100. Any action other than
                // MOVE or UP gives false.
                return ((touchStartX - touchEvent.getX()) < 0) && (deltaX > 100.0f);
            }
        }

        return false;
    }

    // ================================================================

    private boolean isSwipeRight(MotionEvent touchEvent) {

        switch (touchEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchStartX = touchEvent.getX();
                return false;
            }

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP: {

                float deltaX = Math.abs(touchStartX - touchEvent.getX());

                // The mirror test for X shrinking by more than 100 px: start 300, now 150 gives
                // 150 > 0 and deltaX 150, so true. A move of exactly 100 px is not enough.
                return ((touchStartX - touchEvent.getX()) > 0) && (deltaX > 100.0f);
            }
        }

        return false;
    }

    // ================================================================

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    // ================================================================

    @Override
    public boolean onInterceptTouchEvent(MotionEvent touchEvent) {
        // Moves within 100 px of the start never reach super, and any exception ends handling with
        // false, so the pager does not intercept and the child keeps the gesture.
        try {
            if (onTouchDown(touchEvent)) {
                return super.onInterceptTouchEvent(touchEvent);
            }

            // At most one of the two tests can be true, since they need opposite signs. If that
            // direction's bit is set, the event goes to ViewPager; otherwise the listener is
            // called once per gesture. swipeReported is shared with onTouchEvent, so a swipe
            // reported here is not reported again there.
            if (isSwipeRight(touchEvent)) {
                if ((pagingFlags & 1) != 0) {
                    return super.onInterceptTouchEvent(touchEvent);
                } else if (swipeListener != null && !swipeReported) {
                    swipeReported = true;
                    swipeListener.onActionRequested();
                }
            }

            if (isSwipeLeft(touchEvent)) {
                if ((pagingFlags & 2) != 0) {
                    return super.onInterceptTouchEvent(touchEvent);
                } else if (swipeListener != null && !swipeReported) {
                    swipeReported = true;
                    swipeListener.onExitRequested();
                }
            }
        } catch (Exception ex1) {
        }

        return false;
    }

    // ================================================================

    @Override
    public boolean onTouchEvent(MotionEvent touchEvent) {
        // Follows the same rules as onInterceptTouchEvent. Returning false for a disabled
        // direction keeps ViewPager from seeing the move, so it does not drag toward that page.
        try {
            if (onTouchDown(touchEvent)) {
                return super.onTouchEvent(touchEvent);
            }

            if (isSwipeRight(touchEvent)) {
                if ((pagingFlags & 1) != 0) {
                    return super.onTouchEvent(touchEvent);

                } else if (swipeListener != null && !swipeReported) {
                    swipeReported = true;
                    swipeListener.onActionRequested();
                }
            }

            if (isSwipeLeft(touchEvent)) {
                if ((pagingFlags & 2) != 0) {
                    return super.onTouchEvent(touchEvent);
                } else if (swipeListener != null && !swipeReported) {
                    swipeReported = true;
                    swipeListener.onExitRequested();
                }
            }
        } catch (Exception ex1) {
        }

        return false;
    }

    // ================================================================

    @Override
    public boolean performClick() {
        // Reports the click as handled whatever the superclass returns.
        super.performClick();
        return true;
    }

    // ================================================================

    public void setListener(PagerListener listener) {
        swipeListener = listener;
    }

    // ================================================================

    public void setPagingEnabled(int flags) {
        pagingFlags = flags;
    }

}
