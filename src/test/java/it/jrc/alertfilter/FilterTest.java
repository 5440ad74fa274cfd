/*
 * Builds Filter objects from profile XML named P and runs process() on items parsed by RSSParser.
 * process returns the profile name when the item passes and null otherwise. In the combination
 * tests a passing item also gains a category P, and a failing one is left unchanged.
 */
package it.jrc.alertfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

public class FilterTest {

    private static Filter profile(String rules) throws Exception {
        String xml = "<profile name=\"P\">" + rules + "</profile>";
        return new Filter(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("utf-8"))).getDocumentElement());
    }

    private static RSSItem item(String content) throws Exception {
        return new RSSParser().parse(new StringReader("<rss><channel><item><title>t</title>" + content + "</item></channel></rss>"))
                .getItems().get(0);
    }

    private static String from(Filter filter, String source) throws Exception {
        return filter.process(item("<source>" + source + "</source>"));
    }

    @Test
    public void sourceRules() throws Exception {
        // Plain source names form a list that the item's source must be in.
        Filter listed = profile("<source>Daily</source><source>Weekly</source>");
        assertEquals("P", from(listed, "Weekly"));
        assertNull(from(listed, "Other"));

        Filter excluded = profile("<source>!Rumour Mill</source>");
        assertNull(from(excluded, "Rumour Mill"));
        assertEquals("P", from(excluded, "Daily"));

        // @ matches a prefix of the source name, so Gov Times passes and Daily Gov does not. A
        // leading ! inverts a rule, and combines with @ as !@.
        Filter prefixed = profile("<source>@Gov</source>");
        assertEquals("P", from(prefixed, "Gov Times"));
        assertNull(from(prefixed, "Daily Gov"));

        Filter prefixExcluded = profile("<source>!@Spam</source>");
        assertNull(from(prefixExcluded, "Spam News"));
        assertEquals("P", from(prefixExcluded, "Daily"));
    }

    @Test
    public void countryAndLanguageRules() throws Exception {
        // Country and language lists are comma separated, with spaces allowed. An item without a
        // source country is rejected even when its language fits.
        Filter filter = profile("<sourceCountries>IT, FR</sourceCountries><languages>en,fr</languages>");
        assertEquals("P", filter.process(item("<emm:sourceCountry>FR</emm:sourceCountry><emm:language>en</emm:language>")));
        assertNull(filter.process(item("<emm:sourceCountry>DE</emm:sourceCountry><emm:language>en</emm:language>")));
        assertNull(filter.process(item("<emm:sourceCountry>IT</emm:sourceCountry><emm:language>de</emm:language>")));
        assertNull(filter.process(item("<emm:language>en</emm:language>")));
    }

    @Test
    public void rankLimitAndCombinations() throws Exception {
        // Both or groups must match and the not group must not. The first or needs Floods or a
        // Rome in the geo domain, the second any category at all, and Sport vetoes the item. The
        // rank limit of 2 applies to categories that carry emm:rank.
        Filter filter = profile("<rank>2</rank><combination><or><category>Floods</category><category>geo/Rome</category></or>"
                + "<or><category>*</category></or><not><category>Sport</category></not></combination>");
        RSSItem flood = item("<category emm:rank=\"1\" emm:trigger=\"rain[1]; \">Floods</category>");
        assertEquals("P", filter.process(flood));
        assertEquals("[Floods, P]", flood.getCategories().toString());
        // The added category's trigger is the matched category's trigger, prefixed with that
        // category's name in brackets.
        assertEquals("(Floods)rain[1]; ", flood.getCategoryElements().get(1).getAttributeValue("emm:trigger"));

        RSSItem rankedTooLow = item("<category emm:rank=\"3\">Floods</category>");
        // Floods at rank 3 is over the limit, so nothing matches and no category is added; Floods
        // with no rank still counts.
        assertNull(filter.process(rankedTooLow));
        assertEquals("[Floods]", rankedTooLow.getCategories().toString());
        assertEquals("P", filter.process(item("<category>Floods</category>")));

        assertNull(filter.process(item("<category>Rome</category>")));
        assertEquals("P", filter.process(item("<category domain=\"geo\">Rome</category>")));
        assertNull(filter.process(item("<category emm:rank=\"0\">Floods</category><category>Sport</category>")));

        Filter any = profile("<combination><or><category>*</category></or></combination>");
        // * needs at least one category, and a category matched only by * lends no trigger.
        assertNull(any.process(item("")));
        RSSItem anything = item("<category>Whatever</category>");
        assertEquals("P", any.process(anything));
        assertNull(anything.getCategoryElements().get(1).getAttributeValue("emm:trigger"));
    }
}
