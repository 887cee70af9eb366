/*
 * Holds per-node customisation parsed from annotations: a tri-state exposed value, an editor that
 * is either a loaded Class or an id string, params and a message. CacheStore fills the
 * package-private fields directly.
 */
package com.fg.xmleditor;

import com.fg.ftreenodes.Params;

public class CustInfo {

  /**
   * NULL means unspecified, which lets a declaration inherit its type's exposed value during
   * merging.
   */
  static final short TRUE  =  1;
  static final short FALSE =  0;
  static final short NULL  = -1;

  short exposed = CustInfo.NULL;
  Object editor = null;
  Params params = null;
  String message = null;

  /**
   * Only an explicit TRUE counts; NULL reads as not exposed.
   */
  public boolean isExposed() {
    if (this.exposed == CustInfo.TRUE) {
      return true;
    } else {
      return false;
    }
  }

  public Object getEditorClassOrId() {
    return editor;
  }

  /**
   * Substitutes Params.empty for null.
   */
  public Params getParams() {
    return (params != null) ? params : Params.empty;
  }

  public String getMessage() {
    return message;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    if (editor instanceof Class) {
      sb.append("editor-class="+((Class)editor).getName()+"\n");
    } else if (editor != null) {
      sb.append("external-editor="+editor+"\n");
    }
    sb.append("exposed="+isExposed()+"\n");
    sb.append("message="+getMessage()+"\n");
    Params params = getParams();
    if (params != null)  {
      sb.append("Map="+params.getMap()+"\n");
      sb.append("List="+params.getList());
    }
    return sb.toString();
  }
}
