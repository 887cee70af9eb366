/*
 * Replacement for the com.fg.ftreenodes tree node library, written from this project's calls.
 */
package com.fg.ftreenodes;

/**
 * Its children are radio alternatives; it stands for the selected one.
 */
public class FToggleSwitchNode extends FToggleNode {

    public FToggleSwitchNode(String label) {
        super(new CommonSettings().setAllowsChildren(true), label);
    }

    /**
     * The selected alternative, or the switch itself when none is.
     */
    public FToggleNode getSubstituteNode() {
        for (int i = 0; i < getChildCount(); i++) {
            FToggleNode child = getRealChildAt(i);
            if (child.isToggleSelected()) {
                return child;
            }
        }
        return this;
    }

    public Object getValue() {
        FToggleNode node = getSubstituteNode();
        return node == this ? value : node.getValue();
    }

    public void setValue(Object value) {
        FToggleNode node = getSubstituteNode();
        if (node == this) {
            this.value = value;
        } else {
            node.setValue(value);
        }
    }
}
