/*
 * Replacement for the com.fg.ftreenodes tree node library, written from this project's calls.
 */
package com.fg.ftreenodes;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.tree.TreeCellEditor;

/**
 * Its value is edited in a text field.
 */
public class FTextFieldNode extends FToggleNode {

    public FTextFieldNode(CommonSettings cs, String label, String value) {
        super(cs, label);
        this.value = value;
    }

    public TreeCellEditor getValueEditor() {
        return new DefaultCellEditor(new JTextField(20));
    }
}
