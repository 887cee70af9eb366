/*
 * Tests the Swing view over the document model by driving its tree as a user would: toggling
 * nodes, expanding paths, editing values through the tree model, opening a cell editor, hovering
 * and searching. Each test then checks the node state, the model's validator and the message
 * label. Most tests load the Samples schema and document through open(), and a few build an empty
 * model first to watch the view follow later model calls. Nodes are found by their label text with
 * Samples.child, so the tests depend on labels the model produces, such as "array (1...3) of item"
 * and "Choice:".
 */
package com.fg.xmleditor;

import static com.fg.xmleditor.Samples.child;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fg.ftreenodes.FToggleNode;

import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.tree.TreePath;

import org.junit.Test;

public class FXBasicViewTest {

    /**
     * Set by open() for most tests; the first two tests assign model and view themselves, and
     * JUnit makes a new instance for each test, so nothing carries over between tests.
     */
    FXDocumentModelImpl model;
    FXBasicView view;
    FToggleNode root;

    /**
     * Must run before a test touches root, which holds the model's root node right after the
     * sample document is opened.
     */
    void open() throws Exception {
        model = Samples.open();
        view = new FXBasicView(model);
        root = model.getRootNode();
    }

    @Test
    public void viewFollowsTheModel() throws Exception {
        // The view is built over an empty model so the test can check that it reacts to the
        // model's later newDocument and clear calls, not only to the state it was built with.
        model = new FXDocumentModelImpl();
        view = new FXBasicView(model);
        assertFalse(view.hasDocument());
        model.newDocument(Samples.write(Samples.SCHEMA), "urn:t", "root");
        assertTrue(view.hasDocument());
        // The tree shows the model's own root node object, so node changes made through the view
        // are changes to the model.
        assertSame(model.getRootNode(), view.getTree().getRoot());

        // props has minOccurs='0' and a new document leaves it unselected; toggling it through the
        // view selects it and gives it one real child, the xs:all group.
        FToggleNode props = child(model.getRootNode(), "props");
        view.toggleNode(props);
        assertTrue(props.isToggleSelected());
        assertEquals(1, props.getRealChildCount());
        // Clearing the model empties the tree, leaving it with a null root.
        model.clear();
        assertNull(view.getTree().getRoot());
    }

    @Test
    public void expandingBuildsChildren() throws Exception {
        model = new FXDocumentModelImpl();
        view = new FXBasicView(model);
        model.newDocument(Samples.write(Samples.SCHEMA), "urn:t", "root");
        FToggleNode props = child(model.getRootNode(), "props");
        // Children are built lazily: props has no real children until its tree path is expanded,
        // and expansion then creates the xs:all group labelled "Reorderable Group".
        assertEquals(0, props.getRealChildCount());
        view.getTree().expandPath(new TreePath(props.getPath()));
        assertEquals("Reorderable Group", props.getRealChildAt(0).getLabelText());
    }

    @Test
    public void deselectingAnIDLeavesItsReferencesDangling() throws Exception {
        open();
        // The "to" attribute of the first ref instance, which refers to the sample's t1.
        FToggleNode ref = child(child(root, "array (1...unbounded) of ref").getRealChildAt(0), "to");
        assertTrue(ref.isNodeValid());
        // Deselecting the optional tag removes its ID t1 from the validator's list, so the
        // reference turns invalid; selecting tag again brings t1 back and the reference becomes
        // valid again.
        view.toggleNode(child(root, "tag"));
        assertFalse(model.validator.getIDList().contains("t1"));
        assertFalse(ref.isNodeValid());
        view.toggleNode(child(root, "tag"));
        assertTrue(ref.isNodeValid());
    }

    @Test
    public void radioAlternativesSwitch() throws Exception {
        open();
        FToggleNode choice = child(root, "Choice:");
        // y is already chosen in the sample document, and the test expects toggling the chosen
        // alternative to leave it selected.
        view.toggleNode(child(choice, "y"));
        assertTrue(child(choice, "y").isToggleSelected());
        // Choosing x deselects y, and the choice's value becomes empty because x has no text,
        // unlike y's "why".
        view.toggleNode(child(choice, "x"));
        assertFalse(child(choice, "y").isToggleSelected());
        assertEquals("", choice.getValue());
        // count is required (minOccurs defaults to 1), and the test expects it to stay selected
        // after it is toggled.
        view.toggleNode(child(root, "count"));
        assertTrue(child(root, "count").isToggleSelected());
    }

