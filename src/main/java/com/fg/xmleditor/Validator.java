/*
 * Keeps each tree node's validity flag in step with schema checks and with ID/IDREF consistency as
 * nodes are added, removed or edited. The entry points are afterAdding, afterRemoval and
 * setNodeValue. They validate through the node's XSRef and register or unregister ID and IDREF
 * nodes in idMap, which maps each value string to an IDNodes record of the ID nodes and reference
 * nodes sharing that value. IDNodes sets validity flags itself: duplicate IDs become invalid, and
 * a reference is invalid while no ID with its value exists. getValidityMessage checks a proposed
 * value against the same map without changing anything.
 */
package com.fg.xmleditor;

import com.fg.ftreenodes.FToggleNode;
import com.fg.ftreenodes.ListParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class Validator implements Common {

    /**
     * Keys are value strings from getVal, so nodes with a null value share the key "". Only
     * removeID deletes an entry, and only once it holds no ID and no reference.
     */
    HashMap idMap = new HashMap();
    /**
     * Distinct ID values, inserted at the position getIndexOfID computes so the list stays sorted;
     * a value enters with its first ID node and leaves with its last.
     */
    ListParams idList = new ListParams(11);
    
    class IDNodes {
        ArrayList idNodes = new ArrayList();
        HashSet refNodes = new HashSet();
        
        /**
         * Re-adding a node it already holds does nothing. The first ID node for a value publishes
         * the value to idList and revalidates any references that were waiting for it.
         */
        public void addID(FToggleNode node) {
            if (idNodes.contains(node)) {
                return;
            }
            idNodes.add(node);
            if (idNodes.size() == 1) {  // single ID (valid)
                String id = getVal(node);
                idList.add(getIndexOfID(id), id);
                if (refNodes.size() > 0) {
                    Iterator it = refNodes.iterator();
                    while (it.hasNext()) {
                        FToggleNode refNode = (FToggleNode)it.next();
                        refNode.setNodeValidity(true);  // remove invalid flag
                    }
                }
            } else {  // multiple IDs (invalid)
                node.setNodeValidity(false);
                // Only at exactly two is the earlier node flipped to invalid. A third or later ID
                // only flags itself, since the first two are already flagged.
                if (idNodes.size() == 2) {  // earlier ID changes to invalid too
                    ((FToggleNode)idNodes.get(0)).setNodeValidity(false);
                }
            }
        }
        
        /**
         * Ignores nodes it does not hold. When the last ID goes, the value leaves idList and all
         * references to it become invalid.
         */
        public void removeID(FToggleNode node) {
            if (!idNodes.remove(node)) {
                return;
            }
            
            if (idNodes.size() == 0) {  // no ID
                String id = getVal(node);
                idList.remove(id);
                if (refNodes.size() > 0) {
                    Iterator it = refNodes.iterator();
                    while (it.hasNext()) {
                        FToggleNode refNode = (FToggleNode)it.next();
                        refNode.setNodeValidity(false);
                    }
                }
            } else if (idNodes.size() == 1) {  // single ID (valid) left
                ((FToggleNode)idNodes.get(0)).setNodeValidity(true);  // remove invalid flag
            }
        }
        
        public int getIDCount() {
            return idNodes.size();
        }
        
        public boolean containsIDNode(FToggleNode node) {
            return idNodes.contains(node);
        }
        
        /**
         * A reference is flagged invalid only if no ID exists yet. Otherwise the validity the
         * caller has already set stands.
         */
        public void addIDREF(FToggleNode node) {
            refNodes.add(node);
            if (idNodes.size() == 0) {  // no ID node for this reference yet
                node.setNodeValidity(false);
            }
        }
        
        public void removeIDREF(FToggleNode node) {
            refNodes.remove(node);
        }
        
        public int getIDREFCount() {
            return refNodes.size();
        }
    }
    
    
    public void clear() {  // clear ID map and ID list
        idMap.clear();
        idList.clear();
    }
    

    protected static XSRef getXSRef(FToggleNode fNode) {
        return (XSRef)fNode.getAssociate();
    }
    
    /**
     * XSRef.validate returns null when the value passes and a message string otherwise, as
     * getValidityMessage also relies on.
     */
    protected boolean isValid(FToggleNode node) {
        if (getXSRef(node).validate(node.getValue()) == null) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns the index where the specified ID will be inserted into the sorted ID list.
     */
    int getIndexOfID(String id) {
        // Lower-bound binary search: it returns the index of the first entry not less than id, or
        // the list size. For [b, d, f] and "e", the end checks pass, then k = 1 ("d") sets i = 1,
        // the loop stops, and 2 is returned. An equal entry yields its own index.
        int j = idList.size() - 1;
        if (j < 0) {
            return 0;
        }
        int cmp = id.compareTo((String)idList.get(0));
        if (cmp <= 0) {
            return 0;
        }
        cmp = id.compareTo((String)idList.get(j));
        if (cmp == 0) {
            return j;
        }
        if (cmp > 0) {
            return j + 1;
        }
        int i = 0;  // idList(i) < id < idList(j), j - i > 1
        while (j - i > 1) {
            int k = (i + j) / 2;  // i < k < j
            cmp = id.compareTo((String)idList.get(k));
            if (cmp <= 0) {
                j = k;
            } else {
                i = k;
            }
        }

        return j;
    }
    
    /**
     * Returns node value as String, or an empty String if the value is null.
     */
    String getVal(FToggleNode node) {
        Object value = node.getValue();
        return value != null ? value.toString() : "";
    }
    
    /**
     * Adds the value of a valid ID node to the ID map.
     */
    void addID(FToggleNode node) {
        // The map is keyed by the node's current value, so this must run after the value is set,
        // and removal must happen before the value changes.
        String id = getVal(node);
        IDNodes nodes = (IDNodes)idMap.get(id);
        if (nodes == null) {
            nodes = new IDNodes();
            idMap.put(id, nodes);
        }
        nodes.addID(node);
    }
    
    /**
     * Removes an ID node from the ID map.
     */
    void removeID(FToggleNode node) {
        String id = getVal(node);
        IDNodes nodes = (IDNodes)idMap.get(id);
        if (nodes != null) {
            nodes.removeID(node);
            // References waiting for an ID keep the entry alive even when no ID nodes remain.
            if(nodes.getIDCount() == 0 && nodes.getIDREFCount() == 0) {
                idMap.remove(id);
            }
        }
    }
    
    /**
     * Adds the value of a valid IDREF node to the ID map.
     */
    void addIDREF(FToggleNode node) {
        String id = getVal(node);
        IDNodes nodes = (IDNodes)idMap.get(id);
        if (nodes == null) {
            nodes = new IDNodes();
            idMap.put(id, nodes);
        }
        nodes.addIDREF(node);
    }
    
    /**
     * Removes an IDREF node from the ID map.
     */
    void removeIDREF(FToggleNode node) {
        String id = getVal(node);
        IDNodes nodes = (IDNodes)idMap.get(id);
        if (nodes != null) {
            nodes.removeIDREF(node);
        }
    }
    
    /**
     * Registration happens only for schema-valid nodes, then recurses into toggle-selected
     * children. The early return also skips all children of the flagged empty node.
     */
    public void afterAdding(FToggleNode node) {

        // a node flagged 64 that allows children but has none is invalid
        if (getXSRef(node).in(64) && node.getAllowsChildren() && node.getRealChildCount() == 0) {
            node.setNodeValidity(false);
            return;
        }
        
        boolean valid = isValid(node);
        node.setNodeValidity(valid);
        
        if (valid) {  // only valid ID and IDREF nodes are registered
            if (node.getFlag(ID_FLAG)) {
                addID(node);
            } else if (node.getFlag(IDREF_FLAG)) {
                addIDREF(node);
            }
        }
        
        int n = node.getRealChildCount();
        for (int i = 0; i < n; i++) {
            FToggleNode child = (FToggleNode)node.getRealChildAt(i);
            if (child.isToggleSelected()) {
                afterAdding(child);
            }
        }

    }

    /**
     * Unregisters without checking validity; nodes that were never registered (for example,
     * schema-invalid ones) fall through as no-ops in removeID and IDNodes.removeID.
     */
    public void afterRemoval(FToggleNode node) {
        
        if (node.getFlag(ID_FLAG)) {
            removeID(node);
        } else if (node.getFlag(IDREF_FLAG)) {
            removeIDREF(node);
        }

        int n = node.getRealChildCount();
        for (int i = 0; i < n; i++) {
            FToggleNode child = (FToggleNode)node.getRealChildAt(i);
            if (child.isToggleSelected()) {
                afterRemoval(child);
            }
        }
        
    }
    
    /**
     * The node must leave the map under its old value before setValue, or removeID would look up
     * the new key and leave a stale entry behind.
     */
    public void setNodeValue(FToggleNode node, Object newValue) {
        
        if (node.getFlag(ID_FLAG)) {
            removeID(node);
        } else if (node.getFlag(IDREF_FLAG)) {
            removeIDREF(node);
        }

        node.setValue(newValue);
        boolean valid = isValid(node);
        // Validity is set before registering, so a duplicate found by addID can still override it
        // to false.
        node.setNodeValidity(valid);

        if (valid) {  // only valid ID and IDREF nodes are registered
            if (node.getFlag(ID_FLAG)) {
                addID(node);
            } else if (node.getFlag(IDREF_FLAG)) {
                addIDREF(node);
            }
        }
    }
    
    /**
     * Returns the number of ID nodes currently registered for the value, or 0 if none.
     */
    int getIDCount(Object value) {
        String id = value != null ? value.toString() : "";
        IDNodes nodes = (IDNodes)idMap.get(id);
        return nodes != null ? nodes.getIDCount() : 0;
    }
    
    /**
     * Previews the message a proposed value would cause, without registering it; null means
     * acceptable.
     */
    public String getValidityMessage(FToggleNode node, Object value) {
        
        String message = getXSRef(node).validate(value);
        if (message != null) {
            return message;
        }

        if (node.getFlag(ID_FLAG)) {
            String id = value != null ? value.toString() : "";
            IDNodes nodes = (IDNodes)idMap.get(id);
            if (nodes != null) {
                // A value is unique if it has no ID nodes, or only this node. If node is already
                // the sole ID for "x", proposing "x" passes, but for any other node it fails.
                if (nodes.getIDCount() > 1 || nodes.getIDCount() == 1 && !nodes.containsIDNode(node)) {
                    return "ID value has to be unique";
                }
            }
        }
        
        if (node.getFlag(IDREF_FLAG)) {
            String id = value != null ? value.toString() : "";
            IDNodes nodes = (IDNodes)idMap.get(id);
            if (nodes == null || nodes.getIDCount() == 0) {
                return "ID value for the reference is not found";
            }
        }

        return null;
    }

    public ListParams getIDList() {
        return idList;
    }
    
}
