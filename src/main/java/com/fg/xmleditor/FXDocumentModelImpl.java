/*
 * Holds one schema and the toggle-node tree of one document built from it. Each newDocument or
 * openDocument call first clears the old state, loads the schema with the Xerces grammar preparser
 * and fills the CacheStore. It then has TreeViewBuilder build the root and calls setRootNode,
 * which resets the changed flag and notifies every listener. Edits from the view pass through
 * setNodeSelected, setNodeValue and insertInstance, which update the Validator and Exposer and set
 * the changed flag. getDocument turns the selected nodes back into a fresh DOM.
 */
package com.fg.xmleditor;

import com.fg.ftreenodes.FToggleNode;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.psvi.XSConstants;
import org.apache.xerces.impl.xs.psvi.XSElementDeclaration;
import org.apache.xerces.impl.xs.psvi.XSModel;
import org.apache.xerces.impl.xs.psvi.XSNamedMap;
import org.apache.xerces.parsers.XMLGrammarPreparser;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The document model: a schema loaded with Xerces, and the tree TreeViewBuilder builds from it.
 */
public class FXDocumentModelImpl implements FXDocumentModel {

    /**
     * One Validator is shared by the cache and the builder. The cache is created before the
     * builder, which takes it.
     */
    Validator validator = new Validator();
    CacheStore cache = new CacheStore(validator);
    TreeViewBuilder builder = new TreeViewBuilder(cache, validator);

    URL schemaURL;
    XSModel xsModel;
    FToggleNode rootNode;
    boolean changed;
    /**
     * ChangeListeners in the order they were added. They hear of each new, opened or cleared root.
     */
    ArrayList listeners = new ArrayList();

    void loadSchema(URL schemaURL) throws FXModelException {
        // Clearing comes first, so a schema that fails to load leaves the model empty, and
        // listeners have been told of a null root.
        clear();
        try {
            XMLGrammarPreparser preparser = new XMLGrammarPreparser();
            preparser.registerPreparser(XMLGrammarDescription.XML_SCHEMA, null);
            SchemaGrammar grammar = (SchemaGrammar)preparser.preparseGrammar(XMLGrammarDescription.XML_SCHEMA,
                new XMLInputSource(null, schemaURL.toExternalForm(), null));
            xsModel = grammar.toXSModel();
        } catch (Exception e) {
            throw new FXModelException("Cannot load the schema " + schemaURL + ": " + e.getMessage(), e);
        }
        // The cache is filled and the URL kept only after the grammar has loaded without error.
        cache.init(xsModel);
        this.schemaURL = schemaURL;
    }

    /**
     * The loaded schema's non-abstract global element declarations.
     */
    List getRootDeclarations() {
        List list = new ArrayList();
        // Without a loaded schema the list is empty, so both root-list methods return empty
        // arrays.
        if (xsModel == null) {
            return list;
        }
        XSNamedMap map = xsModel.getComponents(XSConstants.ELEMENT_DECLARATION);
        for (int i = 0; i < map.getLength(); i++) {
            XSElementDeclaration ed = (XSElementDeclaration)map.item(i);
            // Abstract declarations are skipped, so they are never offered as root elements.
            if (!ed.getAbstract()) {
                list.add(ed);
            }
        }
        return list;
    }

    public String[] getAvailableRootNamespaces() {
        List namespaces = new ArrayList();
        List list = getRootDeclarations();
        for (int i = 0; i < list.size(); i++) {
            String ns = ((XSElementDeclaration)list.get(i)).getNamespace();
            // Each namespace is kept once, in declaration order. Declarations without a namespace
            // add a null entry.
            if (!namespaces.contains(ns)) {
                namespaces.add(ns);
            }
        }
        return (String[])namespaces.toArray(new String[namespaces.size()]);
    }

