/*
 * Swing panel that shows the model's node tree and turns user actions into model calls. Toggle
 * clicks, edited values, lazy expansion and the Add instance popup each call the model first and
 * then fire the matching DefaultTreeModel event so the tree redraws. The panel listens to the
 * model and swaps the tree root whenever the document is created, opened or cleared. Node messages
 * appear as tooltips, and the last refused value's message stays in the label below the tree.
 */
package com.fg.xmleditor;

import com.fg.ftree.FTree;
import com.fg.ftreenodes.FToggleNode;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Shows an FXModel's document in an FTree; toggles, edited values and added array instances go
 * through the model. A refused value's message is shown below the tree.
 */
public class FXBasicView extends JPanel implements ChangeListener {

    FXModel model;
    FTree tree;
    JLabel messageLabel = new JLabel(" ");
    JPopupMenu popup = new JPopupMenu();
    /**
     * Node under the last popup trigger. The Add instance item acts on it, so it must be set
     * before the menu shows.
     */
    FToggleNode popupNode;

    public FXBasicView(FXModel model) {
        super(new BorderLayout());
        this.model = model;
        // The tree's callbacks are overridden so that clicks and edits reach this view, which
        // sends them to the model.
        tree = new FTree(null) {
            protected void toggleClicked(FToggleNode node) {
                toggleNode(node);
            }

            protected void valueEdited(FToggleNode node, Object value) {
                editValue(node, value);
            }

            public String getToolTipText(MouseEvent e) {
                TreePath path = getPathForLocation(e.getX(), e.getY());
                return path != null ? FXBasicView.this.model.getNodeMessage((FToggleNode)path.getLastPathComponent()) : null;
            }
        };
        // A JTree shows per-row tooltips only after it is registered with the ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(tree);
        tree.addTreeWillExpandListener(new TreeWillExpandListener() {
            public void treeWillExpand(TreeExpansionEvent e) {
                // Children are built lazily, just before a node opens.
                expandNode((FToggleNode)e.getPath().getLastPathComponent());
            }

            public void treeWillCollapse(TreeExpansionEvent e) {
            }
        });
        JMenuItem addItem = new JMenuItem("Add instance");
        addItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addInstance(popupNode);
            }
        });
        popup.add(addItem);
        // The popup trigger comes on press on some platforms and on release on others, so both
        // events are checked.
        tree.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                showPopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                showPopup(e);
            }
        });
        add(new JScrollPane(tree), BorderLayout.CENTER);
        add(messageLabel, BorderLayout.SOUTH);
        model.addChangeListener(this);
        // Called once by hand so that a model already holding a document is shown at once.
        stateChanged(null);
    }

    public boolean hasDocument() {
        return model.getRootNode() != null;
    }

    public FTree getTree() {
        return tree;
    }

    DefaultTreeModel getTreeModel() {
        return (DefaultTreeModel)tree.getModel();
    }

    /**
     * The model's document was created, opened or cleared.
     */
    public void stateChanged(ChangeEvent e) {
        getTreeModel().setRoot(model.getRootNode());
    }

    void expandNode(FToggleNode node) {
        if (model.populateNode(node)) {
            // The structure event is sent only when children were actually built, so nodes built
            // earlier keep their tree state.
            getTreeModel().nodeStructureChanged(node);
        }
    }

    /**
     * A selected radio alternative is switched off only where the choice may be left empty.
     */
    void toggleNode(FToggleNode node) {
        // selected is the state asked for. For example, clicking a selected radio alternative
        // gives false, and unless its choice may be left empty the click is ignored.
        boolean selected = !node.isToggleSelected();
        if (!node.isToggleEnabled() || !selected && node.isToggleRadio() && !node.isRadioUnselectable()) {
            return;
        }
        // The count is taken before the change because selecting may build children. Only a
        // changed count needs a structure event.
        int childCount = node.getRealChildCount();
        model.setNodeSelected(node, selected);
        if (node.getRealChildCount() != childCount) {
            getTreeModel().nodeStructureChanged(node);
        }
        repaintRows(node);
    }

    void editValue(FToggleNode node, Object value) {
        String message = model.setNodeValue(node, value);
        // A single space keeps the label's height when there is no message, so the tree does not
        // jump.
        messageLabel.setText(message != null ? message : " ");
        repaintRows(node);
    }

    void addInstance(FToggleNode arrayNode) {
        // The new instance is always appended after the existing children, and the insert event
        // uses that same index.
        int index = arrayNode.getRealChildCount();
        if (model.insertInstance(arrayNode, index) != null) {
            getTreeModel().nodesWereInserted(arrayNode, new int[] {index});
            repaintRows(arrayNode);
        }
    }

    void showPopup(MouseEvent e) {
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        // Only a popup trigger over a row counts. Clicks elsewhere leave popupNode as it was.
        if (!e.isPopupTrigger() || path == null) {
            return;
        }
        popupNode = (FToggleNode)path.getLastPathComponent();
        // In XSRef, bits 1 and 2 mark element arrays and group arrays, so the menu appears only on
        // a selected array.
        if (((XSRef)popupNode.getAssociate()).in(1 | 2) && popupNode.isToggleSelected()) {
            popup.show(tree, e.getX(), e.getY());
        }
    }

    /**
     * Repaints the node, its siblings (radio alternatives) and its ancestors (exposed summaries).
     */
    void repaintRows(FToggleNode node) {
        TreeNode parent = node.getParent();
        if (parent != null) {
            // Every sibling index is listed so that radio alternatives switched off by this change
            // redraw too.
            int[] indices = new int[parent.getChildCount()];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = i;
            }
            getTreeModel().nodesChanged(parent, indices);
        }
        // Walks up to the root so that summaries exposed on each ancestor show the new value.
        for (TreeNode n = node; n != null; n = n.getParent()) {
            getTreeModel().nodeChanged(n);
        }
    }
}
