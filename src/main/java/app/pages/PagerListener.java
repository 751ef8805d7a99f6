package app.pages;

/**
 * What a swipe on the wizard's pager (register.CustomViewPager) asks for, where the pager does not
 * turn the page itself: forward runs the step's action, back leaves.
 */
public interface PagerListener {
    void onExitRequested();

    void onActionRequested();
}
