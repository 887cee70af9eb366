/*
 * Replacement for the com.fg.ftreenodes tree node library, written from this project's calls.
 */
package com.fg.ftreenodes;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.tree.TreeCellEditor;

/**
 * A node with a custom editor: an editor class, or an editor id the caller resolves, and its
 * params. A class that is a TreeCellEditor edits the value; otherwise a text field does.
 */
public class FToggleMutableNode extends FToggleNode {

    Object editorClassOrId;
    Params params;

    public FToggleMutableNode(CommonSettings cs, String label, String value, Object editorClassOrId, Params params) {
        super(cs, label);
        this.value = value;
        this.editorClassOrId = editorClassOrId;
        this.params = params;
    }

    public Object getEditorClassOrId() {
        return editorClassOrId;
    }

    public Params getParams() {
        return params;
    }

    public TreeCellEditor getValueEditor() {
        if (editorClassOrId instanceof Class && TreeCellEditor.class.isAssignableFrom((Class)editorClassOrId)) {
            try {
                return (TreeCellEditor)((Class)editorClassOrId).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
            }
        }
        return new DefaultCellEditor(new JTextField(20));
    }
}
