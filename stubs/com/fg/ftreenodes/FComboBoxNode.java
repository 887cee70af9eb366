/*
 * Replacement for the com.fg.ftreenodes tree node library, written from this project's calls.
 */
package com.fg.ftreenodes;

import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.tree.TreeCellEditor;

/**
 * Its value is picked from the params' list, read each time the editor opens.
 */
public class FComboBoxNode extends FToggleNode {

    Params params;

    public FComboBoxNode(CommonSettings cs, String label, String value, Params params) {
        super(cs, label);
        this.value = value;
        this.params = params;
    }

    public TreeCellEditor getValueEditor() {
        List list = params.getList();
        return new DefaultCellEditor(new JComboBox(list != null ? list.toArray() : new Object[0]));
    }
}
