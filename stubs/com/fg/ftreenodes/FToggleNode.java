/*
 * Replacement for the com.fg.ftreenodes tree node library, written from this project's calls.
 */
package com.fg.ftreenodes;

import com.fg.ftree.FBasicNode;
import com.fg.ftree.FTree;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellEditor;

/**
 * A tree node with a label, a value, an associated object, flag bits, a validity mark and a toggle
 * (check box, or radio button when it is one of several alternatives).
 */
public class FToggleNode extends FBasicNode {

    CommonSettings cs;
    String label;
    Object value;
    Object associate;
    int flags;
    boolean valid = true;
    boolean allowsFlattening;

    boolean selected;
    boolean enabled = true;
    boolean visible = true;
    boolean radio;
    boolean radioUnselectable;

    public FToggleNode(CommonSettings cs, String label) {
        this.cs = cs;
        this.label = label;
        setAllowsChildren(cs.allowsChildren);
        allowsFlattening = cs.allowsFlattening;
    }

    public CommonSettings getCommonSettings() {
        return cs;
    }

    public String getLabelText() {
        return label;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getAssociate() {
        return associate;
    }

    public void setAssociate(Object associate) {
        this.associate = associate;
    }

    public boolean getFlag(int flag) {
        return (flags & flag) != 0;
    }

    public void setFlag(int flag, boolean on) {
        flags = on ? flags | flag : flags & ~flag;
    }

    public boolean isNodeValid() {
        return valid;
    }

    public void setNodeValidity(boolean valid) {
        this.valid = valid;
    }

    public void setAllowsFlattening(boolean allowsFlattening) {
        this.allowsFlattening = allowsFlattening;
    }

    public boolean isToggleSelected() {
        return selected;
    }

    /**
     * Selecting a radio node deselects its radio siblings.
     */
    public void setToggleSelected(boolean selected) {
        this.selected = selected;
        if (!selected || !radio || parent == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            Object sibling = parent.getChildAt(i);
            if (sibling != this && sibling instanceof FToggleNode && ((FToggleNode)sibling).radio) {
                ((FToggleNode)sibling).selected = false;
            }
        }
    }

    public boolean isToggleEnabled() {
        return enabled;
    }

    public void setToggleEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isToggleVisible() {
        return visible;
    }

    public void setToggleVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isToggleRadio() {
        return radio;
    }

    public void setToggleRadio(boolean radio) {
        this.radio = radio;
    }

    public boolean isRadioUnselectable() {
        return radioUnselectable;
    }

    public void setRadioUnselectable(boolean radioUnselectable) {
        this.radioUnselectable = radioUnselectable;
    }

    public int getRealChildCount() {
        return getChildCount();
    }

    public FToggleNode getRealChildAt(int index) {
        return (FToggleNode)getChildAt(index);
    }

    /**
     * The node that stands for this one: the node itself.
     */
    public FToggleNode getSubstituteNode() {
        return this;
    }

    /**
     * Hands the children, in order, the flag bits and the toggle state over to other.
     */
    public void moveContentTo(FToggleNode other) {
        while (getChildCount() > 0) {
            other.add((MutableTreeNode)getChildAt(0));
        }
        other.flags = flags;
        other.selected = selected;
        other.enabled = enabled;
        other.visible = visible;
        other.radio = radio;
        other.radioUnselectable = radioUnselectable;
    }

    /**
     * The height of this node's row as the tree draws it.
     */
    public int getRowHeight(FTree tree) {
        if (tree.getRowHeight() > 0) {
            return tree.getRowHeight();
        }
        return tree.getCellRenderer().getTreeCellRendererComponent(tree, this, false, false, isLeaf(), 0, false)
            .getPreferredSize().height;
    }

    /**
     * The editor of the node's value, or null when the value can't be edited.
     */
    public TreeCellEditor getValueEditor() {
        return null;
    }
}