    @Test
    public void editedValuesAreChecked() throws Exception {
        open();
        FToggleNode count = child(root, "count");
        TreePath path = new TreePath(count.getPath());
        // An edit goes in through the tree model's valueForPathChanged, the path Swing takes when
        // a cell edit is committed. "12x" is rejected, so count keeps "5" and the label shows the
        // validator's message.
        view.getTree().getModel().valueForPathChanged(path, "12x");
        assertEquals("5", count.getValue());
        assertEquals("cvc-datatype-valid.1.2.1: '12x' is not a valid value for 'integer'.", view.messageLabel.getText());
        view.getTree().getModel().valueForPathChanged(path, "12");
        assertEquals("12", count.getValue());
        // After a valid edit, the root's value shows count="12"; count is the element whose
        // node-info annotation has exposed='true'. The message label goes back to a single space.
        assertEquals("count=\"12\"", root.getValue());
        assertEquals(" ", view.messageLabel.getText());
        assertTrue(view.getTree().isPathEditable(path));
        assertFalse(view.getTree().isPathEditable(new TreePath(root.getPath())));
    }

    @Test
    public void idrefEditorOffersCurrentIDs() throws Exception {
        open();
        FToggleNode ref = child(root, "array (1...unbounded) of ref").getRealChildAt(0);
        FToggleNode to = child(ref, "to");
        // Turning on the ref's optional id attribute and setting it to r1 gives the validator two
        // IDs, t1 and r1.
        view.toggleNode(child(ref, "id"));
        view.getTree().getModel().valueForPathChanged(new TreePath(child(ref, "id").getPath()), "r1");
        TreePath path = new TreePath(to.getPath());
        view.getTree().makeVisible(path);
        view.getTree().startEditingAtPath(path);
        // BasicTreeUI adds its renderer pane as the tree's first child, so the editor component
        // opened by startEditingAtPath sits at index 1.
        javax.swing.JComboBox box = (javax.swing.JComboBox)view.getTree().getComponent(1);
        assertEquals(2, box.getItemCount());
        // The combo box offers both IDs, with the node's current value t1 preselected.
        assertEquals("t1", box.getSelectedItem());
        // Picking an item in a DefaultCellEditor combo box stops editing by itself, which commits
        // r1 to the node.
        box.setSelectedItem("r1");
        assertFalse(view.getTree().isEditing());
        assertEquals("r1", to.getValue());
    }

    @Test
    public void arrayTakesInstancesUpToMaxOccurs() throws Exception {
        open();
        FToggleNode items = child(root, "array (1...3) of item");
        // The sample has two items and maxOccurs is 3, so one call adds a third, selected
        // instance; a further call is refused and the count stays at 3.
        view.addInstance(items);
        assertEquals(3, items.getRealChildCount());
        assertTrue(items.getRealChildAt(2).isToggleSelected());
        view.addInstance(items);
        assertEquals(3, items.getRealChildCount());
    }

    @Test
    public void tooltipShowsTheNodeInfoMessage() throws Exception {
        open();
        // getPathBounds needs a sized, laid-out tree; without this, the row bounds would not place
        // the mouse point over the count row.
        view.getTree().setSize(400, 400);
        view.getTree().doLayout();
        java.awt.Rectangle row = view.getTree().getPathBounds(new TreePath(child(root, "count").getPath()));
        // A mouse-move 5 pixels right of and 2 pixels below the top-left corner of the count row
        // lands on that row, and its tooltip is the node-info message from the schema.
        MouseEvent e = new MouseEvent(view.getTree(), MouseEvent.MOUSE_MOVED, 0, 0, row.x + 5, row.y + 2, 0, false);
        assertEquals("How many", view.getTree().getToolTipText(e));
    }

    @Test
    public void searchDialogFindsNodes() throws Exception {
        open();
        SearchDialog dialog = new SearchDialog(new JFrame(), view);
        // doClick flips each check box; the second pair of clicks below flips both back to the
        // dialog's starting states.
        dialog.cbName.doClick();
        dialog.cbValue.doClick();
        dialog.tfName.setText("item");
        FToggleNode items = child(root, "array (1...3) of item");
        // Repeated Find steps through the matches for "item" in tree order: the array node, its
        // two instances, and then back to the array node, so the search wraps around after the
        // last match.
        FToggleNode[] expected = {items, items.getRealChildAt(0), items.getRealChildAt(1), items};
        for (int i = 0; i < expected.length; i++) {
            dialog.btnFind.doClick();
            assertSame(expected[i], view.getTree().getSelectedNode());
        }

        dialog.cbName.doClick();
        dialog.cbValue.doClick();
        // The search text is upper-case T1 while the reference's value is t1, and the test expects
        // the search to find the ref's to node.
        dialog.tfValue.setText("T1");
        view.toggleNode(child(root, "tag"));
        dialog.btnFind.doClick();
        assertEquals("to", ((FToggleNode)view.getTree().getSelectedNode()).getLabelText());

        // With whole-word matching on, "why" finds the choice node, whose value is "why".
        dialog.cbValueWholeWords.doClick();
        dialog.tfValue.setText("why");
        dialog.btnFind.doClick();
        assertSame(child(root, "Choice:"), view.getTree().getSelectedNode());
    }
}
