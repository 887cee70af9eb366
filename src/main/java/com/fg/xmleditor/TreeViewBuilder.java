/*
 * Turns an XML Schema model, read through the Xerces PSVI interfaces, into a tree of toggle nodes
 * for the editor, and loads an existing DOM document into that tree. Each node carries an XSRef
 * whose type is one bit, 1<<ord_type, with ordinals 0–11 for element array, group array, sequence,
 * choice, all, substitution group, complex, simple, simple-content, empty, attributes-only and
 * attribute; acs holds the display settings for each ordinal. The build methods recurse from
 * particles to elements and groups, and buildChildren fills element nodes lazily. The loader walks
 * the DOM, builds children as needed, places each child element along a Trail from the cached
 * RGroup, and reports elements it cannot place.
 */
package com.fg.xmleditor;

import com.fg.ftreenodes.CommonSettings;
import com.fg.ftreenodes.FComboBoxNode;
import com.fg.ftreenodes.FTextFieldNode;
import com.fg.ftreenodes.FTextLabelNode;
import com.fg.ftreenodes.FToggleMutableNode;
import com.fg.ftreenodes.FToggleNode;
import com.fg.ftreenodes.FToggleSwitchNode;
import com.fg.reconstructor.RGroup;
import com.fg.reconstructor.Trail;
import com.fg.reconstructor.TrailItem;
import com.fg.util.FLoader;

