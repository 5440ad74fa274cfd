/*
 * Keeps an item's child elements in document order and reads them by name. Each getter returns the
 * text of the first child of that name, or null when there is none, and names keep their prefix,
 * as in emm:text. Categories and enclosures collect every child of that name in order. addCategory
 * appends at the end, so toXML writes a new category after the existing children.
 */
package it.jrc.rss;

import java.util.ArrayList;
import java.util.Vector;

/**
 * One &lt;item&gt; of an RSS document, kept as its child elements in their order.
 */
public class RSSItem {
    /**
     * Several children may share a name, for example repeated category elements.
     */
    private ArrayList<SimpleElement> elements = new ArrayList<SimpleElement>();

    void addElement(SimpleElement element) {
        elements.add(element);
    }

    private SimpleElement getElement(String name) {
        return SimpleElement.first(elements, name);
    }

    private String getValue(String name) {
        SimpleElement element = getElement(name);
        return element == null ? null : element.getValue();
    }

    public String getTitle() {
        return getValue("title");
    }

    public String getLink() {
        return getValue("link");
    }

    public String getDescription() {
        return getValue("description");
    }

    public String getPubDate() {
        return getValue("pubDate");
    }

    public String getGuid() {
        return getValue("guid");
    }

    public String getSource() {
        return getValue("source");
    }

    public String getSourceUrl() {
        SimpleElement source = getElement("source");
        // This is the url attribute of the first source child.
        return source == null ? null : source.getAttributeValue("url");
    }

    public String getText() {
        return getValue("emm:text");
    }

    public String getHTML() {
        return getValue("emm:html");
    }

    public String getLanguage() {
        return getValue("emm:language");
    }

    public String getSourceCountry() {
        return getValue("emm:sourceCountry");
    }

    public String getSourceRank() {
        return getValue("emm:sourceRank");
    }

    public String getContentType() {
        return getValue("emm:contentType");
    }

    private ArrayList<SimpleElement> elementsNamed(String name) {
        ArrayList<SimpleElement> found = new ArrayList<SimpleElement>();
        for (SimpleElement element : elements) {
            if (element.getName().equals(name)) {
                found.add(element);
            }
        }
        return found;
    }

    /**
     * @return the child elements of that name, or null when there is none
     */
    public ArrayList<SimpleElement> getElements(String name) {
        // Unlike getCategoryElements, which returns an empty list, this returns null when no child
        // has the name.
        ArrayList<SimpleElement> found = elementsNamed(name);
        return found.isEmpty() ? null : found;
    }

    public ArrayList<SimpleElement> getCategoryElements() {
        return elementsNamed("category");
    }

    public ArrayList<String> getCategories() {
        ArrayList<String> categories = new ArrayList<String>();
        for (SimpleElement category : getCategoryElements()) {
            categories.add(category.getValue());
        }
        return categories;
    }

    public void addCategory(SimpleElement category) {
        elements.add(category);
    }

    public Vector<Enclosure> getEnclosures() {
        // Each call builds new Enclosure wrappers, which read the same elements.
        Vector<Enclosure> enclosures = new Vector<Enclosure>();
        for (SimpleElement element : elementsNamed("enclosure")) {
            enclosures.add(new Enclosure(element));
        }
        return enclosures;
    }

    void toXML(StringBuilder sb) {
        // The children are written in their stored order.
        sb.append("<item>");
        for (SimpleElement element : elements) {
            element.toXML(sb);
        }
        sb.append("</item>");
    }
}
