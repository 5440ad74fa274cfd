/*
 * Stores one element as a name, optional text, attributes kept in insertion order, and child
 * elements, and writes it back as XML. Attribute values and text pass through Utils.encodeXML,
 * while names are written as stored. An element with neither text nor children is written
 * self-closed.
 */
package it.jrc.rss;

import it.jrc.emmutils.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of an RSS document: its name, its attributes in their order, its text and its child
 * elements.
 */
public class SimpleElement {
    private String name;
    private String value;
    private LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
    private ArrayList<SimpleElement> children = new ArrayList<SimpleElement>();

    public SimpleElement(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void addAttribute(String name, String value) {
        // Putting an existing name replaces its value but keeps its original position in the
        // output.
        attributes.put(name, value);
    }

    public String getAttributeValue(String name) {
        return attributes.get(name);
    }

    /**
     * @return the first of the elements with that name, or null
     */
    static SimpleElement first(List<SimpleElement> elements, String name) {
        for (SimpleElement element : elements) {
            if (element.getName().equals(name)) {
                return element;
            }
        }
        return null;
    }

    void addChild(SimpleElement child) {
        children.add(child);
    }

    /**
     * writes the start tag without its closing '&gt;'
     */
    void openTag(StringBuilder sb) {
        // The start tag is left open so that RSS can append "><channel>" right after the root's
        // attributes.
        sb.append('<').append(name);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            sb.append(' ').append(attribute.getKey()).append("=\"").append(Utils.encodeXML(attribute.getValue())).append('"');
        }
    }

    void toXML(StringBuilder sb) {
        openTag(sb);
        // An empty string is not null, so a value of "" writes an open and a close tag rather than
        // a self-closed tag.
        if (value == null && children.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        // The text is always written before the children.
        if (value != null) {
            sb.append(Utils.encodeXML(value));
        }
        for (SimpleElement child : children) {
            child.toXML(sb);
        }
        sb.append("</").append(name).append('>');
    }
}
