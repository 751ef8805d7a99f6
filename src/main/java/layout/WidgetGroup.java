package layout;

import java.util.ArrayList;
import java.util.Arrays;

import v.Collector;
import v.Visitor;

/**
 * Children live in a growable array; only the first childCount slots are filled.
 */
public class WidgetGroup extends Widget implements Measurable {
    public Widget[] children = new Widget[4];
    public int childCount = 0;
    @Override
    public void addChild(Widget widget) {
        if (widget == this)
            return;
        if (widget == null)
            return;
        // Capacity doubles when full, so 4 slots become 8 and then 16.
        if (childCount + 1 > children.length) {
            children = Arrays.copyOf(children, children.length * 2);
        }
        children[childCount] = widget;
        childCount++;
    }

    /**
     * Returns the first set anchor in child order. Orientation 0 checks the horizontal anchor and
     * 1 the vertical one; any other value yields -1.
     */
    public int findFirstAnchor(int orientation) {
        for(int i = 0; i < childCount; i++) {
            Widget c = children[i];
            if (orientation == 0 && c.horizontalAnchor != -1) {
                return c.horizontalAnchor;
            }
            if (orientation == 1 && c.verticalAnchor != -1) {
                return c.verticalAnchor;
            }
        }
        return -1;
    }

    /**
     * Every child is visited before any child is collected.
     */
    public void dispatchToChildren(ArrayList<Visitor> visitors, int option, Visitor collect) {
        for(int i = 0; i < childCount; i++) {
            collect.visit(children[i]);
        }
        for (int i = 0; i < childCount; i++) {
            Collector.collect(children[i], option, visitors, collect);
        }
    }

    @Override
    public void measure(LayoutRoot root) {

    }

    @Override
    public void clear() {
        // The array keeps its grown length, and slots are nulled so cleared children are no longer
        // referenced.
        childCount = 0;
        Arrays.fill(children, null);
    }
}
