/*
 * Provides a modal dialog that finds the next tree node whose label and/or value match the user's
 * text, then expands the tree to it and selects it. Pressing Find runs searchNode. It first copies
 * the widget state into the theName/theValue fields through setSearchCriteria, then walks the tree
 * with the two findNode overloads, and checkCriteria tests each node against those fields. The
 * walk starts just after the current selection, guided by the child-index path from createPath. If
 * nothing matches after the selection, it falls back to a full walk from the root. Only
 * toggle-selected children are entered, and the dialog stays open after each find.
 */
package com.fg.xmleditor;

import com.fg.ftree.FBasicNode;
import com.fg.ftree.FTree;
import com.fg.ftreenodes.FToggleNode;
import com.fg.ftreenodes.FToggleSwitchNode;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SearchDialog extends JDialog implements ActionListener {
    
    /**
     * Supplies the tree that is searched and the hasDocument check that guards searchNode.
     */
    FXBasicView basicView;
    
    JCheckBox cbName;
    JCheckBox cbValue;
    JTextField tfName;
    JTextField tfValue;
    JCheckBox cbNameCaseSensitive;
    JCheckBox cbValueCaseSensitive;
    JCheckBox cbNameWholeWords;
    JCheckBox cbValueWholeWords;
    JButton btnFind;
    JButton btnCancel;
    
    /**
     * Criteria captured by setSearchCriteria and read by checkCriteria. A null string means that
     * criterion is off, and when its case flag is false the string is held in upper case.
     */
    String theName;
    boolean nameCaseSensitive;
    boolean nameWholeWords;
    String theValue;
    boolean valueCaseSensitive;
    boolean valueWholeWords;
    
    /**
     * Lays out one grid column of eight rows: the name checkbox, its field and its two options,
     * then the same four for the value. The name group starts unchecked with its field showing "<
     * ANY >" and its controls disabled, while the value group starts checked and enabled.
     */
    public SearchDialog(Frame frame, FXBasicView basicView) {
        super(frame, "Search", true);
        
        this.basicView = basicView;
        
        getContentPane().setLayout(new BorderLayout());
        
        JPanel p1 = new JPanel();
        p1.setBorder(BorderFactory.createEtchedBorder());
        GridBagLayout gb = new GridBagLayout();
        p1.setLayout(gb);
        GridBagConstraints gc = new GridBagConstraints();
        
        gc.gridx = 0;
        gc.gridy = 0;
        gc.weightx = 0;
        gc.weighty = 0;
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(10, 10, 0, 10);
        gc.anchor = GridBagConstraints.WEST;
        cbName = new JCheckBox(" Node Name (Label) ");
        cbName.addActionListener(this);
        gb.setConstraints(cbName, gc);
        p1.add(cbName);
        
        gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 1;
        gc.weightx = 1.0;
        gc.weighty = 0;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets = new Insets(4, 32, 0, 20);
        gc.anchor = GridBagConstraints.WEST;
        tfName = new JTextField("< ANY >");
        tfName.setEnabled(false);
        gb.setConstraints(tfName, gc);
        p1.add(tfName);
        
        gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 2;
        gc.weightx = 0;
        gc.weighty = 0;
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(0, 32, 0, 10);
        gc.anchor = GridBagConstraints.WEST;
        cbNameCaseSensitive = new JCheckBox(" Case sensitive ");
        cbNameCaseSensitive.setEnabled(false);
        gb.setConstraints(cbNameCaseSensitive, gc);
        p1.add(cbNameCaseSensitive);
        
        gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 3;
        gc.weightx = 0;
        gc.weighty = 0;
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(0, 32, 0, 10);
        gc.anchor = GridBagConstraints.WEST;
        cbNameWholeWords = new JCheckBox(" Find whole words only ");
        cbNameWholeWords.setEnabled(false);
        gb.setConstraints(cbNameWholeWords, gc);
        p1.add(cbNameWholeWords);

        gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 4;
        gc.weightx = 0;
        gc.weighty = 0;
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(10, 10, 0, 10);
        gc.anchor = GridBagConstraints.WEST;
        cbValue = new JCheckBox(" Node Text Value ");
        cbValue.addActionListener(this);
        cbValue.setSelected(true);
        gb.setConstraints(cbValue, gc);
        p1.add(cbValue);
        
        gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 5;
        gc.weightx = 0;
        gc.weighty = 0;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets = new Insets(4, 32, 0, 20);
        gc.anchor = GridBagConstraints.WEST;
        tfValue = new JTextField("");
        gb.setConstraints(tfValue, gc);
        p1.add(tfValue);
        
        gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 6;
        gc.weightx = 0;
        gc.weighty = 0;
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(0, 32, 0, 10);
        gc.anchor = GridBagConstraints.WEST;
        cbValueCaseSensitive = new JCheckBox(" Case sensitive ");
        gb.setConstraints(cbValueCaseSensitive, gc);
        p1.add(cbValueCaseSensitive);
        
        gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 7;
        gc.weightx = 0;
        gc.weighty = 0;
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(0, 32, 10, 10);
        gc.anchor = GridBagConstraints.WEST;
        cbValueWholeWords = new JCheckBox(" Find whole words only ");
        gb.setConstraints(cbValueWholeWords, gc);
        p1.add(cbValueWholeWords);
        
        getContentPane().add(p1, "Center");
        
        JPanel p2 = new JPanel(new FlowLayout());
        btnFind = new JButton("Find");
        btnFind.addActionListener(this);
        p2.add(btnFind);
        btnCancel = new JButton("Cancel");
        btnCancel.addActionListener(this);
        p2.add(btnCancel);
        
        getContentPane().add(p2, "South");
    }
    
    /**
     * Ticking a criterion checkbox enables its field and options and clears the field; unticking
     * disables them and restores "< ANY >". The placeholder is never searched for, because
     * setSearchCriteria ignores the field when its box is unticked.
     */
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == cbName) {
            tfName.setEnabled(cbName.isSelected());
            tfName.setText(cbName.isSelected() ? "" : "< ANY >");
            cbNameCaseSensitive.setEnabled(cbName.isSelected());
            cbNameWholeWords.setEnabled(cbName.isSelected());
        } else if (src == cbValue) {
            tfValue.setEnabled(cbValue.isSelected());
            tfValue.setText(cbValue.isSelected() ? "" : "< ANY >");
            cbValueCaseSensitive.setEnabled(cbValue.isSelected());
            cbValueWholeWords.setEnabled(cbValue.isSelected());
        } else if (src == btnFind) {
            // The dialog is not disposed here, so Find can be pressed repeatedly; because the
            // match becomes the tree selection, the next press continues after it.
            searchNode();
        } else if (src == btnCancel) {
            dispose();
        }
    }
    
    /**
     * Closing the window disposes the dialog just as Cancel does, and the event is still passed on
     * for normal handling.
     */
    protected void processWindowEvent(WindowEvent e) {
        if(e.getID() == WindowEvent.WINDOW_CLOSING)
            dispose();
        super.processWindowEvent(e);
    }
    
    void setSearchCriteria() {
        if (cbName.isSelected()) {
            theName = tfName.getText();
            nameCaseSensitive = cbNameCaseSensitive.isSelected();
            nameWholeWords = cbNameWholeWords.isSelected();
            // Upper-casing once here means checkCriteria only has to upper-case each node's text.
            // For example, the input "abc" becomes "ABC", which is found in the label "xAbCy"
            // after that label becomes "XABCY".
            if (!nameCaseSensitive) {
                theName = theName.toUpperCase();
            }
        } else {
            theName = null;
        }
        if (cbValue.isSelected()) {
            theValue = tfValue.getText();
            valueCaseSensitive = cbValueCaseSensitive.isSelected();
            valueWholeWords = cbValueWholeWords.isSelected();
            if (!valueCaseSensitive) {
                theValue = theValue.toUpperCase();
            }
        } else {
            theValue = null;
        }
    }
    
    /**
     * Returns true only if every active criterion matches and the node occupies a visible tree
     * row. An empty search text matches any node, since indexOf("") is 0. With both criteria off,
     * every node with a visible row passes.
     */
    boolean checkCriteria(FToggleNode node) {
        boolean result = true;
        if (theName != null) {
            String nodeName = node.getLabelText();
            if (nodeName == null) {
                nodeName = "";
            }
            if (!nameCaseSensitive) {
                nodeName = nodeName.toUpperCase();
            }
            // "Whole words" is implemented as equality with the entire label, so "ab" does not
            // match the label "ab cd".
            if (nameWholeWords) {
                result = nodeName.equals(theName);
            } else {
                result = (nodeName.indexOf(theName) >= 0);
            }
            if (!result) {
                return false;
            }
        }
        // A null value is compared as the empty string, so an empty search text with whole-words
        // on matches nodes that have no value.
        if (theValue != null) {
            Object obj = node.getValue();
            String nodeValue = obj != null ? obj.toString() : "";
            if (!valueCaseSensitive) {
                nodeValue = nodeValue.toUpperCase();
            }
            if (valueWholeWords) {
                result = nodeValue.equals(theValue);
            } else {
                result = (nodeValue.indexOf(theValue) >= 0);
            }
        }
        // A node whose row height in the tree is zero or less is skipped even when its text
        // matches.
        if (result) {
            if (node.getRowHeight(basicView.getTree()) > 0) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
    
    /**
     * Builds the child index of each step from the root down to treeNode, with one extra trailing
     * slot. For root → A (child index 2) → B (child index 1), the ancestors are [root, A, B] and
     * the result is [2, 1, 0].
     */
    int[] createPath(FBasicNode treeNode) {
        Vector ancestors = new Vector();
        for (FBasicNode node = treeNode; node != null; node = (FBasicNode)node.getParent()) {
            ancestors.add(0, node);
        }
        int[] path = new int[ancestors.size()];
        FBasicNode parent = (FBasicNode)ancestors.get(0);
        for (int i = 1; i < ancestors.size(); i++) {
            FBasicNode child = (FBasicNode)ancestors.get(i);
            path[i - 1] = parent.getIndex(child);
            parent = child;
        }
        // The trailing 0 makes the guided search, once it reaches the selected node, scan that
        // node's children from the first. The selected node itself is therefore never tested again
        // on this pass.
        path[path.length - 1] = 0;
        return path;
    }
    
    /**
     * Scans node's children from startPath[level] onward. Only the child at that exact index keeps
     * following the path one level deeper. Children after it are searched in full, so the walk
     * visits nodes in document order after the starting point.
     */
    FToggleNode findNode(FToggleNode node, int[] startPath, int level) {
        int startIndex = startPath[level];
        for (int i = startIndex; i < node.getRealChildCount(); i++) {
            FToggleNode child = (FToggleNode)node.getRealChildAt(i);
            if (child.isToggleSelected()) {
                FToggleNode nodeFound = null;
                // Once level + 1 reaches the path length, even the on-path child is searched in
                // full. With [2, 1, 0] at level 2, every child of B from index 0 is fully
                // searched.
                if (i == startIndex && level + 1 < startPath.length) {
                    nodeFound = findNode(child, startPath, level + 1);
                } else {
                    nodeFound = findNode(child);
                }
                if (nodeFound != null) {
                    return nodeFound;
                }
            }
        }
        return null;
    }
    
    /**
     * Depth-first pre-order search: it tests the node itself before its toggle-selected children
     * and returns the first match, or null.
     */
    FToggleNode findNode(FToggleNode node) {
        if (checkCriteria(node)) {
            return node;
        }
        for (int i = 0; i < node.getRealChildCount(); i++) {
            FToggleNode child = (FToggleNode)node.getRealChildAt(i);
            if (child.isToggleSelected()) {
                FToggleNode nodeFound = findNode(child);
                if (nodeFound != null) {
                    return nodeFound;
                }
            }
        }
        return null;
    }
    
    /**
     * Does nothing when no document is loaded. Otherwise it searches forward from the selection
     * and, failing that, from the root.
     */
    void searchNode() {
        if (!basicView.hasDocument()) {
            return;
        }
        setSearchCriteria();
        FTree tree = basicView.getTree();
        FToggleNode nodeFound = null;
        FToggleNode rootNode = (FToggleNode)tree.getRoot();
        FToggleNode startNode = (FToggleNode)tree.getSelectedNode();
        if (startNode != null) {
            // The start path is built from the node that getSubstituteNode returns, not from the
            // selected node itself.
            startNode = (FToggleNode)startNode.getSubstituteNode();
        }
        if (startNode != null) {
            int[] startPath = createPath(startNode);
            nodeFound = findNode(rootNode, startPath, 0);
        }
        // This wrap-around pass starts at the root and tests the root too, so it can return a
        // match that lies before the selection, or the selected node itself.
        if (nodeFound == null) {
            nodeFound = findNode(rootNode);
        }
        if (nodeFound != null) {
            // If the match's parent is an FToggleSwitchNode, that parent is revealed and selected
            // instead of the match.
            if (nodeFound.getParent() instanceof FToggleSwitchNode) {
                nodeFound = (FToggleNode)nodeFound.getParent();
            }
            Object[] path = nodeFound.getPath();
            tree.makeVisible(path);
            tree.setSelectedPath(path);
        }
    }
    
}
