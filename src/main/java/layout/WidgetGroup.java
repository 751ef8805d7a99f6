/*
 * Keeps an array of child widgets that grows by doubling, and hands those children to the grouping
 * analysis. childCount marks how many slots are live, and removeAllIds empties all of them.
 */
package layout;

import java.util.ArrayList;
import java.util.Arrays;

import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.core.widgets.Helper;
import androidx.constraintlayout.core.widgets.analyzer.Grouping;

public class WidgetGroup extends ConstraintWidget implements Helper {
    /**
     * Starts with four slots. Slots at or past childCount are null or stale.
     */
    public ConstraintWidget[] children = new ConstraintWidget[4];
    public int childCount = 0;
    @Override
    public void add(ConstraintWidget widget) {
        // Self and null are ignored. Duplicates are not checked, so the same widget can be added
        // twice.
        if (widget == this)
            return;
        if (widget == null)
            return;
        // Doubles when full: the fifth add grows 4 slots to 8.
        if (childCount + 1 > children.length) {
            children = Arrays.copyOf(children, children.length * 2);
        }
        children[childCount] = widget;
        childCount++;
    }

    /**
     * Scans children in order and returns the first group id that is not -1 for the axis, with
     * orientation 0 meaning horizontal and 1 meaning vertical. Any other orientation, or no
     * grouped child, gives -1.
     */
    public int findFirstAnchor(int orientation) {
        for(int i = 0; i < childCount; i++) {
            ConstraintWidget c = children[i];
            if (orientation == 0 && c.horizontalGroup != -1) {
                return c.horizontalGroup;
            }
            if (orientation == 1 && c.verticalGroup != -1) {
                return c.verticalGroup;
            }
        }
        return -1;
    }

    /**
     * Every child goes into collect first. Then Grouping.findDependents runs for each child with
     * the same option, visitor list and collector.
     */
    public void dispatchToChildren(ArrayList<androidx.constraintlayout.core.widgets.analyzer.WidgetGroup> visitors, int option, androidx.constraintlayout.core.widgets.analyzer.WidgetGroup collect) {
        for(int i = 0; i < childCount; i++) {
            collect.add(children[i]);
        }
        for (int i = 0; i < childCount; i++) {
            Grouping.findDependents(children[i], option, visitors, collect);
        }
    }

    @Override
    public void updateConstraints(ConstraintWidgetContainer root) {

    }

    @Override
    public void removeAllIds() {
        // Clears every slot, not only the first childCount, so no old references stay in the
        // array.
        childCount = 0;
        Arrays.fill(children, null);
    }
}
