/*
 * Builds summary text for toggle-tree nodes from their exposed descendants. expose climbs from an
 * exposed node to its nearest non-exposed ancestor and recomputes the summary there.
 * exposeChildren applies the same recomputation bottom-up over a whole subtree.
 */
package com.fg.xmleditor;

import com.fg.ftreenodes.FToggleNode;

public class Exposer implements Common {

  /**
   * Joins each selected exposed child as name, name=value or name.path, and puts braces around the
   * result when there is more than one part. The unbraced result becomes this node's value only
   * when the node has no value of its own. For example, child a holding "1" plus childless b
   * without a value yields {a="1", b}, and the parent's stored value is a="1", b.
   */
  static String doExposure(FToggleNode parent) {
    int count = 0;
    String result = "";
    for (int i=0; i<parent.getRealChildCount(); i++) {
      FToggleNode child = (FToggleNode)parent.getRealChildAt(i);
      if (child.getFlag(Exposer.EXPOSED_FLAG) && child.isToggleSelected()) {
        count++;
        String childValue = doExposure(child);
        XSRef ref = (XSRef)child.getAssociate();
        if (ref.isElement() || ref.isAttribute()) {
          String prefix = ref.xsNode.getName();
          if (childValue.length() == 0) {
            childValue = prefix;
          } else if (childValue.startsWith("\"")) {
            childValue = prefix+"="+childValue;
          } else {
            childValue = prefix+"."+childValue;
          }
        }
        if (count == 1) {
          result = childValue;
        } else {
          result += ", "+childValue;
        }
      }
    }
    FToggleNode subst = (FToggleNode)parent.getSubstituteNode();
    XSRef ref = (XSRef)subst.getAssociate();
    if (!ref.hasValue()) {
      parent.setValue(result);
    } else {
      String value = "\""+parent.getValue()+"\"";
      count++;
      if (result.length() == 0) {
        result = value;
      } else {
        result = value+", "+result;
      }
    }
    if (count <= 1) {
      return result;
    } else {
      return "{"+result+"}";
    }
  }

  /**
   * Post-order walk that returns the node's own flag. A non-exposed node is therefore recomputed
   * when at least one direct child carries the exposed flag.
   */
  public static boolean exposeChildren(FToggleNode parent) {
    boolean parentExposed = parent.getFlag(Exposer.EXPOSED_FLAG);
    boolean childrenExposed = false;
    for (int i=0; i<parent.getRealChildCount(); i++) {
      FToggleNode child = (FToggleNode)parent.getRealChildAt(i);
      boolean childExposed = exposeChildren(child);
      childrenExposed |= childExposed;
    }
    if (!parentExposed && childrenExposed) {
      doExposure(parent);
    }
    return parentExposed;
  }

  /**
   * Does nothing for a non-exposed node, or when every ancestor is exposed.
   */
  public static void expose(FToggleNode fNode) {
    if (!fNode.getFlag(Exposer.EXPOSED_FLAG)) {
      return;
    }
    while (fNode != null && fNode.getFlag(Exposer.EXPOSED_FLAG)) {
      fNode = (FToggleNode)fNode.getParent();
    }
    if (fNode != null) {
      doExposure(fNode);
    }
  }
}
