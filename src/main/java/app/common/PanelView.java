/*
 * Draws a translucent full-screen overlay that walks the user through a list of steps. Each step
 * places a pulsing pointer on a target view and shows a title and message in a panel. Steps are
 * parsed from a string-array resource in the constructor. Each tap on the overlay moves to the
 * next step whose target can be found, and when none remain the overlay hides and
 * PanelListener.onCompleted is called. Pointer placement runs on the UI thread and is repeated
 * once per step from onDraw; layoutCheck then moves the panel away from the pointer and makes it
 * visible.
 */
package app.common;

import com.pelrelio.parent.R;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Here, we provide an overlay view that points to the desired button by pointing an arrow and shows an explanatory text
 */
public class PanelView extends RelativeLayout {
    private final String tag = "OverToolComponent";
    /**
     * Created on the first step that has a target and removed when a step has none; the pulse
     * listeners stop once it is null.
     */
    private ImageView pointer = null;
    /**
     * Index of the step on screen: -1 before the first step and steps.size() once every step has
     * been passed.
     */
    private int stepIndex = 0;
    private final int sizeDp; // This is the size of the pointer arrow
    private TextView titleText;
    private TextView subtitleText;
    /**
     * One parsed step: a view id to point at, or, when anchorId is 0, drawable ids used as view
     * tags, plus whether the step may be shown with no target.
     */
    private class Step {
        public int anchorId;
        public ArrayList<Integer> tagIds = new ArrayList<Integer>();
        public boolean allowMissing;
        public String title;
        public String message;
    }
    private final ArrayList<Step> steps = new ArrayList<Step>();
    private Activity activity = null; //The host activity
    /**
     * Lets onDraw reposition the pointer only once per step instead of on every frame.
     */
    private int lastShownStep = -1; // last step we've shown

    // a flag showing we've reached after the last step
    private boolean dismissed = false;
    /**
     * The inflated panel holding titleText and subtitleText; it is centered in this layout and
     * kept invisible until layoutCheck has placed it.
     */
    private FrameLayout container = null;

    // This handler is only used for executing the layout checks after the current layout pass
    private final Handler handler = new Handler();

