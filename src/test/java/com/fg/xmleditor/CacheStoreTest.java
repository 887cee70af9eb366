/*
 * Tests the CacheStore, Exposer and TreeViewBuilder against documents built from an annotated
 * sample schema. The first tests read node-info annotations into CustInfo, including how an
 * element combines its own annotation with that of its simple type. The next tests check
 * substitution groups and the R-trees built for content models. The last tests toggle the exposure
 * flags to check the summaries Exposer writes into node values, and check that display settings
 * change only the nodes whose type bits are masked.
 */
package com.fg.xmleditor;

import static com.fg.xmleditor.Samples.child;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fg.ftreenodes.FToggleMutableNode;
import com.fg.ftreenodes.FToggleNode;
import com.fg.reconstructor.RChoice;
import com.fg.reconstructor.RSequence;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;

import org.apache.xerces.impl.xs.psvi.XSComplexTypeDefinition;
import org.apache.xerces.impl.xs.psvi.XSElementDeclaration;
import org.junit.Test;

public class CacheStoreTest {

    /**
     * INFO opens a node-info element and leaves its attribute list open for the caller. END closes
     * it and the annotation around it.
     */
    static final String INFO = "<xs:annotation><xs:appinfo><node-info ";
    static final String END = "</node-info></xs:appinfo></xs:annotation>";

    /**
     * a, d and b carry their own node-info, and the Color type has its own. c has only its type's
     * info. head is abstract, with members m1 and m2. open heads a group with m3, and ch's choice
     * allows two occurrences.
     */
    static final String SCHEMA =
        "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
        + "<xs:simpleType name='Color'>" + INFO + "exposed='true' editor-id='picker' message='type message'>" + END
        + "<xs:restriction base='xs:string'><xs:enumeration value='red'/><xs:enumeration value='green'/>"
        + "</xs:restriction></xs:simpleType>"
        + "<xs:element name='doc'><xs:complexType><xs:sequence>"
        + "<xs:element name='a' type='xs:string'>" + INFO + "exposed='false' editor-class='javax.swing.JButton'"
        + " message='first'><message> second </message><param> x </param><param>y</param>" + END + "</xs:element>"
        + "<xs:element name='d' type='xs:string'>" + INFO + "editor-id='ed'><param name='k'>v</param><param>u</param>"
        + END + "</xs:element>"
        + "<xs:element name='b' type='Color'>" + INFO + "exposed='false' message='node message'>" + END + "</xs:element>"
        + "<xs:element name='c' type='Color'/>"
        + "<xs:element ref='head'/>"
        + "<xs:element ref='ch'/>"
        + "</xs:sequence></xs:complexType></xs:element>"
        + "<xs:element name='ch'><xs:complexType><xs:choice maxOccurs='2'><xs:element ref='open'/>"
        + "<xs:element name='q' type='xs:string'/></xs:choice></xs:complexType></xs:element>"
        + "<xs:element name='head' type='xs:string' abstract='true'/>"
        + "<xs:element name='m1' type='xs:string' substitutionGroup='head'/>"
        + "<xs:element name='m2' type='xs:string' substitutionGroup='head'/>"
        + "<xs:element name='open' type='xs:string'/>"
        + "<xs:element name='free'/>"
        + "<xs:element name='m3' type='xs:string' substitutionGroup='open'/>"
        + "</xs:schema>";

    FXDocumentModelImpl model;

    /**
     * The node-info of a global element, or of a child of the root.
     */
    CustInfo info(String name) {
        // Global declarations are tried first. The local a, d, b and c are not found that way, so
        // they are looked up among the root's children.
        XSElementDeclaration ed = model.xsModel.getElementDeclaration(name, null);
        return model.cache.getCustInfo(ed != null ? ed : ((XSRef)child(model.getRootNode(), name).getAssociate()).xsNode);
    }

