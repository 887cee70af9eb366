/*
 * Replacement for the com.fg.ftree tree component library, written from this project's calls.
 */
package com.fg.ftree;

import com.fg.ftreenodes.FToggleNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractButton;
import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A JTree of FToggleNodes. Each row shows the node's toggle, image, label and value; clicking the
 * toggle calls toggleClicked, and an edited value goes to valueEdited.
 */
public class FTree extends JTree {

    Renderer renderer = new Renderer();

    public FTree(FBasicNode root) {
        super((TreeModel)null);
        setModel(new DefaultTreeModel(root, true) {
            public void valueForPathChanged(TreePath path, Object newValue) {
                valueEdited((FToggleNode)path.getLastPathComponent(), newValue);
            }
        });
        setCellRenderer(renderer);
        setCellEditor(new Editor());
        setEditable(true);
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                TreePath path = getPathForLocation(e.getX(), e.getY());
                if (path == null) {
                    return;
                }
                FToggleNode node = (FToggleNode)path.getLastPathComponent();
                Rectangle bounds = getPathBounds(path);
                if (node.isToggleVisible() && node.isToggleEnabled()
                    && e.getX() < bounds.x + renderer.check.getPreferredSize().width) {
                    toggleClicked(node);
                }
            }
        });
    }

    /**
     * The user clicked the node's enabled toggle.
     */
    protected void toggleClicked(FToggleNode node) {
        node.setToggleSelected(!node.isToggleSelected());
        repaint();
    }

    /**
     * The user edited the node's value.
     */
    protected void valueEdited(FToggleNode node, Object value) {
        node.setValue(value);
        ((DefaultTreeModel)getModel()).nodeChanged(node);
    }

    public boolean isPathEditable(TreePath path) {
        FToggleNode node = (FToggleNode)path.getLastPathComponent();
        return node.isToggleSelected() && node.getValueEditor() != null;
    }

    public Object getRoot() {
        return getModel().getRoot();
    }

    public FBasicNode getSelectedNode() {
        TreePath path = getSelectionPath();
        return path != null ? (FBasicNode)path.getLastPathComponent() : null;
    }

    public void makeVisible(Object[] path) {
        makeVisible(new TreePath(path));
    }

    public void setSelectedPath(Object[] path) {
        TreePath treePath = new TreePath(path);
        setSelectionPath(treePath);
        scrollPathToVisible(treePath);
    }

    class Renderer extends JPanel implements TreeCellRenderer {
        JCheckBox check = new JCheckBox();
        JRadioButton radio = new JRadioButton();
        JLabel label = new JLabel();

        Renderer() {
            super(new FlowLayout(FlowLayout.LEFT, 0, 0));
            check.setOpaque(false);
            radio.setOpaque(false);
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
                                                      boolean expanded, boolean leaf, int row, boolean hasFocus) {
            removeAll();
            FToggleNode node = (FToggleNode)value;
            if (node.isToggleVisible()) {
                AbstractButton toggle = node.isToggleRadio() ? (AbstractButton)radio : check;
                toggle.setSelected(node.isToggleSelected());
                toggle.setEnabled(node.isToggleEnabled());
                add(toggle);
            }
            Image image = node.getCommonSettings().getLabelImage();
            label.setIcon(image != null ? new ImageIcon(image) : null);
            String text = node.getLabelText();
            Object nodeValue = node.getValue();
            if (nodeValue != null && nodeValue.toString().length() > 0) {
                text += " = " + nodeValue;
            }
            label.setText(text);
            label.setForeground(node.isNodeValid() ? tree.getForeground() : Color.red);
            add(label);
            Color background = node.getAllowsChildren() ? node.getCommonSettings().getFolderBackground() : null;
            if (selected) {
                background = UIManager.getColor("Tree.selectionBackground");
            }
            setBackground(background != null ? background : tree.getBackground());
            return this;
        }
    }

    /**
     * Edits a node's value with the editor the node gives, opened by a double click.
     */
    class Editor extends AbstractCellEditor implements TreeCellEditor, CellEditorListener {
        TreeCellEditor current;

        public Component getTreeCellEditorComponent(JTree tree, Object value, boolean selected,
                                                    boolean expanded, boolean leaf, int row) {
            FToggleNode node = (FToggleNode)value;
            current = node.getValueEditor();
            Component component = current.getTreeCellEditorComponent(tree, node.getValue(), selected, expanded, leaf, row);
            current.addCellEditorListener(this);
            return component;
        }

        public Object getCellEditorValue() {
            return current.getCellEditorValue();
        }

        public boolean isCellEditable(EventObject e) {
            return !(e instanceof MouseEvent) || ((MouseEvent)e).getClickCount() >= 2;
        }

        public boolean stopCellEditing() {
            return current.stopCellEditing();
        }

        public void cancelCellEditing() {
            current.cancelCellEditing();
        }

        public void editingStopped(ChangeEvent e) {
            current.removeCellEditorListener(this);
            fireEditingStopped();
        }

        public void editingCanceled(ChangeEvent e) {
            current.removeCellEditorListener(this);
            fireEditingCanceled();
        }
    }
}
