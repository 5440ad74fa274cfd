/*
 * Reads an enclosure element through its url, type, width and height attributes and its text; each
 * getter returns null when that attribute or text is missing.
 */
package it.jrc.rss;

/**
 * The &lt;enclosure&gt; of an item: the media that it points at.
 */
public class Enclosure {
    private SimpleElement element;

    Enclosure(SimpleElement element) {
        this.element = element;
    }

    public String getUrl() {
        return element.getAttributeValue("url");
    }

    public String getType() {
        return element.getAttributeValue("type");
    }

    public String getWidth() {
        return element.getAttributeValue("width");
    }

    public String getHeight() {
        return element.getAttributeValue("height");
    }

    public String getText() {
        return element.getValue();
    }
}