    public String[] getAvailableRootElementNames(String rootNS) {
        List names = new ArrayList();
        List list = getRootDeclarations();
        for (int i = 0; i < list.size(); i++) {
            XSElementDeclaration ed = (XSElementDeclaration)list.get(i);
            String ns = ed.getNamespace();
            // The null-safe test lets a null rootNS select the declarations without a namespace.
            if (ns == null ? rootNS == null : ns.equals(rootNS)) {
                names.add(ed.getName());
            }
        }
        return (String[])names.toArray(new String[names.size()]);
    }

    XSElementDeclaration getRootDeclaration(String ns, String name) throws FXModelException {
        // A null name skips the lookup and fails below. For example, when both the namespace and
        // the name are null, the message reads {null}null.
        XSElementDeclaration ed = name != null ? xsModel.getElementDeclaration(name, ns) : null;
        if (ed == null || ed.getAbstract()) {
            throw new FXModelException("The schema declares no root element {" + ns + "}" + name);
        }
        return ed;
    }

    public void newDocument(URL schemaURL) throws FXModelException {
        loadSchema(schemaURL);
        String[] namespaces = getAvailableRootNamespaces();
        // When no usable root exists the namespace is null, and createDocument then fails in
        // getRootDeclaration.
        createDocument(namespaces.length > 0 ? namespaces[0] : null, null);
    }

    public void newDocument(URL schemaURL, String ns) throws FXModelException {
        loadSchema(schemaURL);
        createDocument(ns, null);
    }

    public void newDocument(URL schemaURL, String ns, String name) throws FXModelException {
        loadSchema(schemaURL);
        createDocument(ns, name);
    }

    /**
     * Without a name the first root element of the namespace is taken.
     */
    void createDocument(String ns, String name) throws FXModelException {
        if (name == null) {
            String[] names = getAvailableRootElementNames(ns);
            name = names.length > 0 ? names[0] : null;
        }
        // Registration and child exposure run here only when populateNode reports it built
        // nothing, the same test setNodeSelected uses.
        FToggleNode node = builder.buildElement(getRootDeclaration(ns, name), false);
        if (!builder.populateNode(node)) {
            validator.afterAdding(node);
            Exposer.exposeChildren(node);
        }
        setRootNode(node);
    }

    public List openDocument(URL schemaURL, Document document) throws FXModelException {
        loadSchema(schemaURL);
        Element element = document.getDocumentElement();
        FToggleNode node = builder.buildElement(
            getRootDeclaration(element.getNamespaceURI(), element.getLocalName()), false);
        // loadDocument fills the tree from the DOM and returns the elements it could not place.
        List lost = builder.loadDocument(element, node);
        setRootNode(node);
        return lost;
    }

    public List openDocument(URL schemaURL, URL documentURL) throws FXModelException {
        // The URL's external form becomes the input's system id, so the parser reads from it and
        // resolves relative references against it.
        return openDocument(schemaURL, new InputSource(documentURL.toExternalForm()));
    }