    List names(String head) {
        List list = model.cache.getSubstitutionGroup(model.xsModel.getElementDeclaration(head, null));
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((XSElementDeclaration)list.get(i)).getName();
        }
        // Sorting keeps the assertions independent of the order the cache returns.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    RSequence rTree(String name) {
        XSElementDeclaration ed = model.xsModel.getElementDeclaration(name, null);
        return model.cache.getRTree((XSComplexTypeDefinition)ed.getTypeDefinition());
    }

    @Test
    public void nodeInfoIsReadFromAnnotations() throws Exception {
        model = new FXDocumentModelImpl();
        // A new document with no namespace, rooted at doc.
        model.newDocument(Samples.write(SCHEMA), null, "doc");
        CustInfo a = info("a");
        // exposed='false' gives CustInfo.FALSE, and editor-class resolves to the class object. The
        // message attribute and the trimmed message element are joined by a newline, and the
        // params are trimmed too (" x " becomes "x").
        assertEquals(CustInfo.FALSE, a.exposed);
        assertSame(JButton.class, a.getEditorClassOrId());
        assertEquals("first\nsecond", a.getMessage());
        assertEquals(Arrays.asList(new String[] {"x", "y"}), a.getParams().getList());

        CustInfo d = info("d");
        // Without an exposed attribute the value is CustInfo.NULL. A named param goes to the map,
        // and unnamed ones go to the list.
        assertEquals(CustInfo.NULL, d.exposed);
        assertEquals("ed", d.getEditorClassOrId());
        assertEquals("v", d.getParams().getMap().get("k"));
        assertEquals(Arrays.asList(new String[] {"u"}), d.getParams().getList());

        // b sets exposed and a message itself, but takes its editor id from its type Color. Having
        // no params, it lists the enumeration values red and green.
        CustInfo b = info("b");
        assertFalse(b.isExposed());
        assertEquals("node message", b.getMessage());
        assertEquals("picker", b.getEditorClassOrId());
        assertEquals(Arrays.asList(new String[] {"red", "green"}), b.getParams().getList());
        // c has no annotation, so both the exposure and the message come from its type.
        assertTrue(info("c").isExposed());
        assertEquals("type message", info("c").getMessage());
        // Elements with no annotation anywhere share the one emptyInfo instance.
        assertSame(CacheStore.emptyInfo, info("open"));
        assertSame(CacheStore.emptyInfo, info("free"));

        // The node built for a carries the same params object as its CustInfo.
        FToggleNode a0 = model.getRootNode().getRealChildAt(0);
        assertSame(JButton.class, ((FToggleMutableNode)a0).getEditorClassOrId());
        assertSame(a.getParams(), ((FToggleMutableNode)a0).getParams());
        assertEquals("type message", model.getNodeMessage(child(model.getRootNode(), "c")));
    }

    @Test
    public void substitutionGroupsAndContentModels() throws Exception {
        model = new FXDocumentModelImpl();
        model.newDocument(Samples.write(SCHEMA), null, "doc");
        // The abstract head is left out of its own group, while open, which is not abstract, is
        // listed with m3.
        assertEquals(Arrays.asList(new String[] {"m1", "m2"}), names("head"));
        assertEquals(Arrays.asList(new String[] {"m3", "open"}), names("open"));
        // q is not a global declaration, so the lookup gives null, and so does the group.
        assertNull(model.cache.getSubstitutionGroup(model.xsModel.getElementDeclaration("q", null)));

        // Six items: a, d, b, c, the head ref and the ch ref.
        assertEquals(6, rTree("doc").getItemCount());
        RSequence ch = rTree("ch");
        // The choice keeps its maxOccurs of 2. Its first item is itself a choice, because the ref
        // to open heads a substitution group.
        assertEquals(1, ch.getItemCount());
        assertEquals(2, ch.getItemAt(0).getMaxOccurs());
        assertTrue(((RChoice)ch.getItemAt(0)).getItemAt(0) instanceof RChoice);
    }

    @Test
    public void exposerSummarisesExposedChildren() throws Exception {
        FToggleNode root = Samples.open().getRootNode();
        // In this sample document only count is exposed at first.
        assertEquals("count=\"5\"", root.getValue());
        FToggleNode version = child(root, "version");
        version.setFlag(Common.EXPOSED_FLAG, true);
        // With two exposed children the summary is wrapped in braces, while the root's value holds
        // it without them.
        assertEquals("{version=\"1\", count=\"5\"}", Exposer.doExposure(root));
        assertEquals("version=\"1\", count=\"5\"", root.getValue());

        version.setFlag(Common.EXPOSED_FLAG, false);
        child(root, "count").setFlag(Common.EXPOSED_FLAG, false);
        FToggleNode tag = child(root, "tag");
        tag.setFlag(Common.EXPOSED_FLAG, true);
        // An exposed child with no value is summarised by its name alone. Exposing its child id
        // then gives the dotted path with that child's value.
        assertEquals("tag", Exposer.doExposure(root));
        child(tag, "id").setFlag(Common.EXPOSED_FLAG, true);
        assertEquals("tag.id=\"t1\"", Exposer.doExposure(root));

        FToggleNode item = child(root, "array (1...3) of item").getRealChildAt(0);
        child(item, "kind").setFlag(Common.EXPOSED_FLAG, true);
        // An array instance's own value "one" comes first, quoted, and is followed by its exposed
        // child.
        assertEquals("{\"one\", kind=\"b\"}", Exposer.doExposure(item));
        assertEquals("one", item.getValue());
    }

    @Test
    public void displaySettingsChangeOnlyTheMaskedTypes() throws Exception {
        FXDocumentModelImpl model = Samples.open();
        FToggleNode root = model.getRootNode();
        FToggleNode choice = child(root, "Choice:");
        Color before = choice.getCommonSettings().getFolderBackground();
        // In XSRef, bit 1 marks an element array and bit 64 an element with element content. The
        // root and the array take red, and the choice (bit 8) keeps its colour.
        model.getTreeViewBuilder().setFolderBackground(1 | 64, Color.red);
        assertEquals(Color.red, root.getCommonSettings().getFolderBackground());
        assertEquals(Color.red, child(root, "array (1...3) of item").getCommonSettings().getFolderBackground());
        assertEquals(before, choice.getCommonSettings().getFolderBackground());
        java.awt.Image image = new java.awt.image.BufferedImage(1, 1, 1);
        // Bit 2048 marks attributes. version takes the new image, and count does not.
        model.getTreeViewBuilder().setNodeImage(2048, image);
        assertSame(image, child(root, "version").getCommonSettings().getLabelImage());
        assertFalse(image == child(root, "count").getCommonSettings().getLabelImage());
    }
}
