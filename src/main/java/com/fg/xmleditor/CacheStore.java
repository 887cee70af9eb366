/*
 * Precomputes and caches editor customisation data and content-model trees from a Xerces schema
 * model. init clears every cache, fills the substitution-group map first, then walks each
 * non-abstract global element declaration through its content, building CustInfo for elements,
 * attributes and types. Complex types with element content also get an RSequence tree. The
 * substitution map must exist before trees are built, because an element particle that heads a
 * group expands into a choice of the group's members. CustInfo comes from an annotation's
 * appinfo/node-info element, merged with enumeration values from simple types. The four maps stay
 * shared state for the public getters until the next init or clear.
 */
package com.fg.xmleditor;

import com.fg.ftreenodes.ListParams;
import com.fg.ftreenodes.MapParams;
import com.fg.ftreenodes.Params;
import com.fg.reconstructor.RChoice;
import com.fg.reconstructor.RElement;
import com.fg.reconstructor.RGroup;
import com.fg.reconstructor.RItem;
import com.fg.reconstructor.RSequence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.impl.xs.psvi.StringList;
import org.apache.xerces.impl.xs.psvi.XSAnnotation;
import org.apache.xerces.impl.xs.psvi.XSAttributeDeclaration;
import org.apache.xerces.impl.xs.psvi.XSAttributeUse;
import org.apache.xerces.impl.xs.psvi.XSComplexTypeDefinition;
import org.apache.xerces.impl.xs.psvi.XSConstants;
import org.apache.xerces.impl.xs.psvi.XSElementDeclaration;
import org.apache.xerces.impl.xs.psvi.XSModel;
import org.apache.xerces.impl.xs.psvi.XSModelGroup;
import org.apache.xerces.impl.xs.psvi.XSNamedMap;
import org.apache.xerces.impl.xs.psvi.XSObject;
import org.apache.xerces.impl.xs.psvi.XSObjectList;
import org.apache.xerces.impl.xs.psvi.XSParticle;
import org.apache.xerces.impl.xs.psvi.XSSimpleTypeDefinition;
import org.apache.xerces.impl.xs.psvi.XSTerm;
import org.apache.xerces.impl.xs.psvi.XSTypeDefinition;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CacheStore implements Common {

  /**
   * Keys are schema components (element and attribute declarations, type definitions). A value may
   * be the shared emptyInfo when an annotation yields nothing.
   */
  HashMap custInfoMap = new HashMap();
    // {XSElemDecl, XSAttrDecl} -> CustInfo
    // XSTypeDefinition -> CustInfo
  HashMap enumMap = new HashMap();
    // XSSimpleTypeDefinition -> ListParams
  HashMap substMap = new HashMap();
    // XSElementDecl -> List<XSElemDecl>
  HashMap reconstrMap = new HashMap();
    // XSComplexTypeDefinition -> RSequence

  static CustInfo emptyInfo = new CustInfo();

  /**
   * Supplies the ID list for IDREF-typed values and is cleared together with the caches.
   */
  Validator validator;

  public CacheStore(Validator validator) {
      this.validator = validator;
  }

  /**
   * init calls this before rebuilding, so components from a previous model never linger in the
   * maps.
   */
  public void clear() {
    custInfoMap.clear();
    enumMap.clear();
    substMap.clear();
    reconstrMap.clear();
    validator.clear();
  }

  /**
   * Builds the tree at most once per complex type and skips simple-content types, already-built
   * types and types whose particle yields nothing. The root is normalised to a 1..1 RSequence so
   * getRTree can cast it. For example, a choice particle with maxOccurs 3 is wrapped as
   * RSequence(1,1) holding that RChoice, while a plain 1..1 sequence is stored as is.
   */
  protected void buildRTree(XSComplexTypeDefinition ctd) {
    if (ctd.getSimpleType() != null) {
      return;
    }
    if (reconstrMap.containsKey(ctd)) {
      return;
    }
    XSParticle particle = ctd.getParticle();
    if (particle == null) {
      return;
    }
    RItem rItem = buildRItem(particle);
    if (rItem == null) {
      return;
    }
    RItem head;
    if (rItem instanceof RSequence && rItem.getMinOccurs() == 1 && rItem.getMaxOccurs() == 1) {
      head = rItem;
    } else {
      head = new RSequence(1, 1).add(rItem);
    }
    reconstrMap.put(ctd, head);
  }

  /**
   * Dispatches on the particle's term. Any other term kind returns null, and callers drop null
   * items from the tree.
   */
  RItem buildRItem(XSParticle particle) {
    XSTerm term = particle.getTerm();
    if (term instanceof XSElementDeclaration) {
      return buildRItem(particle, (XSElementDeclaration)term);
    } else if (term instanceof XSModelGroup) {
      return buildRItem(particle, (XSModelGroup)term);
    } else {
      return null;
    }
  }

  /**
   * Unbounded maxOccurs becomes Integer.MAX_VALUE. A particle with maxOccurs 0, or with maxOccurs
   * below minOccurs, yields null.
   */
  RItem buildRItem(XSParticle particle, XSElementDeclaration ed) {
    int minOccurs = particle.getMinOccurs();
    int maxOccurs = particle.getMaxOccursUnbounded() ? Integer.MAX_VALUE : particle.getMaxOccurs();

    if (maxOccurs <= 0 || maxOccurs < minOccurs) {
      return null;
    }
    // substMap has an entry only when ed heads a substitution group. The element then becomes a
    // choice of each member at 1..1, and the particle's occurrence range is moved onto the choice.
    List substList = (List)substMap.get(ed);
    if (substList == null) {
      return new RElement(ed.getName(), ed.getNamespace(), minOccurs, maxOccurs);
    } else {
      RChoice rGroup = new RChoice(minOccurs, maxOccurs);
      for (int i = 0; i < substList.size(); i++) {
        XSElementDeclaration substEd = (XSElementDeclaration)substList.get(i);
        rGroup.add(new RElement(substEd.getName(), substEd.getNamespace(), 1, 1));
      }
      return rGroup;
    }
  }

  /**
   * Only sequence and choice compositors are mapped; any other compositor returns null. Child
   * particles that yield null are skipped. A group left with no items returns null, so it
   * disappears from its parent instead of adding an empty group.
   */
  RItem buildRItem(XSParticle particle, XSModelGroup mg) {
    int minOccurs = particle.getMinOccurs();
    int maxOccurs = particle.getMaxOccursUnbounded() ? Integer.MAX_VALUE : particle.getMaxOccurs();

    if (maxOccurs <= 0 || maxOccurs < minOccurs) {
      return null;
    }
    RGroup rGroup;
    if (mg.getCompositor() == XSModelGroup.COMPOSITOR_SEQUENCE) {
      rGroup = new RSequence(minOccurs, maxOccurs);
    } else if (mg.getCompositor() == XSModelGroup.COMPOSITOR_CHOICE) {
      rGroup = new RChoice(minOccurs, maxOccurs);
    } else {
      return null;
    }
    XSObjectList particles = mg.getParticles();
    int size = particles.getLength();
    for (int i=0; i<size; i++) {
      RItem rItem = buildRItem((XSParticle)particles.item(i));
      if (rItem != null) {
        rGroup.add(rItem);
      }
    }
    if (rGroup.getItemCount() == 0) {
      return null;
    } else {
      return rGroup;
    }
  }

  /**
   * Trims and maps blank text to null, so absent attributes (empty strings from getAttribute) read
   * as unset. For example, "  x " becomes "x" and "   " becomes null.
   */
  String norm(String s) {
    s = s.trim();
    if (s == null || s.length() == 0) {
      return null;
    } else {
      return s;
    }
  }

  /**
   * Reads customisation from a node-info element. The exposed attribute counts only when it is
   * exactly "true" or "false"; any other value stays NULL. If exposed, editor-class, editor-id and
   * message are all unset, the shared emptyInfo is returned at once and param and message children
   * are not read.
   */
  CustInfo get_custInfo(Element element) {
    String editorClassName = norm(element.getAttribute(EDITOR_CLASS));
    String editorId = norm(element.getAttribute(EDITOR_ID));
    String message = norm(element.getAttribute(MESSAGE));

    short exposed = CustInfo.NULL;
    String sExposed = element.getAttribute(EXPOSED);
    if (TRUE.equals(sExposed)) {
      exposed = CustInfo.TRUE;
    } else if (FALSE.equals(sExposed)) {
      exposed = CustInfo.FALSE;
    }

    if (exposed == CustInfo.NULL && editorClassName == null && editorId == null && message == null)
    {
      return emptyInfo;
    }

    Params params = null;

    ListParams listParams = null;
    MapParams mapParams = null;

    // Only direct param and message children are examined. A param's text nodes are trimmed and
    // the non-empty pieces are joined with newlines. A param with no text is skipped entirely.
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
      switch (node.getNodeType()) {
      case Node.ELEMENT_NODE:
        Element childElement = (Element)node;
        if (PARAM.equals(childElement.getLocalName())) {
          String name = norm(childElement.getAttribute(NAME));

          String value = null;

          for (Node childNode = childElement.getFirstChild(); 
               childNode != null; 
               childNode = childNode.getNextSibling())
          {
            switch (childNode.getNodeType()) {
            case Node.TEXT_NODE:
              String s = childNode.getNodeValue().trim();
              if (s.length() > 0) {
                if (value == null) {
                  value = s;
                } else {
                  value += "\n" + s;
                }
              }
              break;
            default:
              break;
            }
          }
          if (value == null) {
            continue;
          }
          // Unnamed params collect in document order in a list; named ones go into the map by
          // name.
          if (name == null) {
            if (listParams == null) {
              listParams = new ListParams(11);
            }
            listParams.add(value);
          } else {
            if (mapParams == null) {
              mapParams = new MapParams();
            }
            mapParams.put(name, value);
          }
        } else if (MESSAGE.equals(childElement.getLocalName())) {
          // Message child text is appended after any message attribute value, separated by
          // newlines.
          for (Node childNode = childElement.getFirstChild(); 
               childNode != null; 
               childNode = childNode.getNextSibling())
          {
            switch (childNode.getNodeType()) {
            case Node.TEXT_NODE:
              String s = childNode.getNodeValue().trim();
              if (s.length() > 0) {
                if (message == null) {
                  message = s;
                } else {
                  message += "\n" + s;
                }
              }
              break;
            default:
              break;
            }
          }
        }
        break;
      default:
        break;
      }
    }

    // When both kinds exist, the list is stored in the map under the null key, so one Params
    // object carries both. Otherwise whichever exists is used, or null when there are none.
    if (listParams != null) {
      listParams.trimToSize();
    }
    if (mapParams != null) {
      if (listParams != null) {
        mapParams.put(null, listParams);
      }
      params = mapParams;
    } else {
      params = listParams;
    }

    CustInfo info = new CustInfo();

    // editor-id takes precedence over editor-class. The class is loaded through the context class
    // loader, and any failure to load it leaves editor null.
    if (editorId != null) {
      info.editor = editorId;
    } else if (editorClassName != null) {
      try {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        info.editor = loader.loadClass(editorClassName);
      } catch (Throwable e) {
      }
    }
    info.params = params;
    info.message = message;
    info.exposed = exposed;
    return info;
  }

  /**
   * Returns the first direct child element with that local name, or null when there is none.
   * Deeper descendants are not searched.
   */
  Element getChildElement(Element parent, String name) {
    Node node;
    for (node = parent.getFirstChild();
         node != null && (node.getNodeType() != Node.ELEMENT_NODE || !name.equals(node.getLocalName()));
         node = node.getNextSibling());
    return (Element)node;
  }

  /**
   * Serialises the annotation into a new Xerces DOM document, then descends from the document
   * element to the first appinfo child and its first node-info child. Any failed or missing step
   * yields emptyInfo.
   */
  CustInfo get_custInfo(XSAnnotation annotation) {
    Document doc = new DocumentImpl();
    if (!annotation.writeAnnotation(doc, XSAnnotation.W3C_DOM_DOCUMENT)) {
      return emptyInfo;
    }
    Element element = doc.getDocumentElement();
    if (element == null) {
      return emptyInfo;
    }
    element = getChildElement(element, APPINFO);
    if (element == null) {
      return emptyInfo;
    }
    element = getChildElement(element, NODE_INFO);
    if (element == null) {
      return emptyInfo;
    }
    return get_custInfo(element);
  }

  /**
   * For the built-in schema IDREF type, the validator's ID list is fetched on every call instead
   * of being cached. Other types return their lexical enumeration values, cached per type in
   * enumMap, or null when the type has no enumeration.
   */
  ListParams getListParams(XSSimpleTypeDefinition std) {
    if (IDREF.equals(std.getName()) && SCHEMA_NS.equals(std.getNamespace())) {
      return validator.getIDList();
    }
    StringList lexicalEnumeration = std.getLexicalEnumeration();
    if (lexicalEnumeration == null) {
      return null;
    }
    ListParams listParams = (ListParams)enumMap.get(std);
    if (listParams != null) {
      return listParams;
    }
    int n = lexicalEnumeration.getLength();
    listParams = new ListParams(n);
    for (int i=0; i<n; i++) {
      listParams.add(lexicalEnumeration.item(i));
    }
    enumMap.put(std, listParams);
    return listParams;
  }

  /**
   * Per-type info, cached in custInfoMap. For a complex type with element content it also triggers
   * buildRTree; that is the only call site, so trees exist only for types reached here. Only the
   * first annotation is read. When neither an annotation nor an enumeration exists the result is
   * null, and null is not cached, so such lookups are recomputed each time.
   */
  CustInfo get_custInfo(XSTypeDefinition td) {
    CustInfo info = (CustInfo)custInfoMap.get(td);
    if (info != null) {
      return info;
    }
    XSSimpleTypeDefinition std = null;
    XSAnnotation annot = null;
    if (td instanceof XSSimpleTypeDefinition) {
      std = (XSSimpleTypeDefinition)td;
      XSObjectList list = std.getAnnotations();
      if (list != null && list.getLength() > 0) {
        annot = (XSAnnotation)list.item(0);
      }
    } else if (td instanceof XSComplexTypeDefinition) {
      XSComplexTypeDefinition ctd = (XSComplexTypeDefinition)td;
      std = ctd.getSimpleType();
      if (std == null) {
        buildRTree(ctd);
      }
      XSObjectList list = ctd.getAnnotations();
      if (list != null && list.getLength() > 0) {
        annot = (XSAnnotation)list.item(0);
      }
    }
    ListParams listParams = null;
    if (std != null) {
      listParams = getListParams(std);
    }
    if (annot != null) {
      info = get_custInfo(annot);
    }
    if (listParams != null) {
      // emptyInfo is shared by many nodes and must not be modified, so a fresh CustInfo takes its
      // place before params are attached.
      if (info == null || info == emptyInfo) {
        info = new CustInfo();
      }
      // With map params, the enumeration list goes under the null key and replaces any unnamed
      // params list taken from the annotation.
      if (info.params instanceof MapParams) {
        ((MapParams)info.params).put(null, listParams);
      } else {
        info.params = listParams;
      }
    }
    if (info != null) {
      custInfoMap.put(td, info);
    }
    return info;
  }

  /**
   * Merges a declaration's own annotation with its type's info. If either side is null or empty,
   * the other is returned as is, possibly null. Otherwise the declaration's exposed, editor and
   * message win, falling back field by field to the type's values. nodeInfo is a new object built
   * from the annotation, so mutating it leaves the cached type info unchanged.
   */
  CustInfo get_custInfo(XSObject xsNode, XSAnnotation annot, XSTypeDefinition td) {
    CustInfo nodeInfo = null;
    if (annot != null) {
      nodeInfo = get_custInfo(annot);
    }
    CustInfo typeInfo = get_custInfo(td);
    if (typeInfo == null || typeInfo == emptyInfo) {
      return nodeInfo;
    }
    if (nodeInfo == null || nodeInfo == emptyInfo) {
      return typeInfo;
    }
    nodeInfo.exposed = 
      nodeInfo.exposed != CustInfo.NULL ? nodeInfo.exposed : typeInfo.exposed;
    nodeInfo.editor = nodeInfo.editor != null ? nodeInfo.editor : typeInfo.editor;
    nodeInfo.message = nodeInfo.message != null ? nodeInfo.message : typeInfo.message;

    // When the declaration has its own params, the type's params are not copied. Only the type's
    // enumeration list is reattached. For example, param name="size" on an attribute of enum type
    // {a,b} gives a map with size and null mapped to [a,b].
    if (nodeInfo.params == null) {
      nodeInfo.params = typeInfo.params;
    } else {
      XSSimpleTypeDefinition std = null;
      if (td instanceof XSSimpleTypeDefinition) {
        std = (XSSimpleTypeDefinition)td;
      } else if (td instanceof XSComplexTypeDefinition) {
        std = ((XSComplexTypeDefinition)td).getSimpleType();
      }
      ListParams listParams = null;
      if (std != null) {
        listParams = getListParams(std);
      }
      if (listParams != null) {
        if (nodeInfo.params instanceof MapParams) {
          ((MapParams)nodeInfo.params).put(null, listParams);
        } else {
          nodeInfo.params = listParams; 
        }
      }
    }
    return nodeInfo;
  }

  /**
   * Stores at most one entry per declaration. A declaration with no customisation stores nothing,
   * and getCustInfo then answers emptyInfo for it.
   */
  void buildCustInfo(XSElementDeclaration ed) {
    if (custInfoMap.containsKey(ed)) {
      return;
    }
    XSAnnotation annot = ed.getAnnotation();
    XSTypeDefinition td = ed.getTypeDefinition();
    CustInfo info = get_custInfo(ed, annot, td);
    if (info != null) {
      custInfoMap.put(ed, info);
    }
  }

  /**
   * Same as the element case, keyed by the attribute declaration.
   */
  void buildCustInfo(XSAttributeDeclaration ad) {
    if (custInfoMap.containsKey(ad)) {
      return;
    }
    XSAnnotation annot = ad.getAnnotation();
    XSTypeDefinition td = ad.getTypeDefinition();
    CustInfo info = get_custInfo(ad, annot, td);
    if (info != null) {
      custInfoMap.put(ad, info);
    }
  }

  /**
   * Visits every particle of the group in order, recursing through nested groups.
   */
  void traverseModelGroup(XSModelGroup mg, HashSet set) {
    XSObjectList list = mg.getParticles();
    for (int i=0; i<list.getLength(); i++) {
      traverseParticle((XSParticle)list.item(i), set);
    }
  }

  /**
   * Null particles and terms that are neither elements nor groups are ignored.
   */
  void traverseParticle(XSParticle particle, HashSet set) {
    if (particle == null) {
      return;
    }
    XSTerm term = particle.getTerm();
    if (term instanceof XSElementDeclaration) {
      traverseElementDeclaration((XSElementDeclaration)term, set);
    } else if (term instanceof XSModelGroup) {
      traverseModelGroup((XSModelGroup)term, set);
    }
  }

  /**
   * Builds info for the element (which also builds its type's tree), then for every attribute use
   * of a complex type, then descends into element-only content.
   */
  void traverseElementDeclaration(XSElementDeclaration ed, HashSet set) {
    buildCustInfo(ed);

    XSTypeDefinition td = ed.getTypeDefinition();
    if (!(td instanceof XSComplexTypeDefinition)) {
      return;
    }
    XSComplexTypeDefinition ctd = (XSComplexTypeDefinition)td;
    XSObjectList list = ctd.getAttributeUses();
    for (int i=0; i<list.getLength(); i++) {
      XSAttributeUse au = (XSAttributeUse)list.item(i);
      XSAttributeDeclaration ad = au.getAttrDeclaration();
      buildCustInfo(ad);
    }
    // set holds only the declarations on the current path and is emptied on the way back. A
    // declaration reached through several branches is therefore visited again, and only true
    // cycles are cut.
    if (ctd.getSimpleType() == null) {
      // guards against recursive element definitions
      if (set.contains(ed)) {
        return;
      }
      set.add(ed);
      traverseParticle(ctd.getParticle(), set);
      set.remove(ed);
    }
  }

  /**
   * Maps each group head to its direct non-abstract members; abstract members are skipped. The
   * list is created at the first member, with the head placed first when it is not abstract. For
   * example, abstract head H with members A and B gives H -> [A, B], and concrete head C with
   * member D gives C -> [C, D].
   */
  void buildSubstGroups(XSModel model) {
    substMap.clear();
    XSNamedMap xsMap = model.getComponents(XSConstants.ELEMENT_DECLARATION);
    for (int i=0; i<xsMap.getLength(); i++) {
      XSElementDeclaration ed = (XSElementDeclaration)xsMap.item(i);
      if (ed.getAbstract()) {
        continue;
      }
      XSElementDeclaration ed0 = ed.getSubstitutionGroupAffiliation();
      if (ed0 == null) {
        continue;
      }
      List list = (List)substMap.get(ed0);
      if (list == null) {
        list = new ArrayList();
        substMap.put(ed0, list);
        if (!ed0.getAbstract()) {
          list.add(ed0);
        }
      }
      list.add(ed);
    }
  }

  /**
   * Substitution groups must be built before traversal, because tree building reads substMap. Each
   * root gets a fresh path set.
   */
  public void init(XSModel model) {
    clear();
    buildSubstGroups(model);
    XSNamedMap xsMap = model.getComponents(XSConstants.ELEMENT_DECLARATION);
    for (int i=0; i<xsMap.getLength(); i++) {
      XSElementDeclaration ed = (XSElementDeclaration)xsMap.item(i);
      if (ed.getAbstract()) {
        continue;
      }
      traverseElementDeclaration(ed, new HashSet());
    }
  }

  /**
   * Never returns null: components without an entry get emptyInfo.
   */
  public CustInfo getCustInfo(XSObject xsNode) {
    CustInfo info = (CustInfo)custInfoMap.get(xsNode);
    return (info != null) ? info : emptyInfo;
  }

  /**
   * Returns null when ed heads no substitution group.
   */
  public List getSubstitutionGroup(XSElementDeclaration ed) {
    return (List)substMap.get(ed);
  }

  /**
   * Returns null for simple-content types, types never reached by init or get_custInfo, and types
   * whose content produced no items.
   */
  public RSequence getRTree(XSComplexTypeDefinition ctd) {
    return (RSequence)reconstrMap.get(ctd);
  }
}
