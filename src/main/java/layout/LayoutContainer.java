/*
 * Holds child widgets on top of WidgetGroup and measures them through the measurer of its parent
 * container, with per-side margins and an origin for a virtual layout. Start and end margins are
 * mapped onto resolved left and right values by updateResolvedMargins, and the start, end and
 * bottom setters also write the resolved values directly, so the last call wins. measureChildren
 * and measureWidget both fill the shared measure object, call the measurer and copy the results
 * back to the widget, and both need a parent that is a ConstraintWidgetContainer.
 * updateConstraints flags every child as being in a virtual layout.
 */
package layout;

import java.util.HashSet;

import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.core.widgets.HelperWidget;
import androidx.constraintlayout.core.widgets.analyzer.BasicMeasure;

public class LayoutContainer extends WidgetGroup {
    private int leftMargin = 0;
    private int topMargin = 0;
    private int startMargin = 0;
    private int endMargin = 0;
    private int bottomMargin = 0;
    private int rightMargin = 0;
    /**
     * Resolved horizontal margins. They are written by updateResolvedMargins and by the start, end
     * and bottom setters.
     */
    private int resolvedLeftMargin = 0;
    private int resolvedRightMargin = 0;

    private boolean measureDirty = false;
    private int originX = 0;
    private int originY = 0;

    /**
     * One Measure object is reused for every measure call, so its fields hold only the inputs and
     * results of the latest call.
     */
    protected BasicMeasure.Measure measure = new BasicMeasure.Measure();
    /**
     * Cached after the first successful lookup in measureWidget. measureChildren neither reads nor
     * fills it and asks the parent each time.
     */
    BasicMeasure.Measurer measurer = null;

    @Override
    public void updateConstraints(ConstraintWidgetContainer root) {
        // Delegates to invalidateChildren, so every non-null child is flagged as inside a virtual
        // layout.
        invalidateChildren();
    }

    /**
     * Resolved margins change only when the start or end margin is positive; otherwise values
     * set through the start, end or bottom setters remain. In RTL, the end margin becomes the
     * resolved left and the start margin the resolved right.
     */
    public void updateResolvedMargins(boolean isRTL) {
        // Example: start 8, end 0 and RTL give resolved left 0 and resolved right 8. With start
        // and end both 0, the earlier resolved values are kept.
        if (startMargin > 0 || endMargin > 0) {
            if (isRTL) {
                resolvedLeftMargin = endMargin;
                resolvedRightMargin = startMargin;
            } else {
                resolvedLeftMargin = startMargin;
                resolvedRightMargin = endMargin;
            }
        }
    }

    public void onLayoutChildren(int left, int top, int right, int bottom) {

    }

    /**
     * Measures one widget using the given size behaviours and hint dimensions, then stores the
     * measured width, height, baseline distance and baseline flag on it. When no measurer can be
     * found it returns early and leaves the widget's size unchanged.
     */
    protected void measureWidget(ConstraintWidget widget,
                                 ConstraintWidget.DimensionBehaviour widthMode, int width,
                                 ConstraintWidget.DimensionBehaviour heightMode, int height) {
        // The measurer is fetched from the parent, which is cast to ConstraintWidgetContainer, and
        // is then cached in the field for later calls.
        if (measurer == null && getParent() != null) {
            ConstraintWidgetContainer root = ((ConstraintWidgetContainer) getParent());
            measurer = root.getMeasurer();
        }
        if (measurer == null) {
            return;
        }
        measure.horizontalBehavior = widthMode;
        measure.verticalBehavior = heightMode;
        measure.horizontalDimension = width;
        measure.verticalDimension = height;
        // The measurer writes its results into the same Measure object, and these are then copied
        // onto the widget.
        measurer.measure(widget, measure);
        widget.setWidth(measure.measuredWidth);
        widget.setHeight(measure.measuredHeight);
        widget.setBaselineDistance(measure.measuredBaseline);
        widget.setHasBaseline(measure.measuredHasBaseline);
    }

