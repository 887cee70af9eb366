package com.fg.xmleditor;

import com.fg.ftreenodes.FToggleNode;

import javax.swing.event.ChangeListener;

/**
 * The part of the document model a view works through: the tree of the current document and the
 * edits made on it.
 */
public interface FXModel {

    /**
     * Null when there is no document.
     */
    FToggleNode getRootNode();

    /**
     * Builds the node's children when they are not built yet; true when it built them.
     */
    boolean populateNode(FToggleNode node);

    void setNodeSelected(FToggleNode node, boolean selected);

    /**
     * Returns null when the value is set, or the message why it is refused.
     */
    String setNodeValue(FToggleNode node, Object value);

    /**
     * Null when the node is no array or the array is full.
     */
    FToggleNode insertInstance(FToggleNode arrayNode, int index);

    /**
     * The node-info message of the node's schema component, or null.
     */
    String getNodeMessage(FToggleNode node);

    /**
     * The listener hears when the document is created, opened or cleared.
     */
    void addChangeListener(ChangeListener listener);
}
