package layout;

import java.util.ArrayList;

import r.SolverContext;

public class NestedContainer extends Widget  {

    public ArrayList<Widget> children = new ArrayList<Widget>();

    /**
     * The widget is appended before it is detached, and its old parent must be a NestedContainer.
     * Re-adding a widget that is already here removes its first entry and calls reset on it.
     */
    public void addChild(Widget widget) {
        children.add(widget);
        if (widget.getParent() != null) {
            NestedContainer container = (NestedContainer) widget.getParent();
            container.removeChild(widget);
        }
        widget.setParent(this);
    }

    public ArrayList<Widget> getChildren() { return children; }

    @Override
    public void reset() {
        // Children are only dropped from this list; their parent links are left as they are.
        children.clear();
        super.reset();
    }

    /**
     * Recurses depth-first into nested containers only; plain children are skipped.
     */
    public void layoutNested() {
        if (children == null) {
            return;
        }
        int nestedWidgetCount = children.size();
        for (int i = 0; i < nestedWidgetCount; i++) {
            Widget widget = children.get(i);
            if (widget instanceof NestedContainer) {
                ((NestedContainer)widget).layoutNested();
            }
        }
    }

    public void removeChild(Widget widget) {
        children.remove(widget);
        widget.reset();
    }

    public void removeAllChildren() {
        children.clear();
    }

    /**
     * The container adds itself to the solver before its children.
     */
    @Override
    public void addToSolver(SolverContext system) {
        super.addToSolver(system);
        int childCount = children.size();
        for (int i = 0; i < childCount; i++) {
            Widget child = children.get(i);
            child.addToSolver(system);
        }
    }
}
