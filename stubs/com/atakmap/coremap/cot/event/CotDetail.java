// Stand-in for the TAK host's CoT detail element: a name, attributes in the order set, inner
// text and child elements. toString() writes it as XML.
package com.atakmap.coremap.cot.event;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CotDetail {
    private final String elementName;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<CotDetail> children = new ArrayList<>();
    private String innerText;

    public CotDetail(String elementName) {
        this.elementName = elementName;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /** A null value removes the attribute. */
    public void setAttribute(String name, String value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    public String getInnerText() {
        return innerText;
    }

    public void setInnerText(String innerText) {
        this.innerText = innerText;
    }

    public void addChild(CotDetail child) {
        children.add(child);
    }

    public void removeChild(CotDetail child) {
        children.remove(child);
    }

    /** The first child with that element name, or null. */
    public CotDetail getChild(String name) {
        return getFirstChildByName(0, name);
    }

    /** The first child at or after index start with that element name, or null. */
    public CotDetail getFirstChildByName(int start, String name) {
        for (int i = Math.max(start, 0); i < children.size(); i++) {
            if (children.get(i).elementName.equals(name)) {
                return children.get(i);
            }
        }
        return null;
    }

    public List<CotDetail> getChildrenByName(String name) {
        List<CotDetail> found = new ArrayList<>();
        for (CotDetail child : children) {
            if (child.elementName.equals(name)) {
                found.add(child);
            }
        }
        return found;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        buildXml(sb);
        return sb.toString();
    }

    void buildXml(StringBuilder sb) {
        sb.append('<').append(elementName);
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
        }
        if (innerText == null && children.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if (innerText != null) {
            sb.append(escape(innerText));
        }
        for (CotDetail child : children) {
            child.buildXml(sb);
        }
        sb.append("</").append(elementName).append('>');
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** Reads a parsed XML element back; text that is only white space is not inner text. */
    static CotDetail fromElement(Element element) {
        CotDetail detail = new CotDetail(element.getTagName());
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            detail.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                detail.addChild(fromElement((Element) n));
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        if (!text.toString().trim().isEmpty()) {
            detail.innerText = text.toString();
        }
        return detail;
    }
}