import java.awt.Color;
import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.impl.xs.psvi.StringList;
import org.apache.xerces.impl.xs.psvi.XSAttributeDeclaration;
import org.apache.xerces.impl.xs.psvi.XSAttributeUse;
import org.apache.xerces.impl.xs.psvi.XSComplexTypeDefinition;
import org.apache.xerces.impl.xs.psvi.XSConstants;
import org.apache.xerces.impl.xs.psvi.XSElementDeclaration;
import org.apache.xerces.impl.xs.psvi.XSModelGroup;
import org.apache.xerces.impl.xs.psvi.XSObjectList;
import org.apache.xerces.impl.xs.psvi.XSParticle;
import org.apache.xerces.impl.xs.psvi.XSSimpleTypeDefinition;
import org.apache.xerces.impl.xs.psvi.XSTerm;
import org.apache.xerces.impl.xs.psvi.XSTypeDefinition;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TreeViewBuilder implements Common
{
// Backgrounds and Images for Construction Nodes
	Color genericFolderBackground = new Color(234,236,232);
	Color arrayFolderBackground = Color.white;
	Color choiceFolderBackground = new Color(243,242,229);

	/**
	 * Display settings indexed by ordinal node type; the constructor fills it, and the setters
	 * change entries selected by a bit mask.
	 */
	CommonSettings[] acs = null;

	CacheStore cache;
	Validator validator;

	/**
	 * Loads the tree icons and sets up each ordinal's settings. Entry 5 keeps default settings
	 * because substitution-group switch nodes are built here without a CommonSettings.
	 */
	public TreeViewBuilder(CacheStore cache, Validator validator)
	{
		this.cache = cache;
		this.validator = validator;

	// TREE ICONS
		Image imgElementComplex = FLoader.getImage(this, "ComplexElement.gif");
		Image imgElementSimple = FLoader.getImage(this, "SimpleElement.gif");
		Image imgElementExtSimple = FLoader.getImage(this, "ExtSimpleElement.gif");
		Image imgElementEmpty = FLoader.getImage(this, "EmptyElement.gif");
		Image imgAttribute = FLoader.getImage(this, "Attribute.gif");
		Image imgChoiceGroup = FLoader.getImage(this, "ChoiceGroup.gif");
		Image imgSequenceGroup = FLoader.getImage(this, "SequenceGroup.gif");
		Image imgAllGroup = FLoader.getImage(this, "AllGroup.gif");
		Image imgArray = FLoader.getImage(this, "Array.gif");

	// Node Icons by Node Type
		acs = new CommonSettings[12];
		for (int i=0; i<acs.length; i++) acs[i] = new CommonSettings();

		// Ordinals 0 and 1, element arrays and group arrays, share the same icon, white background
		// and decorated folder bar.
		acs[0].setLabelImage(imgArray)
			.setAllowsChildren(true).setFolderBackground(arrayFolderBackground).setFolderBarDecorated(true)
			.setAllowsFlattening(true);
		acs[1].setLabelImage(imgArray)
			.setAllowsChildren(true).setFolderBackground(arrayFolderBackground).setFolderBarDecorated(true)
			.setAllowsFlattening(true);
		acs[2].setLabelImage(imgSequenceGroup)
			.setAllowsChildren(true).setFolderBackground(genericFolderBackground)
			.setAllowsFlattening(true);
		acs[3].setLabelImage(imgChoiceGroup)
			.setAllowsChildren(true).setFolderBackground(choiceFolderBackground)
			.setAllowsFlattening(true);
		acs[4].setLabelImage(imgAllGroup)
			.setAllowsChildren(true).setFolderBackground(genericFolderBackground)
			.setAllowsFlattening(true);
		acs[6].setLabelImage(imgElementComplex)
			.setAllowsChildren(true).setFolderBackground(genericFolderBackground);
		acs[7].setLabelImage(imgElementSimple);
		acs[8].setLabelImage(imgElementExtSimple)
			.setAllowsChildren(true).setFolderBackground(genericFolderBackground);
		acs[9].setLabelImage(imgElementEmpty);
		acs[10].setLabelImage(imgElementComplex)
			.setAllowsChildren(true).setFolderBackground(genericFolderBackground);
		acs[11].setLabelImage(imgAttribute);
	}

	/**
	 * type is a bit mask over the twelve ordinals, so one call can recolor several kinds: for
	 * example 12 (bits 2 and 3) updates both the sequence and the choice settings.
	 */
	public void setFolderBackground(int type, Color color)
	{
		for (int ord_type=0; ord_type<=11; ord_type++)
			if ((type & 1<<ord_type)>0)
				acs[ord_type].setFolderBackground(color);
	}

	/**
	 * Uses the same bit mask as setFolderBackground, so 2048 (bit 11) replaces only the attribute
	 * icon.
	 */
	public void setNodeImage(int type, Image image)
	{
		for (int ord_type=0; ord_type<=11; ord_type++)
			if ((type & 1<<ord_type)>0)
				acs[ord_type].setLabelImage(image);
	}

	//---------------------------------------------
	protected static XSRef getXSRef(FToggleNode fNode)
	{
		return (XSRef) fNode.getAssociate();
	}


	/**
	 * Picks the ordinal from the schema type: a simple type gives 7, a complex type with simple
	 * content gives 8, one with a content particle gives 6, attributes only gives 10, and nothing
	 * at all gives 9. A required element (optional false) is preselected and cannot be toggled
	 * off; an optional one starts unselected but can be toggled.
	 */
	protected FToggleNode buildElement(XSElementDeclaration ed, boolean optional)
	{
		int ord_type=9; // FElementEmpty
		XSComplexTypeDefinition ctd=null;
		XSSimpleTypeDefinition std=null;

		XSTypeDefinition td = ed.getTypeDefinition();
		if (td instanceof XSSimpleType)
		{
			std = (XSSimpleType) td;
			ord_type=7; // FElementSimple
		}
		else
		{
			ctd = (XSComplexTypeDefinition) td;
			std = ctd.getSimpleType();
			if (std != null) ord_type = 8; // FElementExtSimple
			else if (ctd.getParticle() != null) ord_type=6; // FElementComplex
			else if (ctd.getAttributeUses().getLength() > 0) ord_type=10; // FElementComplex aka Empty
			else ord_type = 9; // FElementEmptyEmpty
		}
		int type = 1<<ord_type;
		CommonSettings cs = acs[ord_type];

		CustInfo info = cache.getCustInfo(ed);

		FToggleNode elementNode;
		// No simple type means no text value, so a label with an empty value is used.
		if (std == null) elementNode = new FTextLabelNode(cs, ed.getName(), "");
		else
		{
			boolean flagID = ID.equals(std.getName())
				&& SCHEMA_NS.equals(std.getNamespace());
			boolean flagIDREF = IDREF.equals(std.getName())
				&& SCHEMA_NS.equals(std.getNamespace());

			// The initial value is the declared default or fixed value if there is one, else the
			// first enumerated value, else the empty string.
			int constraintType = ed.getConstraintType();
			String value = (constraintType != XSConstants.VC_NONE)
				? ed.getConstraintValue() : null;
			StringList lexicalEnumeration = std.getLexicalEnumeration();
			if (value == null)
			{
				if (lexicalEnumeration != null && lexicalEnumeration.getLength() > 0)
					value = lexicalEnumeration.item(0);
				else value = "";
			}

			// Editor choice in priority order: custom editor, read-only label for a fixed value,
			// combo box for IDREF or enumerations, plain text field otherwise.
			if (info.getEditorClassOrId() != null)
			{
				elementNode = new FToggleMutableNode(cs, ed.getName(), value,
					info.getEditorClassOrId(), info.getParams());
			}
			else if (constraintType == XSConstants.VC_FIXED)
			{
				elementNode = new FTextLabelNode(cs, ed.getName(), value);
			}
			else if (flagIDREF || lexicalEnumeration != null)
			{
				elementNode = new FComboBoxNode(cs, ed.getName(), value, info.getParams());
			}
			else
			{
				elementNode = new FTextFieldNode(cs, ed.getName(), value);
			}

			elementNode.setFlag(ID_FLAG, flagID);
			elementNode.setFlag(IDREF_FLAG, flagIDREF);
		}
		// Nodes with ordinal 6 or 10 get their children at once through buildChildren; if nothing
		// was added, the node is marked as unable to hold children.
		elementNode.setFlag(EXPOSED_FLAG, info.isExposed());

		XSRef ref = new XSRef(type, ed);
		elementNode.setAssociate(ref);
		elementNode.setToggleSelected(!optional);
		elementNode.setToggleEnabled(optional);
		if (ref.isElementWithAttributes()) // has attributes
		{
			buildChildren(elementNode);
			if (elementNode.getRealChildCount() == 0)
				elementNode.setAllowsChildren(false);
		}
		return elementNode;
	}

	/**
	 * A constraint on the attribute use takes precedence over one on the declaration.
	 * constraintType is overwritten in the fallback, so the fixed-value test below reflects
	 * whichever of the two supplied the value.
	 */
	protected FToggleNode buildAttribute(XSAttributeUse au)
	{
		XSAttributeDeclaration ad = au.getAttrDeclaration();
		XSSimpleTypeDefinition std = ad.getTypeDefinition();

		CustInfo info = cache.getCustInfo(ad);

		boolean flagID = ID.equals(std.getName())
			&& SCHEMA_NS.equals(std.getNamespace());
		boolean flagIDREF = IDREF.equals(std.getName())
			&& SCHEMA_NS.equals(std.getNamespace());

		int constraintType = au.getConstraintType();
		String value = null;
		if (constraintType != XSConstants.VC_NONE)
		{
			value = au.getConstraintValue();
		}
		else
		{
			constraintType = ad.getConstraintType();
			if (constraintType != XSConstants.VC_NONE)
				value = ad.getConstraintValue();
		}
		StringList lexicalEnumeration = std.getLexicalEnumeration();
		if (value == null)
		{
			if (lexicalEnumeration != null && lexicalEnumeration.getLength() > 0)
				value = lexicalEnumeration.item(0);
			else value = "";
		}

		CommonSettings cs = acs[11]; // Attribute

		FToggleNode attrNode;
		if (info.getEditorClassOrId() != null)
		{
			attrNode = new FToggleMutableNode(cs, ad.getName(), value, info.getEditorClassOrId(), info.getParams());
		}
		else if (constraintType == XSConstants.VC_FIXED)
		{
			attrNode = new FTextLabelNode(cs, ad.getName(), value);
		}
		else if (flagIDREF || lexicalEnumeration != null)
		{
			attrNode = new FComboBoxNode(cs, ad.getName(), value, info.getParams());
		}
		else
		{
			attrNode = new FTextFieldNode(cs, ad.getName(), value);
		}

		attrNode.setFlag(ID_FLAG, flagID);
		attrNode.setFlag(IDREF_FLAG, flagIDREF);
		attrNode.setFlag(EXPOSED_FLAG, info.isExposed());
		attrNode.setAssociate(new XSRef(2048, ad));
		// A required attribute is always selected and locked; an optional one starts unselected
		// and can be toggled.
		attrNode.setToggleSelected(au.getRequired());
		attrNode.setToggleEnabled(!au.getRequired());
		return attrNode;
	}

/***************************/
	protected FToggleNode buildSubstitutionGroup(XSElementDeclaration ed, boolean optional)
	{
		List substList = cache.getSubstitutionGroup(ed);
		if (substList == null) return buildElement(ed, optional);
		else
		{
			FToggleNode groupNode = new FToggleSwitchNode("Choice:");
			groupNode.setAssociate(new XSRef(32, ed));
			boolean exposed = false;
			for (int i=0; i<substList.size(); i++)
			{
				XSElementDeclaration edSubst = (XSElementDeclaration) substList.get(i);
				// Members are built as optional so each can be toggled; the radio setting then
				// lets only one be active.
				FToggleNode child = buildElement(edSubst, true);
				child.setToggleSelected(i == 0);
				child.setToggleRadio(true);
				if (!exposed && child.getFlag(EXPOSED_FLAG)) exposed = true;
				groupNode.add(child);
			}
			groupNode.setFlag(EXPOSED_FLAG, exposed);
			groupNode.setToggleSelected(!optional);
			groupNode.setToggleEnabled(optional);
			return groupNode;
		}
	}

	/**
	 * Returns null for maxOccurs 0 or minOccurs above maxOccurs, a single node when maxOccurs is
	 * 1, and otherwise an element array (XSRef type 1) holding minOccurs instances, or one
	 * instance when minOccurs is 0.
	 */
	protected FToggleNode buildElementOccurs(XSParticle particle, XSElementDeclaration ed)
	{
	// maxOccurs
		int maxOccurs = particle.getMaxOccursUnbounded()
			? Integer.MAX_VALUE : particle.getMaxOccurs();
		if (maxOccurs < 1) return null; // maxOccurs = 0, ignore
	// minOccurs
		int minOccurs = particle.getMinOccurs();
		if (minOccurs > maxOccurs) return null; // invalid range, ignore

		boolean optional = (minOccurs < 1);
		if (maxOccurs == 1) return buildSubstitutionGroup(ed, optional);

		// Array mode
		int occurs = (optional) ? 1 : minOccurs;
		// Angle brackets around the name show that the array items are substitution-group choices.
		String name = cache.getSubstitutionGroup(ed) != null
			? "<"+ed.getName()+">" : ed.getName();
		// Worked labels: min 2, max 5 gives "array (2...5) of item"; min 0 unbounded gives "array
		// (1...unbounded) of item"; min 3, max 3 gives "array (3) of item".
		String label = "array ("+occurs;
		if (particle.getMaxOccursUnbounded())
			label += "...unbounded) of "+name;
		else if (occurs == maxOccurs)
			label += ") of "+name;
		else label += "..."+maxOccurs+") of "+name;

		FToggleNode arrayNode = new FTextLabelNode(acs[0], label, "");
		arrayNode.setAssociate(new XSRef(1, particle));
		arrayNode.setToggleSelected(!optional);
		arrayNode.setToggleEnabled(optional);

		// Instances are built as required and hidden as toggles, so they are controlled only
		// through the array node; they are never exposed on their own.
		for (int i=0; i<occurs; i++)
		{
			FToggleNode childNode = buildSubstitutionGroup(ed, false);
			childNode.setToggleVisible(false);
			childNode.setFlag(EXPOSED_FLAG, false);
			arrayNode.add(childNode);
		}
		return arrayNode;
	}

	/**
	 * Used for group and group-array labels; all groups are shown as "Reorderable".
	 */
	protected String getGroupLabel(XSModelGroup mg)
	{
		switch (mg.getCompositor())
		{
		case XSModelGroup.COMPOSITOR_ALL: return "Reorderable";
		case XSModelGroup.COMPOSITOR_CHOICE: return "Choice";
		case XSModelGroup.COMPOSITOR_SEQUENCE: return "Sequence";
		default: return null;
		}
	}

	/**
	 * Builds one node per child particle and returns null if none survives, for example when every
	 * particle has maxOccurs 0. multiple is true for instances inside a group array, and then the
	 * exposed flag is not collected from the children.
	 */
	protected FToggleNode buildGroup(XSModelGroup mg, boolean optional, boolean multiple)
	{
		int ord_type;
		switch (mg.getCompositor())
		{
		case XSModelGroup.COMPOSITOR_ALL: ord_type = 4; break;
		case XSModelGroup.COMPOSITOR_CHOICE: ord_type = 3; break;
		case XSModelGroup.COMPOSITOR_SEQUENCE: ord_type = 2; break;
		default: return null;
		}

		FToggleNode groupNode = new FTextLabelNode(acs[ord_type], getGroupLabel(mg)+" Group", "");
		groupNode.setAssociate(new XSRef((1<<ord_type), mg));

		XSObjectList list = mg.getParticles();
		boolean choiceUnselectable=false;
		boolean choiceHasGroups=false;
		boolean exposed = false;

		for (int i=0; i<list.getLength(); i++)
		{
			XSParticle particle = (XSParticle) list.item(i);
			XSTerm term = particle.getTerm();
			FToggleNode child = null;
			if (term instanceof XSElementDeclaration)
				child = buildElementOccurs(particle, (XSElementDeclaration) term);
			else if (term instanceof XSModelGroup)
				child = buildGroupOccurs(particle, (XSModelGroup) term);
			if (child != null)
			{
				// For a choice, one optional child makes the whole choice unselectable, and a
				// child whose type is one of bits 2–5 (mask 60: sequence, choice, all,
				// substitution group) keeps the choice as a plain group node.
				if (ord_type==3)
				{
					if (child.isToggleEnabled()) choiceUnselectable = true;
					if (getXSRef(child).in(60)) choiceHasGroups = true; // any group type
				}
				if (!multiple && !exposed && child.getFlag(EXPOSED_FLAG)) exposed = true;
				groupNode.add(child);
			}
		}
		int childCount = groupNode.getRealChildCount();
		if (childCount == 0) return null;

		groupNode.setFlag(EXPOSED_FLAG, exposed);
		groupNode.setToggleSelected(!optional);
		groupNode.setToggleEnabled(optional);

		// Choice children become radio toggles. With no optional child, the first child is
		// preselected; otherwise none is, and the radio may be cleared.
		if (ord_type==3)
		{
			for (int i=0; i<groupNode.getRealChildCount(); i++)
			{
				FToggleNode child = (FToggleNode) groupNode.getRealChildAt(i);
				child.setToggleEnabled(true);
				child.setToggleSelected(i==0 && !choiceUnselectable);
				child.setToggleRadio(true);
				child.setRadioUnselectable(choiceUnselectable);
			}
			// A choice of plain elements moves its children into a "Choice:" switch node that
			// keeps the group's XSRef, and that node may not be flattened.
			if (!choiceHasGroups)
			{
				FToggleSwitchNode switchNode = new FToggleSwitchNode("Choice:");
				groupNode.moveContentTo(switchNode);
				switchNode.setAssociate(groupNode.getAssociate());
				switchNode.setAllowsFlattening(false);
				return switchNode;
			}
		}
		return groupNode;
	}

	/**
	 * Same occurrence rules as buildElementOccurs, but a single group comes from buildGroup and
	 * repeats go into a group array (XSRef type 2). Instances that build to null are skipped, and
	 * if none remain the whole array is dropped.
	 */
	protected FToggleNode buildGroupOccurs(XSParticle particle, XSModelGroup mg)
	{
	// maxOccurs
		int maxOccurs = particle.getMaxOccursUnbounded()
			? Integer.MAX_VALUE : particle.getMaxOccurs();
		if (maxOccurs < 1) return null; // maxOccurs = 0, ignore
	// minOccurs
		int minOccurs = particle.getMinOccurs();
		if (minOccurs > maxOccurs) return null; // invalid range, ignore

		boolean optional = minOccurs < 1;

		if (maxOccurs == 1 && !particle.getMaxOccursUnbounded())
			return buildGroup(mg, optional, false);

		// Array mode
		int occurs = optional ? 1 : minOccurs;
		String label = "array ("+occurs;
		if (particle.getMaxOccursUnbounded())
			label += "...unbounded) of "+getGroupLabel(mg)+" Groups";
		else if (occurs == maxOccurs)
			label += ") of "+getGroupLabel(mg)+" Groups";
		else label += "..."+maxOccurs+") of "+getGroupLabel(mg)+" Groups";

		FToggleNode arrayNode = new FToggleNode(acs[1], label);
		arrayNode.setAssociate(new XSRef(2, particle));
		arrayNode.setToggleSelected(!optional);
		arrayNode.setToggleEnabled(optional);

		for (int i=0; i<occurs; i++)
		{
			FToggleNode groupNode = buildGroup(mg, false, true);
			if (groupNode == null) continue;
			groupNode.setToggleSelected(true);
			groupNode.setToggleVisible(false);
			groupNode.setFlag(EXPOSED_FLAG, false);
			arrayNode.add(groupNode);
		}
		if (arrayNode.getRealChildCount() == 0) return null;
		return arrayNode;
	}

	/**
	 * Dispatches a particle by its term type; wildcards and other terms give null.
	 */
	protected FToggleNode buildOccurs(XSParticle particle)
	{
	// maxOccurs
		int maxOccurs = particle.getMaxOccursUnbounded()
			? Integer.MAX_VALUE : particle.getMaxOccurs();
		if (maxOccurs < 1) return null; // maxOccurs = 0, ignore
	// minOccurs
		int minOccurs = particle.getMinOccurs();
		if (maxOccurs < minOccurs) return null; // invalid range, ignore

		XSTerm term = particle.getTerm();
		if (term instanceof XSElementDeclaration)
			return buildElementOccurs(particle, (XSElementDeclaration) term);

		if (term instanceof XSModelGroup)
			return buildGroupOccurs(particle, (XSModelGroup) term);

		return null;
	}

/***************************/

	// returns false if the node already has children or cannot have child nodes
	protected boolean buildChildren(FToggleNode parentNode)
	{
		if (parentNode.getRealChildCount() > 0) return false;
		XSRef ref = getXSRef(parentNode);
		if (!ref.isElementWithChildNodes()) return false;

		XSElementDeclaration ed = ref.getXSElement();
		XSComplexTypeDefinition ctd = (XSComplexTypeDefinition) ed.getTypeDefinition();

		// Attributes
		XSObjectList attrUses = ctd.getAttributeUses();
		for (int i=0; i<attrUses.getLength(); i++)
		{
			XSAttributeUse au = (XSAttributeUse) attrUses.item(i);
			parentNode.add(buildAttribute(au));
		}
		// Content
		XSParticle particle = ctd.getParticle();
		if (particle == null) return true; // no content, attributes only
		XSTerm term = particle.getTerm();

		// A sequence that occurs exactly once gets no node of its own; its particles become direct
		// children of the element.
		if (particle.getMinOccurs() == 1 && particle.getMaxOccurs() == 1
			&& term instanceof XSModelGroup
			&& ((XSModelGroup) term).getCompositor() == XSModelGroup.COMPOSITOR_SEQUENCE)
		{
			// sequence group flattened
			XSModelGroup mg = (XSModelGroup) term;
			XSObjectList list = mg.getParticles();
			for (int i=0; i<list.getLength(); i++)
			{
				XSParticle childParticle = (XSParticle) list.item(i);
				FToggleNode childNode = buildOccurs(childParticle);
				if (childNode != null)
				{
					parentNode.add(childNode);
				}
			}
			return true;
		}
		// usual content
		FToggleNode childNode = buildOccurs(particle);
		if (childNode != null) parentNode.add(childNode);
		return true;
	}

/***************************/
	FToggleNode insertElementInstance(FToggleNode arrayNode, int index)
	{
		XSRef ref = getXSRef(arrayNode);
		if (!ref.in(1)) return null; // element array

		XSParticle particle = ref.getParticle();
		XSElementDeclaration ed = (XSElementDeclaration) particle.getTerm();
		if (!particle.getMaxOccursUnbounded()
			&& arrayNode.getRealChildCount() >= particle.getMaxOccurs())
			return null;

		FToggleNode elementNode = buildSubstitutionGroup(ed, false);
		if (elementNode != null)
		{
			elementNode.setToggleSelected(true);
			elementNode.setToggleVisible(false);
			elementNode.setFlag(EXPOSED_FLAG, false);
			arrayNode.insert(elementNode, index);
		}
		return elementNode;
	}

	/**
	 * Group-array counterpart of insertElementInstance, with the same limit check; it can also
	 * return null when the group builds to nothing.
	 */
	FToggleNode insertGroupInstance(FToggleNode arrayNode, int index)
	{
		XSRef ref = getXSRef(arrayNode);
		if (!ref.in(2)) return null; // group array

		XSParticle particle = ref.getParticle();
		if (!particle.getMaxOccursUnbounded()
			&& arrayNode.getRealChildCount() >= particle.getMaxOccurs())
			return null;

		XSModelGroup mg = (XSModelGroup) particle.getTerm();
		FToggleNode groupNode = buildGroup(mg, false, true);
		if (groupNode != null)
		{
			groupNode.setToggleSelected(true);
			groupNode.setToggleVisible(false);
			groupNode.setFlag(EXPOSED_FLAG, false);
			arrayNode.insert(groupNode, index);
		}
		return groupNode;
	}

/***************************/

	public boolean populateNode(FToggleNode parentNode)
	{
		if (buildChildren(parentNode))
		{
			validator.afterAdding(parentNode);
			if (Exposer.exposeChildren(parentNode))
				Exposer.expose(parentNode);
			return true;
		}
		return false;
	}

	/**
	 * Tries the element-array form first and falls back to the group-array form, since each
	 * returns null for the other kind of array.
	 */
	public FToggleNode insertInstance(FToggleNode arrayNode, int index)
	{
		FToggleNode instance = insertElementInstance(arrayNode, index);
		if (instance == null) instance = insertGroupInstance(arrayNode, index);
		if (instance != null)
		{
			validator.afterAdding(instance);
			Exposer.exposeChildren(instance);
		}
		return instance;
	}

/*****************************************************************************************/
/******************* Document Loader *****************************************************/
	ArrayList lostElements = null;
	/**
	 * Returns the unplaced DOM elements, or null if every element found a node. Validation and
	 * exposure run once, after the whole tree is loaded.
	 */
	public List/*<Element>*/ loadDocument(Element xmlElement, FToggleNode fElementNode)
	{
		lostElements = new ArrayList();
		loadElement(xmlElement, fElementNode);
		validator.afterAdding(fElementNode);
		Exposer.exposeChildren(fElementNode);
		ArrayList list = lostElements;
		lostElements = null;
		return (list.size() > 0) ? list : null;
	}

	/**
	 * Selects the node, then loads text for simple elements (bit 7) or attributes and content for
	 * complex ones; other element kinds are only selected.
	 */
	void loadElement(Element xmlElement, FToggleNode fElementNode)
	{
		fElementNode.setToggleSelected(true);
		XSRef ref = (XSRef) fElementNode.getAssociate();
		if (ref.in(128)) // simple element
			loadSimpleElement(xmlElement, fElementNode);
		else if (ref.isElementWithChildNodes())
			loadComplexElement(xmlElement, fElementNode);
	}

	/**
	 * Joins all direct text children, so "a<b/>c" gives "ac"; CDATA section nodes have a different
	 * DOM node type and are not included.
	 */
	void loadSimpleElement(Element xmlElement, FToggleNode fElementNode)
	{
		NodeList list = xmlElement.getChildNodes();
		String value = "";
		for (int i=0; i<list.getLength(); i++)
		{
			Node child = list.item(i);
			if (child.getNodeType() == Node.TEXT_NODE)
				value += child.getNodeValue();
		}
		fElementNode.setValue(value);
	}

	/**
	 * Reorders the all-group's children to match document order. For document order b, a and node
	 * order a, b: i=0 finds b at j=1 and moves it to 0, then i=1 finds a already at 1.
	 */
	void loadALLGroup(FToggleNode fAllNode, ArrayList/*Element*/ childElements)
	{
		fAllNode.setToggleSelected(true);
		for (int i=0; i<childElements.size(); i++)
		{
			Element xmlChildElement = (Element) childElements.get(i);
			String name = xmlChildElement.getLocalName();

			int n = fAllNode.getRealChildCount();
			for (int j=0; j<n; j++)
			{
				FToggleNode fChildNode = (FToggleNode) fAllNode.getRealChildAt(j);
				XSRef ref = getXSRef(fChildNode);
				if (!ref.isElement()) continue;
				XSElementDeclaration ed = ref.getXSElement();
				if (ed.getName().equals(name))
				{
					if (i != j) // move to position
					{
						fAllNode.remove(j);
						fAllNode.insert(fChildNode, i);
					}
					fChildNode.setToggleSelected(true);
					loadElement(xmlChildElement, fChildNode);
					break;
				}
			}
		}
	}

	/**
	 * Relies on buildChildren having placed the attributes as the first attrCount children.
	 * Attributes are matched by namespace and name, and only those present in the document are
	 * selected.
	 */
	void loadComplexElement(Element xmlElement, FToggleNode fElementNode)
	{
		buildChildren(fElementNode);

		NamedNodeMap map = xmlElement.getAttributes();
		XSRef ref = getXSRef(fElementNode);
		XSElementDeclaration ed = ref.getXSElement();
		XSComplexTypeDefinition ctd = (XSComplexTypeDefinition) ed.getTypeDefinition();

		// Set Attributes
		int attrCount = ctd.getAttributeUses().getLength();
		for (int i=0; i<attrCount; i++)
		{
			FToggleNode child = (FToggleNode) fElementNode.getRealChildAt(i);
			XSAttributeDeclaration ad = getXSRef(child).getXSAttr();
			Node attr = map.getNamedItemNS(ad.getNamespace(), ad.getName());
			if (attr != null)
			{
				child.setToggleSelected(true);
				child.setValue(attr.getNodeValue());
			}
		}
		// Build Children
		ArrayList/*Element*/ childElements = new ArrayList();
		String value = "";
		NodeList list = xmlElement.getChildNodes();
		for (int i=0; i<list.getLength(); i++)
		{
			Node child = list.item(i);
			switch (child.getNodeType())
			{
			case Node.ELEMENT_NODE :
				childElements.add(child);
				break;
			case Node.TEXT_NODE :
				value += child.getNodeValue();
			}
		}
		// Elements with simple content (bit 8) take the joined text, and any child elements are
		// ignored.
		if (ref.in(256)) // element with simple content, set value
		{
			fElementNode.setValue(value);
			return;
		}
		// Error and Stop
		XSParticle particle = ctd.getParticle();
		// If there is no content model, no child elements, or no content node was built, every
		// child element is reported as lost.
		if (particle == null || childElements.size() == 0 // no children at all
			|| fElementNode.getRealChildCount() <= attrCount ) // maxOccurs=0, not built
		{
			lostElements.addAll(childElements);
			return;
		}
		XSTerm term = particle.getTerm();
		// An all group never has its own flattening, so it is the first child after the
		// attributes.
		if (term instanceof XSModelGroup
				&& ((XSModelGroup) term).getCompositor() == XSModelGroup.COMPOSITOR_ALL )
		{
			// all group flattened
			FToggleNode fAllNode = (FToggleNode) fElementNode.getRealChildAt(attrCount);
			loadALLGroup(fAllNode, childElements);
			return;
		}

		Element[] elements = (Element[]) childElements.toArray(new Element[childElements.size()]);

		RGroup rGroup = cache.getRTree(ctd);
		if (rGroup == null)
		{
			lostElements.addAll(childElements);
			return;
		}

		// Asks the RGroup for one trail per element with a search bound of 100, and retries with
		// 1000 when it returns fewer trails than elements. Trail i places element i, and the
		// elements after the last trail are reported lost.
		Trail[] trails = rGroup.getTrails(elements, 100);
		if (trails.length < elements.length) // try deeper search
		{
			trails = rGroup.getTrails(elements, 1000);
		}
		for (int i=0; i<trails.length; i++)
		{
			TrailItem[] trailItems = trails[i].getTrailItems();
			putChildElement(trailItems, attrCount, fElementNode, elements[i]);
		}
		if (childElements.size() > trails.length)
		{
			lostElements.addAll(childElements.subList(trails.length, childElements.size()));
		}
	}

	/**
	 * Walks down from the element node along the trail items. Item 0 stands for the element itself
	 * and is skipped, and the first index is shifted past the attribute nodes. Every node passed
	 * is selected.
	 */
	void putChildElement(TrailItem[] trailItems, int attrCount, FToggleNode fParentNode, Element childElement)
	{
	// ignore first
		FToggleNode fNode = fParentNode;
		for (int i=1; i<trailItems.length; i++)
		{
			int index = trailItems[i].getIndex();
			if (i==1) index += attrCount; // parentGroup
			int occur = trailItems[i].getOccur();

			fNode = (FToggleNode) fNode.getRealChildAt(index);
			if (!fNode.isToggleSelected())
				fNode.setToggleSelected(true);

			XSRef ref = getXSRef(fNode);
			if (ref.in(2)) // group array: get to actual group
			{
				// An occurrence equal to the current child count appends a new instance before
				// descending; with two instances, occur 2 creates the third.
				if (occur == fNode.getRealChildCount())
					insertGroupInstance(fNode, fNode.getRealChildCount());
				fNode = (FToggleNode) fNode.getRealChildAt(occur);
				if (!fNode.isToggleSelected())
					fNode.setToggleSelected(true);
			}
			else if (ref.in(1))  // element array: get to actual element
			{
				if (occur == fNode.getRealChildCount())
					insertElementInstance(fNode, fNode.getRealChildCount());
				fNode = (FToggleNode) fNode.getRealChildAt(occur);
				if (!fNode.isToggleSelected())
					fNode.setToggleSelected(true);
			}
		}
		// Whatever node the trail ends on receives the child element's own attributes, text and
		// children.
		loadElement(childElement, fNode);
	}
}
