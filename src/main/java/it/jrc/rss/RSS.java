/*
 * Holds an RSS document and writes it as XML. The root supplies the outer tag and its attributes,
 * and the channel elements and then the items are written inside a single channel element.
 * RSSParser fills it through setRoot, addElement and addItem; a newly built RSS starts with an rss
 * root of version 2.0.
 */
package it.jrc.rss;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Vector;

/**
 * An RSS document: its root element with its attributes, the elements of its channel and its
 * items.
 */
public class RSS {
    private SimpleElement root;
    private ArrayList<SimpleElement> channelElements = new ArrayList<SimpleElement>();
    private Vector<RSSItem> items = new Vector<RSSItem>();

    public RSS() {
        // This default root holds only its name and version attribute, and RSSParser replaces it.
        root = new SimpleElement("rss", null);
        root.addAttribute("version", "2.0");
    }

    void setRoot(SimpleElement root) {
        this.root = root;
    }

    void addElement(SimpleElement element) {
        channelElements.add(element);
    }

    public Vector<RSSItem> getItems() {
        return items;
    }

    public void addItem(RSSItem item) {
        items.add(item);
    }

    /**
     * An existing first title is replaced in place, keeping its position; otherwise the new title
     * is inserted before all other channel elements.
     */
    public void setTitle(String title) {
        SimpleElement element = new SimpleElement("title", title);
        for (int i = 0; i < channelElements.size(); i++) {
            if (channelElements.get(i).getName().equals("title")) {
                channelElements.set(i, element);
                return;
            }
        }
        channelElements.add(0, element);
    }

    /**
     * @return the first channel element of that name, or null
     */
    public SimpleElement getElement(String name) {
        return SimpleElement.first(channelElements, name);
    }

    public String getLanguage() {
        SimpleElement language = getElement("language");
        return language == null ? null : language.getValue();
    }

    /**
     * @return the channel's guid, else the first item's guid
     */
    public String getGuid() {
        SimpleElement guid = getElement("guid");
        if (guid != null) {
            return guid.getValue();
        }
        // With no channel guid, the first item's guid is used, which may itself be null; with no
        // items the result is null.
        return items.isEmpty() ? null : items.get(0).getGuid();
    }

    /**
     * The writer is flushed but left open.
     */
    public void toXML(Writer w) throws IOException {
        w.write(toString());
        w.flush();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(8192);
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        // Only the root's start tag is written, so any text or children of the root are not
        // output; the closing tag repeats the root's name.
        root.openTag(sb);
        sb.append("><channel>");
        for (SimpleElement element : channelElements) {
            element.toXML(sb);
        }
        // Items always follow all channel elements, whatever their order in the parsed document.
        for (RSSItem item : items) {
            item.toXML(sb);
        }
        sb.append("</channel></").append(root.getName()).append('>');
        return sb.toString();
    }
}
