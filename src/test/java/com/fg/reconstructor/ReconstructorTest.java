/*
 * Tests how RGroup content models built from RSequence, RChoice and RElement (each with min and
 * max occurs) match a list of DOM elements. A match is returned as trails, one per matched
 * element, which text() prints as an index.occur pair per level. The tests cover element order,
 * nesting, unmatched input, namespace mismatch, the option-depth limit on the search, and the
 * indented toString form.
 */
package com.fg.reconstructor;

import static org.junit.Assert.assertEquals;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReconstructorTest {

    /**
     * Used as the max occurs of unbounded items.
     */
    static final int MAX = Integer.MAX_VALUE;

    /**
     * Elements named by the letters of names, in the namespace ns.
     */
    static Element[] elements(String ns, String names) throws Exception {
        // All elements come from one fresh namespace-aware document, and each letter of names
        // becomes one element.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().newDocument();
        Element[] elements = new Element[names.length()];
        for (int i = 0; i < elements.length; i++) {
            elements[i] = document.createElementNS(ns, names.substring(i, i + 1));
        }
        return elements;
    }

    /**
     * Each trail as index.occur per level, below the head.
     */
    static String text(Trail[] trails) {
        String text = "";
        for (int i = 0; i < trails.length; i++) {
            TrailItem[] items = trails[i].getTrailItems();
            // Item 0 is the head and is skipped. Levels are joined by "/" and trails by a space,
            // and trim drops the last space; for example, items head, (1,1) give "1.1".
            for (int j = 1; j < items.length; j++) {
                text += items[j].getIndex() + "." + items[j].getOccur() + (j + 1 < items.length ? "/" : " ");
            }
        }
        return text.trim();
    }

    @Test
    public void trailsFollowElementOrder() throws Exception {
        RGroup model = new RSequence(1, 1).add(new RElement("a", null, 1, 1))
            .add(new RElement("b", null, 0, MAX)).add(new RElement("c", null, 0, 1));
        // The a is item 0, the two b's are occurrences 0 and 1 of item 1, and the c is item 2.
        assertEquals("0.0 1.0 1.1 2.0", text(model.getTrails(elements(null, "abbc"), 100)));
    }

    @Test
    public void choiceInsideUnboundedSequence() throws Exception {
        RGroup model = new RSequence(1, 1).add(new RSequence(0, MAX).add(
            new RChoice(1, 1).add(new RElement("x", "urn:t", 1, 1)).add(new RElement("y", "urn:t", 1, 1))));
        // The y is occurrence 1 of the inner sequence, occurrence 0 of the choice, and alternative
        // 1 of that choice.
        assertEquals("0.0/0.0/0.0 0.1/0.0/1.0 0.2/0.0/0.0", text(model.getTrails(elements("urn:t", "xyx"), 100)));
    }

    @Test
    public void unmatchedElementsGetNoTrail() throws Exception {
        RGroup twoA = new RSequence(1, 1).add(new RElement("a", null, 2, 2));
        // Two a's are required but only one is given, so nothing matches.
        assertEquals(0, twoA.getTrails(elements(null, "a"), 100).length);
        RGroup ab = new RSequence(1, 1).add(new RElement("a", null, 1, 1)).add(new RElement("b", null, 1, 1));
        // The trailing z gets no trail, but a and b still match.
        assertEquals("0.0 1.0", text(ab.getTrails(elements(null, "abz"), 100)));
        // A namespace mismatch in either direction yields no trails.
        assertEquals(0, ab.getTrails(elements("urn:t", "ab"), 100).length);
        RGroup nsA = new RSequence(1, 1).add(new RElement("a", "urn:t", 1, 1));
        assertEquals(0, nsA.getTrails(elements(null, "a"), 100).length);
    }

    @Test
    public void optionDepthLimitsTheSearch() throws Exception {
        RGroup model = new RSequence(1, 1).add(new RElement("a", null, 0, MAX))
            .add(new RElement("a", null, 1, 1)).add(new RElement("b", null, 1, 1));
        assertEquals("0.0 1.0 2.0", text(model.getTrails(elements(null, "aab"), 100)));
        // With depth 100 the first a goes to the optional item and the second to the required one.
        // With depth 1 no match is found.
        assertEquals(0, model.getTrails(elements(null, "aab"), 1).length);
    }

    @Test
    public void asTextIndentsNestedItems() {
        RGroup model = new RSequence(1, 1).add(new RElement("a", null, 0, 1))
            .add(new RChoice(1, 2).add(new RElement("b", null, 1, 1)));
        // Each line holds the group kind or element name with (min..max), indented two spaces per
        // level.
        assertEquals("Sequence (1..1)\n  a (0..1)\n  Choice (1..2)\n    b (1..1)\n", model.toString());
    }
}
