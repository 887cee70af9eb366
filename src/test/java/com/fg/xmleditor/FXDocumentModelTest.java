/*
 * Tests FXDocumentModelImpl without a view. It covers opening the Samples schema and document into
 * a tree of FToggleNodes, writing that tree back to a DOM, and building a new document from a
 * schema alone. It also covers the rejection of unreadable input and the validator's checks on
 * simple-type values and on ID/IDREF consistency. The static helpers parse text into a
 * namespace-aware DOM, serialize a DOM with a default Transformer, and reduce an element to a
 * canonical string. That string lets two documents be compared regardless of attribute order or
 * whitespace around text.
 */
package com.fg.xmleditor;

import static com.fg.xmleditor.Samples.child;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fg.ftreenodes.FTextFieldNode;
import com.fg.ftreenodes.FToggleNode;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class FXDocumentModelTest {

    /**
     * Namespace awareness is required by describe: with a parser that is not namespace-aware,
     * getLocalName returns null for elements and attributes.
     */
    static Document parse(String text) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
    }

    /**
     * Elements with their namespaces, attributes and text, in order.
     */
    static String describe(Element element) {
        // Produces {namespace}local[sorted attributes](children), where children are nested
        // descriptions or trimmed text. For example, <count>5</count> in urn:t gives
        // {urn:t}count[](5).
        String text = "{" + element.getNamespaceURI() + "}" + element.getLocalName();
        List attributes = new ArrayList();
        NamedNodeMap map = element.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            // Only an attribute named exactly xmlns, the default namespace declaration that a DOM
            // keeps as an attribute, is dropped; the namespace already appears in braces.
            if (!"xmlns".equals(map.item(i).getNodeName())) {
                attributes.add(map.item(i).getLocalName() + "=" + map.item(i).getNodeValue());
            }
        }
        // Sorting makes the description independent of attribute order; the sample root's
        // attribute becomes [version=1].
        java.util.Collections.sort(attributes);
        text += attributes + "(";
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Trimming turns whitespace-only text into an empty string, so indentation added by a
            // serializer does not change the description.
            text += node instanceof Element ? describe((Element)node) : node.getNodeValue().trim();
        }
        return text + ")";
    }

    static String write(Document document) throws Exception {
        StringWriter writer = new StringWriter();
        // A Transformer with no stylesheet copies the DOM unchanged into text.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }

    @Test
    public void openDocumentPlacesEveryElement() throws Exception {
        FXDocumentModelImpl model = new FXDocumentModelImpl();
        // openDocument returns null when every element of the document found a place in the schema
        // tree.
        assertNull(model.openDocument(Samples.write(Samples.SCHEMA), Samples.write(Samples.DOCUMENT)));
        FToggleNode root = model.getRootNode();
        // The version attribute appears as a child node of root, labelled with its name.
        assertEquals("1", child(root, "version").getValue());
        FToggleNode items = child(root, "array (1...3) of item");
        assertEquals(2, items.getRealChildCount());
        assertEquals("b", child(items.getRealChildAt(0), "kind").getValue());
        assertEquals("two", items.getRealChildAt(1).getValue());
        assertEquals(2, child(root, "array (1...unbounded) of ref").getRealChildCount());
        FToggleNode choice = child(root, "Choice:");
        assertFalse(child(choice, "x").isToggleSelected());
        assertEquals("why", choice.getValue());
        // The node after the choice, which holds the shape substitution group, is taken by
        // position rather than by label.
        FToggleNode shape = root.getRealChildAt(root.getIndex(choice) + 1);
        assertTrue(child(shape, "square").isToggleSelected());
        assertFalse(child(shape, "circle").isToggleSelected());
        // The xs:all group keeps the document's order, q then p, so the first child is q and the
        // second holds "pp".
        FToggleNode all = child(child(root, "props"), "Reorderable Group");
        assertEquals("q", all.getRealChildAt(0).getLabelText());
        assertEquals("pp", all.getRealChildAt(1).getValue());
    }

    @Test
    public void getDocumentWritesWhatWasOpened() throws Exception {
        FXDocumentModelImpl model = Samples.open();
        // The model's DOM is serialized and re-parsed before comparison, so the check covers what
        // would actually be written out.
        Document written = parse(write(model.getDocument()));
        assertEquals(describe(parse(Samples.DOCUMENT).getDocumentElement()), describe(written.getDocumentElement()));
    }

    @Test
    public void elementWithoutPlaceComesBackLost() throws Exception {
        // bogus is appended at the end of root and is not declared in the schema; this
        // openDocument overload takes a parsed DOM and returns the elements it could not place.
        String document = Samples.DOCUMENT.replace("</root>", "<bogus/></root>");
        List lost = new FXDocumentModelImpl().openDocument(Samples.write(Samples.SCHEMA), parse(document));
        assertEquals(1, lost.size());
        assertEquals("bogus", ((Element)lost.get(0)).getLocalName());
    }

    @Test
    public void newDocumentHoldsRequiredContent() throws Exception {
        FXDocumentModelImpl model = new FXDocumentModelImpl();
        // Given only a schema, the model lists its namespaces and global root candidates. The
        // schema declares four global elements: root, shape, circle and square. shape is abstract,
        // so three names remain, and the root node takes the first of them.
        model.newDocument(Samples.write(Samples.SCHEMA));
        assertEquals(Arrays.asList(new String[] {"urn:t"}), Arrays.asList(model.getAvailableRootNamespaces()));
        List names = Arrays.asList(model.getAvailableRootElementNames("urn:t"));
        assertEquals(3, names.size());
        assertFalse(names.contains("shape"));
        assertEquals(names.get(0), model.getRootNode().getLabelText());

        // A new document gets only required content. That is the empty version attribute, count,
        // and one item because minOccurs defaults to 1, with the optional tag, ref and props left
        // out. It gets x for the choice and one substitute for shape, either circle or square,
        // since the test accepts both.
        model.newDocument(model.getSchemaURL(), "urn:t", "root");
        Element root = model.getDocument().getDocumentElement();
        String text = describe(root);
        assertTrue(text, text.startsWith("{urn:t}root[version=]({urn:t}count[](){urn:t}item[]()"));
        assertTrue(text, text.endsWith("{urn:t}x[](){urn:t}circle[]())") || text.endsWith("{urn:t}x[](){urn:t}square[]())"));
    }

    @Test
    public void unreadableInputThrows() throws Exception {
        FXDocumentModelImpl model = new FXDocumentModelImpl();
        // The inputs are a root element the schema lacks, a document that is not well-formed, and
        // root with no namespace. fail throws AssertionError, which the FXModelException catch
        // does not swallow.
        String[] documents = {"<other xmlns='urn:t'/>", "<root xmlns='urn:t'>", "<root/>"};
        for (int i = 0; i < documents.length; i++) {
            try {
                model.openDocument(Samples.write(Samples.SCHEMA), Samples.write(documents[i]));
                fail(documents[i]);
            } catch (FXModelException e) {
            }
        }
        try {
            model.newDocument(Samples.write("<xs:schema"));
            fail();
        } catch (FXModelException e) {
        }
    }

    @Test
    public void valuesAreCheckedAgainstTheirSimpleTypes() throws Exception {
        FXDocumentModelImpl model = Samples.open();
        FToggleNode root = model.getRootNode();
        FToggleNode count = child(root, "count");
        // A null message means the value is valid. kind accepts only the enumeration values a and
        // b, so "c" is rejected. The root has element content, and the test expects no message for
        // it whatever the text.
        assertEquals("cvc-datatype-valid.1.2.1: '12x' is not a valid value for 'integer'.",
                     model.validator.getValidityMessage(count, "12x"));
        assertNull(model.validator.getValidityMessage(count, "12"));
        FToggleNode kind = child(child(root, "array (1...3) of item").getRealChildAt(0), "kind");
        assertTrue(model.validator.getValidityMessage(kind, "c").startsWith("cvc-enumeration-valid"));
        assertNull(model.validator.getValidityMessage(kind, "a"));
        assertNull(model.validator.getValidityMessage(root, "12x"));
    }

    /**
     * Builds a free-standing, selected text node tied to a schema reference and flagged as ID or
     * IDREF, so the validator can be fed nodes that are not in the tree.
     */
    FToggleNode node(XSRef ref, int flag, String value) {
        FToggleNode node = new FTextFieldNode(new com.fg.ftreenodes.CommonSettings(), "n", value);
        node.setAssociate(ref);
        node.setFlag(flag, true);
        node.setToggleSelected(true);
        return node;
    }

    @Test
    public void validatorKeepsIDsAndReferencesConsistent() throws Exception {
        FXDocumentModelImpl model = Samples.open();
        Validator validator = model.validator;
        FToggleNode root = model.getRootNode();
        XSRef idRef = (XSRef)child(child(root, "tag"), "id").getAssociate();
        XSRef refRef = (XSRef)child(child(root, "array (1...unbounded) of ref").getRealChildAt(0), "to").getAssociate();

        // An IDREF whose target does not exist yet is invalid; adding an ID node with value k
        // makes the same reference valid without touching it again.
        FToggleNode ref = node(refRef, Common.IDREF_FLAG, "k");
        validator.afterAdding(ref);
        assertFalse(ref.isNodeValid());
        assertEquals("ID value for the reference is not found", validator.getValidityMessage(ref, "k"));
        FToggleNode first = node(idRef, Common.ID_FLAG, "k");
        validator.afterAdding(first);
        assertTrue(ref.isNodeValid());
        validator.afterAdding(node(idRef, Common.ID_FLAG, "a"));
        // The sample document added t1 first, then k and a were added, yet the list reads a, k,
        // t1, so the validator returns IDs in sorted order.
        assertEquals(Arrays.asList(new String[] {"a", "k", "t1"}), validator.getIDList());

        FToggleNode second = node(idRef, Common.ID_FLAG, "x");
        validator.afterAdding(second);
        assertEquals("ID value has to be unique", validator.getValidityMessage(second, "k"));
        // Once two ID nodes share k, both are marked invalid. Removing one makes the other valid
        // again, and removing both drops k from the list and breaks the reference.
        validator.setNodeValue(second, "k");
        assertFalse(first.isNodeValid());
        assertFalse(second.isNodeValid());
        validator.afterRemoval(first);
        assertTrue(second.isNodeValid());
        validator.afterRemoval(second);
        assertFalse(ref.isNodeValid());
        assertFalse(validator.getIDList().contains("k"));
    }
}
