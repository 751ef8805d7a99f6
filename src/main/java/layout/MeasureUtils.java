/*
 * Fixes the edges of a widget that fills its parent on an axis by adding equality constraints to a
 * linear system, and provides a bit-flag test.
 */
package layout;

import r.LinearSystem;

public class MeasureUtils {

    static boolean[] flags = new boolean[3];

    /**
     * Resolution on each axis is reset to -1 and set to 2 only for an axis handled here. An axis
     * is handled when the root is not wrap-content on it and the widget is match-parent there.
     * Example: root width 400, left margin 10 and right margin 20 pin left at 10 and right at 380.
     */
    static void applyMatchParent(LayoutRoot root, LinearSystem system, Widget widget) {
        widget.horizontalResolution = -1;
        widget.verticalResolution = -1;
        Widget.SizeMode mode = root.sizeModes[0];
        if (mode != Widget.SizeMode.WRAP_CONTENT && widget.sizeModes[0] == Widget.SizeMode.MATCH_PARENT) {
            int l = widget.left.margin;
            int r = root.getWidth() - widget.right.margin;
            widget.left.solverVariable = system.createObjectVariable(widget.left);
            widget.right.solverVariable = system.createObjectVariable(widget.right);
            system.addEquality(widget.left.solverVariable, l);
            system.addEquality(widget.right.solverVariable, r);
            widget.horizontalResolution = 2;
            widget.setHorizontalDimension(l, r);
        }
        mode = root.sizeModes[1];
        if (mode != Widget.SizeMode.WRAP_CONTENT && widget.sizeModes[1] == Widget.SizeMode.MATCH_PARENT) {
            int top = widget.top.margin;
            int bottom = root.getHeight() - widget.bottom.margin;
            widget.top.solverVariable = system.createObjectVariable(widget.top);
            widget.bottom.solverVariable = system.createObjectVariable(widget.bottom);
            system.addEquality(widget.top.solverVariable, top);
            system.addEquality(widget.bottom.solverVariable, bottom);
            // A baseline equality at top plus the baseline distance is added only for a positive
            // distance or a visibility value of 8.
            if (widget.baselineDistance > 0 || widget.getVisibility() == 8) {
                widget.baseline.solverVariable = system.createObjectVariable(widget.baseline);
                system.addEquality(widget.baseline.solverVariable, top + widget.baselineDistance);
            }
            widget.verticalResolution = 2;
            widget.setVerticalDimension(top, bottom);

        }
    }

    /**
     * True only when every bit of flag is set in val. For example, val 6 with flag 2 gives true,
     * and with flag 3 gives false. A flag of 0 always gives true.
     */
    public static final boolean hasFlag(int val, int flag) {
        return (val & flag) == flag;
    }
}
