/*
 * Round-trips RSS through RSSParser: a feed mixing plain RSS and emm-prefixed elements is parsed,
 * changed, written with toXML, parsed again and checked field by field. Other tests build an RSS
 * from scratch and check that input which is not XML is rejected.
 */
package it.jrc.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import org.junit.Test;

public class RSSParserTest {
    /**
     * The feed holds escaped text, attributes on source, category and enclosure, an entity with
     * repeated names, and a second item with only a title and a guid.
     */
    static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:emm=\"http://localhost/emm\"><channel>"
            + "<title>Feed &amp; co</title><language>en</language><emm:origin>news</emm:origin>"
            + "<item><title>First &lt;one&gt;</title><link>http://localhost/1</link><description>d1</description>"
            + "<pubDate>Thu, 17 Dec 2026 10:00:00 GMT</pubDate><guid>g1</guid>"
            + "<source url=\"http://localhost/src\">Daily</source><emm:text>text one</emm:text><emm:html>&lt;p&gt;</emm:html>"
            + "<emm:language>fr</emm:language><emm:sourceCountry>IT</emm:sourceCountry><emm:sourceRank>3</emm:sourceRank>"
            + "<emm:contentType>text/html</emm:contentType>"
            + "<category domain=\"x\" emm:rank=\"2\">Floods</category>"
            + "<enclosure url=\"http://localhost/a.jpg\" type=\"image/jpeg\" width=\"10\" height=\"20\">pic</enclosure>"
            + "<emm:entity id=\"7\"><emm:name>Rome</emm:name><emm:name>Roma</emm:name></emm:entity></item>"
            + "<item><title>Second</title><guid>g2</guid></item>"
            + "</channel></rss>";

    @Test
    public void keepsEverythingThroughAWriteAndARead() throws Exception {
        RSS rss = new RSSParser().parse(new StringReader(FEED));
        // Quotes in the value and brackets and a semicolon in the attribute test that text and
        // attribute escaping survive the round trip.
        SimpleElement added = new SimpleElement("category", "Profile \"A\"");
        added.addAttribute("emm:trigger", "(Floods)rain[1]; ");
        rss.getItems().get(1).addCategory(added);
        StringWriter w = new StringWriter();
        rss.toXML(w);
        // toXML and toString must produce the same text.
        assertEquals(rss.toString(), w.toString());

        RSS again = new RSSParser().parse(new StringReader(w.toString()));
        assertEquals("news", again.getElement("emm:origin").getValue());
        assertEquals("en", again.getLanguage());
        // The channel has no guid of its own; getGuid on the feed gives the first item's guid,
        // here g1.
        assertEquals("g1", again.getGuid());
        assertEquals(2, again.getItems().size());
        RSSItem first = again.getItems().get(0);
        // The escaped &lt;one&gt; comes back decoded as First <one>.
        assertEquals("First <one>", first.getTitle());
        assertEquals("http://localhost/1", first.getLink());
        assertEquals("d1", first.getDescription());
        assertEquals("Thu, 17 Dec 2026 10:00:00 GMT", first.getPubDate());
        assertEquals("Daily", first.getSource());
        assertEquals("http://localhost/src", first.getSourceUrl());
        assertEquals("text one", first.getText());
        assertEquals("<p>", first.getHTML());
        assertEquals("fr", first.getLanguage());
        assertEquals("IT", first.getSourceCountry());
        assertEquals("3", first.getSourceRank());
        assertEquals("text/html", first.getContentType());
        assertEquals("2", first.getCategoryElements().get(0).getAttributeValue("emm:rank"));
        assertEquals("x", first.getCategoryElements().get(0).getAttributeValue("domain"));
        Enclosure enclosure = first.getEnclosures().get(0);
        assertEquals(Arrays.asList("http://localhost/a.jpg", "image/jpeg", "10", "20", "pic"),
                Arrays.asList(enclosure.getUrl(), enclosure.getType(), enclosure.getWidth(), enclosure.getHeight(), enclosure.getText()));
        assertEquals("7", first.getElements("emm:entity").get(0).getAttributeValue("id"));
        // The written form keeps the nested names in order and with the repeated element.
        assertTrue(w.toString().contains("<emm:entity id=\"7\"><emm:name>Rome</emm:name><emm:name>Roma</emm:name></emm:entity>"));
        // The namespace declaration stays on the rss element and the ampersand in the title is
        // escaped again.
        assertTrue(w.toString().contains("<rss version=\"2.0\" xmlns:emm=\"http://localhost/emm\"><channel><title>Feed &amp; co</title>"));

        RSSItem second = again.getItems().get(1);
        assertEquals(Arrays.asList("Profile \"A\""), second.getCategories());
        assertEquals("(Floods)rain[1]; ", second.getCategoryElements().get(0).getAttributeValue("emm:trigger"));
        // A missing single element gives null, and getElements also gives null for an absent name,
        // while getEnclosures gives an empty list.
        assertNull(second.getText());
        assertNull(second.getElements("emm:quote"));
        assertEquals(0, second.getEnclosures().size());
    }

    @Test
    public void newRssTakesATitleAndItems() throws Exception {
        RSS rss = new RSS();
        RSSItem item = new RSSParser().parse(new StringReader(FEED)).getItems().get(1);
        rss.setTitle("Daily");
        rss.addItem(item);
        // The item taken from FEED is the second one, so the new feed's guid is g2 and it has no
        // language.
        RSS again = new RSSParser().parse(new StringReader(rss.toString()));
        assertEquals("Daily", again.getElement("title").getValue());
        assertEquals("g2", again.getGuid());
        assertNull(again.getLanguage());
    }

    @Test
    public void rejectsWhatIsNotXml() {
        try {
            // Any exception counts as a rejection; returning normally fails the test.
            new RSSParser().parse(new StringReader("not xml at all"));
            fail("parsed");
        } catch (Exception expected) {
        }
    }
}
