package com.fg.xmleditor;

import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.impl.validation.ValidationState;
import org.apache.xerces.impl.xs.psvi.XSAttributeDeclaration;
import org.apache.xerces.impl.xs.psvi.XSComplexTypeDefinition;
import org.apache.xerces.impl.xs.psvi.XSElementDeclaration;
import org.apache.xerces.impl.xs.psvi.XSObject;
import org.apache.xerces.impl.xs.psvi.XSParticle;
import org.apache.xerces.impl.xs.psvi.XSTypeDefinition;

/**
 * The schema component behind a tree node. type is one bit: 1 element array and 2 group array
 * (xsNode is the particle), 4 sequence, 8 choice and 16 all group (the model group), 32
 * substitution group (the head's declaration), 64 element with element content, 128 element of a
 * simple type, 256 element with simple content, 512 empty element, 1024 element with attributes
 * only (the element declaration), 2048 attribute (its declaration).
 */
public class XSRef {

    int type;
    XSObject xsNode;

    public XSRef(int type, XSObject xsNode) {
        this.type = type;
        this.xsNode = xsNode;
    }

    public boolean in(int mask) {
        return (type & mask) != 0;
    }

    public boolean isElement() {
        return in(64 | 128 | 256 | 512 | 1024);
    }

    public boolean isAttribute() {
        return in(2048);
    }

    public boolean hasValue() {
        return in(128 | 256 | 2048);
    }

    public boolean isElementWithChildNodes() {
        return in(64 | 256 | 1024);
    }

    public boolean isElementWithAttributes() {
        return in(256 | 1024);
    }

    public XSElementDeclaration getXSElement() {
        return (XSElementDeclaration)xsNode;
    }

    public XSAttributeDeclaration getXSAttr() {
        return (XSAttributeDeclaration)xsNode;
    }

    public XSParticle getParticle() {
        return (XSParticle)xsNode;
    }

    /**
     * Checks a value (null as "") against the node's simple type. Returns null when it is valid, or
     * for a node without a value; else the validation message.
     */
    public String validate(Object value) {
        if (!hasValue()) {
            return null;
        }
        XSSimpleType type;
        if (isAttribute()) {
            type = (XSSimpleType)getXSAttr().getTypeDefinition();
        } else {
            XSTypeDefinition td = getXSElement().getTypeDefinition();
            if (td instanceof XSComplexTypeDefinition) {
                type = (XSSimpleType)((XSComplexTypeDefinition)td).getSimpleType();
            } else {
                type = (XSSimpleType)td;
            }
        }
        try {
            type.validate(value != null ? value.toString() : "", new ValidationState(), null);
            return null;
        } catch (InvalidDatatypeValueException e) {
            return e.getMessage();
        }
    }
}