    public List openDocument(URL schemaURL, InputSource source) throws FXModelException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness gives the document element the namespace URI and local name that
            // the root lookup needs.
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(source);
        } catch (Exception e) {
            throw new FXModelException("Cannot read the document: " + e.getMessage(), e);
        }
        return openDocument(schemaURL, document);
    }

    void setRootNode(FToggleNode node) {
        rootNode = node;
        // A new or cleared root always starts unchanged.
        changed = false;
        ChangeEvent event = new ChangeEvent(this);
        // Listeners run synchronously, in the order they were added.
        for (int i = 0; i < listeners.size(); i++) {
            ((ChangeListener)listeners.get(i)).stateChanged(event);
        }
    }

    public void setDocumentChanged(boolean changed) {
        this.changed = changed;
    }

    public URL getSchemaURL() {
        return schemaURL;
    }

    /**
     * Writes the selected nodes as a new DOM document, building the children of selected elements
     * that were never built so their required content is written.
     */
    public Document getDocument() {
        // Null when no document is open. Otherwise each call builds a new DOM.
        if (rootNode == null) {
            return null;
        }
        Document document = new DocumentImpl();
        writeNode(document, document, rootNode);
        return document;
    }

    void writeNode(Document document, Node parent, FToggleNode node) {
        XSRef ref = (XSRef)node.getAssociate();
        Object value = node.getValue();
        // An attribute node sets its value on the enclosing element, or an empty string when the
        // value is null, and writes no children.
        if (ref.isAttribute()) {
            ((Element)parent).setAttributeNS(ref.xsNode.getNamespace(), ref.xsNode.getName(),
                                             value != null ? value.toString() : "");
            return;
        }
        if (ref.isElement()) {
            // Building the children here means a selected element that was never expanded still
            // writes its required content.
            builder.populateNode(node);
            Element element = document.createElementNS(ref.xsNode.getNamespace(), ref.xsNode.getName());
            parent.appendChild(element);
            // Text is written only for element kinds that carry a value, and only when one is set.
            if (ref.hasValue() && value != null) {
                element.appendChild(document.createTextNode(value.toString()));
            }
            // Array and group nodes are not elements, so they pass the same parent on, and their
            // children land in the enclosing element.
            parent = element;
        }
        for (int i = 0; i < node.getRealChildCount(); i++) {
            FToggleNode child = node.getRealChildAt(i);
            // Unselected children are left out, together with everything they contain.
            if (child.isToggleSelected()) {
                writeNode(document, parent, child);
            }
        }
    }

    public void clear() {
        // Clearing also notifies the listeners, with a null root.
        cache.clear();
        xsModel = null;
        schemaURL = null;
        setRootNode(null);
    }

    public FToggleNode getRootNode() {
        return rootNode;
    }

    public TreeViewBuilder getTreeViewBuilder() {
        return builder;
    }

    public boolean populateNode(FToggleNode node) {
        return builder.populateNode(node);
    }

    /**
     * Selecting builds the node's children where needed and registers the node; deselecting, and
     * the radio alternative switched off, unregister it.
     */
    public void setNodeSelected(FToggleNode node, boolean selected) {
        List off = new ArrayList();
        // Radio siblings that are on are gathered before the node changes, so each of them is
        // unregistered and re-exposed afterwards.
        if (selected && node.isToggleRadio() && node.getParent() != null) {
            for (int i = 0; i < node.getParent().getChildCount(); i++) {
                FToggleNode sibling = (FToggleNode)node.getParent().getChildAt(i);
                if (sibling != node && sibling.isToggleRadio() && sibling.isToggleSelected()) {
                    off.add(sibling);
                }
            }
        }
        node.setToggleSelected(selected);
        for (int i = 0; i < off.size(); i++) {
            validator.afterRemoval((FToggleNode)off.get(i));
            Exposer.expose((FToggleNode)off.get(i));
        }
        // A deselected node is unregistered. A selected node is registered here only when
        // populateNode built no children.
        if (!selected) {
            validator.afterRemoval(node);
        } else if (!builder.populateNode(node)) {
            validator.afterAdding(node);
        }
        // Re-exposure runs in both cases so that ancestor summaries follow the change.
        Exposer.expose(node);
        changed = true;
    }

    public String setNodeValue(FToggleNode node, Object value) {
        // A refused value leaves the node, the validator and the changed flag as they were.
        String message = validator.getValidityMessage(node, value);
        if (message != null) {
            return message;
        }
        validator.setNodeValue(node, value);
        Exposer.expose(node);
        changed = true;
        return null;
    }

    public FToggleNode insertInstance(FToggleNode arrayNode, int index) {
        FToggleNode instance = builder.insertInstance(arrayNode, index);
        // A null instance means nothing was added, so the changed flag stays as it was.
        if (instance != null) {
            changed = true;
        }
        return instance;
    }

    public String getNodeMessage(FToggleNode node) {
        // The message comes from the node-info of the schema component behind the node.
        return cache.getCustInfo(((XSRef)node.getAssociate()).xsNode).getMessage();
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }
}
