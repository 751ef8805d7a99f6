/*
 * Keeps child widgets in a list, moves a widget here from its previous container on add, and
 * forwards solver registration and nested layout to the children.
 */
package layout;

import java.util.ArrayList;

import androidx.constraintlayout.core.LinearSystem;
import androidx.constraintlayout.core.widgets.ConstraintWidget;

public class NestedContainer extends ConstraintWidget  {

    public ArrayList<ConstraintWidget> children = new ArrayList<ConstraintWidget>();

    /**
     * The widget is appended before its old parent removes it. The old parent must be a
     * NestedContainer or the cast throws. If the old parent is this same container, removeChild
     * drops the first occurrence, so one entry remains.
     */
    public void addChild(ConstraintWidget widget) {
        children.add(widget);
        if (widget.getParent() != null) {
            NestedContainer container = (NestedContainer) widget.getParent();
            container.removeChild(widget);
        }
        widget.setParent(this);
    }

    public ArrayList<ConstraintWidget> getChildren() { return children; }

    @Override
    public void reset() {
        children.clear();
        super.reset();
    }

    /**
     * Recurses depth-first into child containers. The size is read once, so children added during
     * the walk are not visited.
     */
    public void layoutNested() {
        if (children == null) {
            return;
        }
        int nestedWidgetCount = children.size();
        for (int i = 0; i < nestedWidgetCount; i++) {
            ConstraintWidget widget = children.get(i);
            if (widget instanceof NestedContainer) {
                ((NestedContainer)widget).layoutNested();
            }
        }
    }

    /**
     * Also resets the removed widget, clearing its state.
     */
    public void removeChild(ConstraintWidget widget) {
        children.remove(widget);
        widget.reset();
    }

    public void removeAllChildren() {
        children.clear();
    }

    @Override
    public void addToSolver(LinearSystem system, boolean optimize) {
        super.addToSolver(system, optimize);
        int childCount = children.size();
        for (int i = 0; i < childCount; i++) {
            ConstraintWidget child = children.get(i);
            child.addToSolver(system, optimize);
        }
    }
}
