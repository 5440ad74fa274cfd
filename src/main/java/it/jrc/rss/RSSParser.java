/*
 * Parses an RSS document with a DOM parser and copies it into SimpleElements. The root keeps only
 * its name and attributes. Each element child of the first channel becomes an RSSItem when it is
 * named item, and a channel element otherwise. Both are copied with their text, attributes and
 * nested elements. When the document has no channel element, the root's own children are read as
 * channel content. A DocumentBuilderFactory is not namespace-aware by default, so node names keep
 * their prefix.
 */
package it.jrc.rss;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads an RSS document into an RSS. Names keep their prefix, e.g. "emm:origin".
 */
public class RSSParser {
    /**
     * A single DocumentBuilder is reused; DocumentBuilder is not guaranteed thread-safe, so parse
     * is synchronized.
     */
    private DocumentBuilder docBuilder;

    public RSSParser() {
        try {
            docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (Exception e) {
            // A parser configuration failure becomes an unchecked exception, so constructing the
            // parser declares no checked exception.
            throw new IllegalStateException("no XML parser", e);
        }
    }

    /**
     * parses the document and closes the reader
     */
    public synchronized RSS parse(Reader reader) throws Exception {
        Document doc;
        try {
            doc = docBuilder.parse(new InputSource(reader));
        } finally {
            // The reader is closed even when parsing throws.
            reader.close();
        }
        Element root = doc.getDocumentElement();
        RSS rss = new RSS();
        // withContent false copies only the root's name and attributes, not its text or children.
        rss.setRoot(toSimpleElement(root, false));
        Element channel = root;
        // The search covers all descendants, so the first channel at any depth is used.
        NodeList channels = root.getElementsByTagName("channel");
        if (channels.getLength() > 0) {
            channel = (Element) channels.item(0);
        }
        for (Node node = channel.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Text, comments and other non-element nodes directly under the channel are skipped.
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (node.getNodeName().equals("item")) {
                RSSItem item = new RSSItem();
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() == Node.ELEMENT_NODE) {
                        item.addElement(toSimpleElement((Element) child, true));
                    }
                }
                rss.addItem(item);
            } else {
                rss.addElement(toSimpleElement((Element) node, true));
            }
        }
        return rss;
    }

    /**
     * The text of an element is that of its text and CDATA children; white space between child
     * elements is not kept.
     */
    private SimpleElement toSimpleElement(Element element, boolean withContent) {
        StringBuilder text = null;
        boolean hasChildElements = false;
        if (withContent) {
            for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
                short type = node.getNodeType();
                // Adjacent text and CDATA children are joined, so "a <![CDATA[b]]>" gives "a b".
                if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
                    if (text == null) {
                        text = new StringBuilder();
                    }
                    text.append(node.getNodeValue());
                } else if (type == Node.ELEMENT_NODE) {
                    hasChildElements = true;
                }
            }
        }
        String value = text == null ? null : text.toString();
        // White-space-only text is dropped only when there are child elements; a leaf like a title
        // holding two spaces keeps them.
        if (hasChildElements && value != null && value.trim().isEmpty()) {
            value = null;
        }
        SimpleElement simple = new SimpleElement(element.getNodeName(), value);
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            simple.addAttribute(attribute.getNodeName(), attribute.getNodeValue());
        }
        if (hasChildElements) {
            for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    // Recursion copies nested elements to any depth, always with their content.
                    simple.addChild(toSimpleElement((Element) node, true));
                }
            }
        }
        return simple;
    }
}
