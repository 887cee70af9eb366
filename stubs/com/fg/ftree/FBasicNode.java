/*
 * Replacement for the com.fg.ftree tree component library, written from this project's calls.
 */
package com.fg.ftree;

import javax.swing.tree.DefaultMutableTreeNode;

public class FBasicNode extends DefaultMutableTreeNode {
}
