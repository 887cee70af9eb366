/*
 * Replacement for the com.fg.ftreenodes tree node library, written from this project's calls.
 */
package com.fg.ftreenodes;

/**
 * Shows its value; the value is not edited.
 */
public class FTextLabelNode extends FToggleNode {

    public FTextLabelNode(CommonSettings cs, String label, String value) {
        super(cs, label);
        this.value = value;
    }
}