    /**
     * This is used to estimate when the center of the pointer is in the current target view's height range
     * and show the container of the dialog (containing the title and the message text) with the appropriate (top or bottom) padding
     */
    private final Runnable layoutCheck = new Runnable() {
        @Override
        public void run() {
            try {
                // Posted through handler, so it runs after the pending layout pass has measured
                // the pointer and the panel.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (pointer != null) {
                                // Get coordinates of each widget
                                int widgetLocation[] = new int[2];
                                int containerViewLocation[] = new int[2];
                                pointer.getLocationOnScreen(widgetLocation);
                                container.getLocationOnScreen(containerViewLocation);

                                // Make rectangles of the corresponding on-screen areas
                                Rect widget = new Rect(widgetLocation[0], widgetLocation[1],
                                        widgetLocation[0] + pointer.getMeasuredWidth(), widgetLocation[1] + pointer.getMeasuredHeight());
                                Rect containerView = new Rect(containerViewLocation[0], containerViewLocation[1],
                                        containerViewLocation[0] + container.getMeasuredWidth(), containerViewLocation[1] + container.getMeasuredHeight());

                                // intersect also shrinks widget to the overlap, so centerY below
                                // is the center of the overlap. Example: a panel spanning y 800 to
                                // 1000 and an overlap from 820 to 900 give 860 < 900, so a 200 px
                                // top padding moves the text down below the pointer.
                                if (widget.intersect(containerView))
                                {
                                    int padding = containerView.height(); //we make sure that the full view is displayed after changing the padding value of the container
                                    boolean setTopPadding = widget.centerY() < containerView.centerY();
                                    setContainerPadding(padding, setTopPadding);
                                }
                            }
                            // The panel is made visible even when there is no pointer, which is
                            // the case for an optional step without a target.
                            container.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                        }
                    }
                });
            }
            catch (Exception e) {
            }
        }
    };

    /**
     * Pulses the pointer endlessly by starting the grow and shrink animations from each other's
     * end listeners; the pivot is in pixels, and showPointerAt passes the pointer's bottom-right
     * corner.
     */
    private void startPulseAnimation(float pivotX, float pivotY) {
        final ScaleAnimation grow = new ScaleAnimation(1.00f, 1.15f, 1.00f, 1.15f, pivotX, pivotY);
        final ScaleAnimation shrink = new ScaleAnimation(1.15f, 1.00f, 1.15f, 1.00f, pivotX, pivotY);

        // Each half takes 2 seconds, so one full pulse lasts 4 seconds and scales between 100% and
        // 115%.
        grow.setDuration(2000);
        shrink.setDuration(2000);

        pointer.setAnimation(grow);
        grow.start();

        grow.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The null check ends the loop once showPointerAt has removed the
                            // pointer.
                            if (pointer != null) {
                                pointer.setAnimation(shrink);
                                shrink.start();
                            }
                        } catch (Exception e) { /* Do nothing */ }
                    }
                });
            }
        });

        shrink.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    if (pointer != null) {
                        pointer.setAnimation(grow);
                        grow.start();
                    }
                } catch (Exception e) { /* Do nothing */ }
            }
        });
    }

    /**
     * A required step is ready only when its target was found on screen; an optional step is shown
     * even with a null target and then gets no pointer.
     */
    private boolean isStepReady(Step step, View target) {
        // If the step is marked as optional, always show it
        if (step.allowMissing)
            return true;

        // If the current step is available on-screen then show it
        return (target != null);
    }

    /**
     * Looks the name up as a drawable first and as a mipmap second; getIdentifier returns 0 when
     * neither exists, so callers treat a non-positive result as missing.
     */
    public static int resolveDrawableId(Context context, String sImgName) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(sImgName, "drawable", context.getApplicationContext().getPackageName());
        if (id <= 0)
            id = resources.getIdentifier(sImgName, "mipmap", context.getApplicationContext().getPackageName());

        return id;
    }

    /**
     * Returns 0 for an unknown name, which leaves the step with no anchor view.
     */
    public static int resolveViewId(Context context, String sImgName) {
        Resources resources = context.getResources();
        return resources.getIdentifier(sImgName, "id", context.getApplicationContext().getPackageName());
    }

    /**
     * Searches depth first in child order and returns the first view whose id_bp_tag_id tag is in
     * viewTags; a match inside an earlier child's subtree wins over a later sibling.
     */
    public static View findTaggedView(ViewGroup parent, ArrayList<Integer> viewTags) {
        int childCount = parent.getChildCount();
        for (int i=0; i < childCount; ++i) {
            View v = parent.getChildAt(i);

            // Look for this tag id in current view and it's descendants
            Object idTag = v.getTag(R.id.id_bp_tag_id);
            // The tag is expected to be an Integer resource id like those from resolveDrawableId;
            // indexOf compares the values with equals.
            if ((idTag != null) && (viewTags.indexOf((Integer)idTag) >= 0))
                return v;

            // if this is a parent view then scan its children also
            if (v instanceof ViewGroup) {
                View foundView = findTaggedView((ViewGroup)v, viewTags);
                if (foundView != null)
                    return foundView;
            }
        }

        // If nothing was found, then we return null which will cause the
        // current step to be marked as not ready
        return null;
    }

    /**
     * Tries the anchor id first and falls back to the tags only when no view has that id. A view
     * that does have the anchor id but is hidden or off screen yields null without any tag search.
     */
    private View findStepTarget(Step step) {
        View target = null;
        if (step.anchorId > 0)
            target = activity.findViewById(step.anchorId);

        if (target == null) {
            // if user has provided filter tags then let's look for it
            if (step.tagIds.size() > 0) {
                View contentView = activity.findViewById(android.R.id.content);
                View taggedView = findTaggedView((ViewGroup) contentView, step.tagIds);
                if ((taggedView != null) && (taggedView.getVisibility() == VISIBLE)) {

                    // Make sure tagged view is part of visible hierarchy
                    if (isOnScreen(taggedView))
                        return taggedView;
                }
            }
        }
        else if ((target.getVisibility() == VISIBLE) && isOnScreen(target)) {
            return target;
        }

        return null;
    }

    /**
     * iSizeDp is the pointer size in dp, stepList_resid is a string array read in triples, and
     * callback may be null. The first ready step is chosen at once, and onDraw later looks up its
     * target again to place the pointer.
     */
    public PanelView(Activity ctx, int iSizeDp, final int stepList_resid, final PanelListener callback) {
        super(ctx);
        activity = ctx;
        sizeDp = iSizeDp;

        //this means, every time the screen view is tapped, this will be called
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Each tap anywhere on the overlay moves to the next step; once no ready step
                    // is left, the overlay hides and the callback is told.
                    dismissed = !showNextStep();
                    if (dismissed) {
                        //we're turning off this layout when there are no steps left
                        setVisibility(GONE);
                        if (callback != null)
                            callback.onCompleted(PanelView.this);
                    }
                }
                catch (Exception ex){
                    //we'll close the layout if something bad happens
                    setVisibility(GONE);
                    if (callback != null)
                        callback.onCompleted(PanelView.this);
                }
            }
        });

        //We'll contruct the sequence first that the user wish to view
        String[] stepList = getResources().getStringArray(stepList_resid);

        // The array holds three entries per step: target spec, title and message. A trailing group
        // with fewer than three entries throws on the title or message index and is skipped by the
        // catch below.
        for (int iCount = 0; iCount < stepList.length; iCount += 3 /* target, title, message */) {
            try {
                Step step = new Step();

                // A target spec is one or more tokens joined by '|'. A leading '@' marks the step
                // as required, a following '#' names a drawable used as a view tag, and any other
                // token is a view id name.
                String[] tokens = stepList[iCount].split("\\|");
                for (String targetViewId: tokens) {
                    // allowMissing and anchorId are rewritten by every token, so the last token
                    // decides them, while '#' tags pile up until a plain view id token clears
                    // them. Example: "@#icon_a|#icon_b" gives an optional step with both tags.
                    step.allowMissing = !targetViewId.startsWith("@");
                    if (!step.allowMissing)
                        targetViewId = targetViewId.substring(1);

                    boolean userTag = targetViewId.startsWith("#");
                    if (userTag) {
                        step.anchorId = 0;

                        // Remove the Hashtag from the view id for drawable resolvers
                        targetViewId = targetViewId.substring(1);

                        int drawableId = resolveDrawableId(activity, targetViewId);
                        // Names that resolve to nothing are dropped, so a step can end up with no
                        // tags and anchorId 0, which makes its target always null.
                        if (drawableId > 0)
                            step.tagIds.add(drawableId);
                    } else {
                        step.anchorId = resolveViewId(activity, targetViewId);
                        step.tagIds.clear();
                    }
                }

                step.title = stepList[iCount+1];
                step.message = stepList[iCount+2];

                steps.add(step);
            } catch (Exception e) {
                // Do nothing
            }
        }

        //then we'll find out each component from the res/layout/xml
        initViews();

        // And let's show the first pointer to the user
        stepIndex = -1;

        try {
            // stepIndex starts at -1 so the search begins at step 0; if no step is ready,
            // dismissed becomes true but the overlay stays until the first tap hides it.
            dismissed = !showNextStep();
        } catch (Exception e) { /* Do nothing */ }
    }

    /**
     * When trying to get the next possible target, we go through the list
     * of desired targets (and fields) until we find an available one
     *
     * @return True when we have to show the next step
     */
    private boolean showNextStep() {
        // Steps with a missing target are skipped unless they are optional. Example: with steps 0
        // to 2, where step 1 is required and its view is gone, a tap on step 0 goes straight to
        // step 2.
        for (int i = stepIndex + 1; (steps.size() > 0) && (i < steps.size()); ++i) {
            final Step step = steps.get(i);

            View target = findStepTarget(step);
            if (!isStepReady(step, target))
                continue;

            stepIndex = i;
            setStep(stepIndex, step.title, step.message);

            //we should first turn off the container view
            container.setVisibility(View.INVISIBLE);

            //and wait until we make sure the pointer is set
            //then the container view will appear itself when the layout is fully prepared
            showPointerAt(target, sizeDp);

            return true;
        }

        // Parking the index at steps.size() makes later calls return false at once and stops
        // onDraw from placing a pointer.
        stepIndex = steps.size();
        return false;
    }

    /**
     * Padding goes either on top or on bottom, never both; 0 with topPadding true returns the
     * panel to its centered start.
     */
    private void setContainerPadding(int padding, boolean topPadding) {
        if (topPadding)
            container.setPadding(0, padding, 0, 0);
        else
            container.setPadding(0, 0, 0, padding);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        try {
            //do this tiny operation only when we're moving across steps
            if (stepIndex >= 0 && stepIndex < steps.size() && lastShownStep != stepIndex) {
                Step step = steps.get(stepIndex);
                View target = findStepTarget(step);

                // Placing the pointer again here, after layout, corrects a position taken before
                // the target had its final location.
                showPointerAt(target, sizeDp);
                lastShownStep = stepIndex;
            }
        } catch (Exception e) {
        }
	}

    /**
     * The flag that determines whether if we have reached the final step
     */
    public boolean isDismissed() {
        return dismissed;
    }

    /**
     * Manually assigns the counter of the current step
     */
    public void setCountTag(int index) {
        // Sets the index without showing anything; the next tap continues from index + 1, and
        // onDraw points at this step if it differs from lastShownStep.
        stepIndex = index;
    }

    /**
     * Checks whether the target view is visible or out of screen
     *
     * @return True, if the view is placed within the screen's visible range
     */
    public boolean isOnScreen(View target) {
        int targetViewLocation[] = {-1, -1};
        target.getLocationOnScreen(targetViewLocation);

        //check if it's placed on negative region in horizontal direction
        if (targetViewLocation[0] + target.getWidth() < 0) return false;

        //check if it's placed on negative region in vertical direction
        if (targetViewLocation[1] + target.getHeight() < 0) return false;

        //check if its top margin is negative
        if (targetViewLocation[1] < 0) return false;

        //check if it stays over the parent view's left margin / right margin
        Context context = target.getContext().getApplicationContext();
        if (target.getContext() == null) return false;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        try {
            Point size = new Point();
            display.getSize(size); //display width / height
            int width = size.x;
            int height = size.y;
            // Only the left edge is tested against the right side and only the top edge against
            // the bottom, so a view cut by the right or bottom edge still counts as on screen,
            // while one reaching above the top does not. Example: x = -50 with width 40 ends at
            // -10 and is rejected.
            if (targetViewLocation[0] > width) return false; //it's some where to the right out of screen
            return (targetViewLocation[1] <= height); // true only when the view is not located somewhere below the horizon
        } catch (NoSuchMethodError e) {
            // the screen size can't be read, so the view is treated as not on screen
            return false;
        }
    }

    /**
     * Shows the pointer next to the target view
     */
    public void showPointerAt(final View viewItem, final float size)  {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A null target removes the pointer but still resets the panel and shows
                        // it through layoutCheck, centered with no padding.
                        if (viewItem != null) {

                            //check where the pointer is placed in the screen and move it as needed
                            int targetViewLocation[] = new int[2];
                            viewItem.getLocationInWindow(targetViewLocation);

                            int width = DialogUtils.dpToPx(size, getContext());
                            LayoutParams relativeParams = new LayoutParams((int)width, (int)width);
                            // Centers the pointer horizontally on the target and puts its top edge
                            // at the target's vertical middle. Example: a target at (100, 300)
                            // sized 80 by 40, with a 96 px pointer, gives leftMargin 92 and
                            // topMargin 320.
                            relativeParams.leftMargin = targetViewLocation[0] + (int)(viewItem.getWidth()/2) - (int)(width/2);
                            relativeParams.topMargin = targetViewLocation[1] + (int)(viewItem.getHeight()/2);

                            // The pointer view and its pulse are created once and reused; later
                            // steps only move it by setting new layout parameters.
                            if (pointer == null) {
                                pointer = new ImageView(getContext());
                                pointer.setImageResource(R.drawable.picker);
                                addView(pointer, relativeParams);

                                pointer.setAlpha(1f);
                                startPulseAnimation((float)width , (float)width);
                            } else {
                                pointer.setLayoutParams(relativeParams);
                            }

                            // Hiding the panel and clearing its padding before layoutCheck runs
                            // keeps it from appearing at the previous step's offset.
                            container.setVisibility(View.INVISIBLE);
                            setContainerPadding(0, true); //this will adjust the padding and bring the visible area of the container to the start point
                            // Removing before posting keeps at most one check pending when steps
                            // change quickly.
                            handler.removeCallbacks(layoutCheck);
                            handler.post(layoutCheck);
                        }
                        else {
                            if (pointer != null) {
                                removeView(pointer);
                                pointer = null;
                            }
                            setContainerPadding(0, true);
                            handler.removeCallbacks(layoutCheck);
                            handler.post(layoutCheck);
                        }
                    }
                    catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /*
     * Loads and sets up all the views in this custom layout
     */
    private void initViews()
    {
        //this makes sure we're allowing the rest of screen to be seen
        this.setWillNotDraw(false);

        //fill in the screen view with gray tone so that we can see the hints / indications more clearly
        this.setBackgroundColor(Color.argb(50, 0, 0, 0));
        // Match-parent in both directions, so the overlay covers the whole screen and catches
        // every tap.
        this.setLayoutParams(new LayoutParams(-1,-1));

        LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        container = (FrameLayout)inflater.inflate(R.layout.panel_layout, null);

        //we'll make the start point for the container view at the center of the screen first
        //as activity screen dimensions differ according to scaled density...
        RelativeLayout.LayoutParams containerViewLayout = new LayoutParams(-2, -2);
        // -1 is RelativeLayout.TRUE, so the panel starts centered; layoutCheck only adds padding
        // and never changes this rule.
        containerViewLayout.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        addView(container, containerViewLayout);

        titleText = (TextView)container.findViewById(R.id.txtTitle);
        subtitleText = (TextView)container.findViewById(R.id.txtSubtitle);
    }

    /**
     * Changes the string messages according to the current step
     */
    public void setStep(int stepIndex, String titleString, String subtitleString) {
        // Also updates stepIndex; an empty string hides its text view instead of showing a blank
        // line.
        this.stepIndex = stepIndex;

        if (titleString.equals(""))
            titleText.setVisibility(View.GONE);
        else {
            titleText.setText(titleString);
            titleText.setVisibility(View.VISIBLE);
        }

        if (subtitleString.equals(""))
            subtitleText.setVisibility(View.GONE);
        else {
            subtitleText.setText(subtitleString);
            subtitleText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called once the last step has been passed, or when a tap fails, with the overlay already
     * hidden.
     */
    public interface PanelListener {
        void onCompleted(PanelView instance);
    }
}
