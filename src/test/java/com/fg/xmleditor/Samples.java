/*
 * Holds the fixed schema and instance document shared by the model and view tests, and a lookup of
 * child nodes by label. Both texts are written to temporary files, because the model opens its
 * schema and document by URL.
 */
package com.fg.xmleditor;

import com.fg.ftreenodes.FToggleNode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

/**
 * A schema and a document that use a namespace, attributes, ID and IDREF, arrays, a choice, a
 * substitution group, an xs:all group and node-info annotations.
 */
class Samples {

    /**
     * Tests rely on these choices: count is xs:int with a node-info message and exposed flag; item
     * allows 1 to 3 instances with an a|b kind attribute defaulting to a. tag carries a required
     * ID, and ref carries a required IDREF and an optional ID. x and y form a choice, and the
     * abstract shape is replaced by circle or square. props is an xs:all with an optional q.
     */
    static final String SCHEMA =
        "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns='urn:t' targetNamespace='urn:t'"
        + " elementFormDefault='qualified'>"
        + "<xs:element name='root'><xs:complexType><xs:sequence>"
        + "<xs:element name='count' type='xs:int'><xs:annotation><xs:appinfo>"
        + "<node-info exposed='true' message='How many'/></xs:appinfo></xs:annotation></xs:element>"
        + "<xs:element name='item' maxOccurs='3'><xs:complexType><xs:simpleContent>"
        + "<xs:extension base='xs:string'><xs:attribute name='kind' default='a'><xs:simpleType>"
        + "<xs:restriction base='xs:string'><xs:enumeration value='a'/><xs:enumeration value='b'/>"
        + "</xs:restriction></xs:simpleType></xs:attribute></xs:extension></xs:simpleContent>"
        + "</xs:complexType></xs:element>"
        + "<xs:element name='tag' minOccurs='0'><xs:complexType>"
        + "<xs:attribute name='id' type='xs:ID' use='required'/></xs:complexType></xs:element>"
        + "<xs:element name='ref' minOccurs='0' maxOccurs='unbounded'><xs:complexType>"
        + "<xs:attribute name='to' type='xs:IDREF' use='required'/><xs:attribute name='id' type='xs:ID'/>"
        + "</xs:complexType></xs:element>"
        + "<xs:choice><xs:element name='x' type='xs:string'/><xs:element name='y' type='xs:string'/></xs:choice>"
        + "<xs:element ref='shape'/>"
        + "<xs:element name='props' minOccurs='0'><xs:complexType><xs:all>"
        + "<xs:element name='p' type='xs:string'/><xs:element name='q' type='xs:string' minOccurs='0'/>"
        + "</xs:all></xs:complexType></xs:element>"
        + "</xs:sequence><xs:attribute name='version' type='xs:string' use='required'/></xs:complexType></xs:element>"
        + "<xs:element name='shape' type='xs:string' abstract='true'/>"
        + "<xs:element name='circle' type='xs:string' substitutionGroup='shape'/>"
        + "<xs:element name='square' type='xs:string' substitutionGroup='shape'/>"
        + "</xs:schema>";

    /**
     * The document picks y over x and square for shape, and lists q before p, which xs:all
     * permits. The second item has no kind, so its default applies, and both refs point to the
     * single ID t1.
     */
    static final String DOCUMENT =
        "<root xmlns='urn:t' version='1'><count>5</count><item kind='b'>one</item><item>two</item>"
        + "<tag id='t1'/><ref to='t1'/><ref to='t1'/><y>why</y><square>4</square>"
        + "<props><q>qq</q><p>pp</p></props></root>";

    /**
     * Each call creates a new temporary file, encoded as UTF-8 and deleted when the JVM exits, and
     * returns its file URL.
     */
    static URL write(String text) throws Exception {
        File file = File.createTempFile("sample", ".xml");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file.toURI().toURL();
    }

    static FXDocumentModelImpl open() throws Exception {
        FXDocumentModelImpl model = new FXDocumentModelImpl();
        // The list of elements that could not be placed, returned by openDocument, is not kept;
        // tests that need it call openDocument themselves.
        model.openDocument(write(SCHEMA), write(DOCUMENT));
        return model;
    }

    /**
     * The first child of node with the label.
     */
    static FToggleNode child(FToggleNode node, String label) {
        for (int i = 0; i < node.getRealChildCount(); i++) {
            // Labels must match exactly, including the spacing and parentheses in array labels
            // such as "array (1...3) of item".
            if (node.getRealChildAt(i).getLabelText().equals(label)) {
                return node.getRealChildAt(i);
            }
        }
        // A missing child fails the calling test with both labels in the message, instead of
        // returning null for the test to trip over later.
        throw new AssertionError("no child " + label + " under " + node.getLabelText());
    }
}