    /**
     * Returns false and measures nothing when there is no parent or the parent supplies no
     * measurer. The parent must be a ConstraintWidgetContainer or the cast throws.
     */
    protected boolean measureChildren() {
        ConstraintWidget parent = this.mParent;
        BasicMeasure.Measurer m = null;
        if (parent != null) {
            m = ((ConstraintWidgetContainer) parent).getMeasurer();
        }
        if (m == null) {
            return false;
        }
        // Only the first childCount slots are live. Null slots and helper widgets are skipped.
        for (int i = 0; i < childCount; i++) {
            ConstraintWidget child = children[i];
            if (child == null || (child instanceof HelperWidget)) {
                continue;
            }
            ConstraintWidget.DimensionBehaviour widthBehavior = child.getDimensionBehaviour(0);
            ConstraintWidget.DimensionBehaviour heightBehavior = child.getDimensionBehaviour(1);
            // A child that is match-constraint on both axes, with neither default equal to 1, is
            // not measured. For example, defaults 0 and 0 skip it, while a width default of 1 lets
            // it through.
            if (widthBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && child.mMatchConstraintDefaultWidth != 1
                    && heightBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && child.mMatchConstraintDefaultHeight != 1) {
                continue;
            }
            // Any remaining match-constraint axis is measured as wrap-content, with the child's
            // current width and height as the hints.
            if (widthBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                widthBehavior = ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
            }
            if (heightBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                heightBehavior = ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
            }
            measure.horizontalBehavior = widthBehavior;
            measure.verticalBehavior = heightBehavior;
            measure.horizontalDimension = child.getWidth();
            measure.verticalDimension = child.getHeight();
            m.measure(child, measure);
            child.setWidth(measure.measuredWidth);
            child.setHeight(measure.measuredHeight);
            // Unlike measureWidget, this copies only the baseline flag and not the baseline
            // distance.
            child.setHasBaseline(measure.measuredHasBaseline);
        }
        // Returns true once a measurer exists, even when every child was skipped.
        return true;
    }

    public void invalidateChildren() {
        for (int i = 0; i < childCount; i++) {
            ConstraintWidget child = children[i];
            if (child != null) {
                child.setInVirtualLayout(true);
            }
        }
    }

    /**
     * Returns true if any of the first childCount children is in the set, and false for an empty
     * set or zero children. The parameter hides the children field, so the array is read through
     * this.
     */
    public boolean containsAnyChild(HashSet<ConstraintWidget> children) {
        for (int i = 0; i < childCount; i++) {
            if (children.contains(this.children[i])) {
                return true;
            }
        }
        return false;
    }

    public int getLeftMargin() { return leftMargin; }
    public int getTopMargin() { return topMargin; }
    public int getResolvedRightMargin() { return resolvedRightMargin; }
    public int getResolvedLeftMargin() { return resolvedLeftMargin; }
    public boolean isMeasureDirty() { return measureDirty; }
    public int getOriginX() { return originX; }
    public int getOriginY() { return originY; }
    protected void setMeasureDirty(boolean dirty) { measureDirty = dirty; }
    public void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    /**
     * Sets every stored side margin but leaves the resolved left and right values alone. Those
     * change only through updateResolvedMargins or the start, end and bottom setters.
     */
    public void setAllMargins(int margin) {
        startMargin = margin;
        leftMargin = margin;
        endMargin = margin;
        topMargin = margin;
        bottomMargin = margin;
        rightMargin = margin;
    }

    public void setTopMargin(int topMargin) { this.topMargin = topMargin; }
    public void setRightMargin(int rightMargin) { this.rightMargin = rightMargin; }
    /**
     * Also overwrites resolved left, whatever the layout direction.
     */
    public void setStartMargin(int startMargin) { this.startMargin = startMargin; this.resolvedLeftMargin = startMargin; }
    public void setEndMargin(int endMargin) { this.endMargin = endMargin; this.resolvedRightMargin = endMargin; }
    /**
     * Also writes the bottom value into both resolved left and right. A later start or end setter,
     * or updateResolvedMargins, overrides them.
     */
    public void setBottomMargin(int bottomMargin) { this.bottomMargin = bottomMargin; this.resolvedLeftMargin = bottomMargin; this.resolvedRightMargin = bottomMargin; }
    public void setLeftMargin(int leftMargin) { this.leftMargin = leftMargin; }
}
