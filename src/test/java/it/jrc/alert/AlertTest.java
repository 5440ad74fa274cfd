/*
 * Before each test, writes three alert definition files into a temporary folder, one of them
 * malformed, and loads them with alertInit. The tests run Analyser on a text or on a page served
 * by LocalServer and parse its output back into a DOM. They also categorise RSS items with
 * ProcessRSS, call AlertMonitor.doGet with servlet objects built by Proxy, and reload from an
 * empty folder.
 */
package it.jrc.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.jrc.LocalServer;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AlertTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AlertManager manager;

    @Before
    public void definitions() throws Exception {
        // Score needs 20: flood* adds 10 and heavy rain 15, so a text with both scores 25. Combo
        // needs outbreak together with cholera or measles. Rejected pairs storm* with a negative
        // weight on brainstorm*.
        write("a.xml", "<alerts>"
                + "<alert id=\"Score\" threshold=\"20\"><pattern weight=\"10\">flood*</pattern><pattern weight=\"15\">heavy rain</pattern></alert>"
                + "<alert id=\"Combo\"><combination><or><pattern>outbreak</pattern></or>"
                + "<or><pattern>cholera</pattern><pattern>measles</pattern></or></combination></alert>"
                + "<alert id=\"Rejected\" threshold=\"5\"><pattern weight=\"10\">storm*</pattern><pattern weight=\"-27683\">brainstorm*</pattern></alert>"
                + "</alerts>");
        // HeldBack fires on fire unless fire drill is also present; Poaching has a single poach*
        // pattern of weight 10 against a threshold of 10.
        write("b.xml", "<alerts><alert id=\"HeldBack\"><combination><or><pattern>fire</pattern></or>"
                + "<not><pattern>fire drill</pattern></not></combination></alert>"
                + "<alert id=\"Poaching\" threshold=\"10\"><pattern weight=\"10\">poach*</pattern></alert></alerts>");
        // Left unclosed, yet alertInit still returns true, and the reload test expects no alert
        // named Broken.
        write("broken.xml", "<alerts><alert id=\"Broken\">");
        manager = new AlertManager();
        assertTrue(manager.alertInit(tmp.getRoot().getPath()));
    }

    private void write(String name, String xml) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), name));
        out.write(xml.getBytes("utf-8"));
        out.close();
    }

    /**
     * Passes either a url or a text to Analyser and parses what it writes, so malformed output
     * fails the test.
     */
    private Document analyse(String url, String text) throws Exception {
        StringWriter sw = new StringWriter();
        new Analyser(manager).run(new PrintWriter(sw), url, text);
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(sw.toString().getBytes("utf-8")));
    }

    /**
     * Maps each alert element by its id; a repeated id keeps the last element.
     */
    private static HashMap<String, Element> alerts(Document doc) {
        HashMap<String, Element> alerts = new HashMap<String, Element>();
        NodeList list = doc.getElementsByTagName("alert");
        for (int i = 0; i < list.getLength(); i++) {
            alerts.put(((Element) list.item(i)).getAttribute("id"), (Element) list.item(i));
        }
        return alerts;
    }

    /**
     * Returns the text of the first descendant with that name, or null when there is none.
     */
    private static String child(Element e, String name) {
        NodeList list = e.getElementsByTagName(name);
        return list.getLength() == 0 ? null : list.item(0).getTextContent();
    }

    @Test
    public void analysesATextByScoreCombinationRejectionAndNotGroup() throws Exception {
        // slices of 100 characters: the outbreak in slice 0, cholera in 1, the flooding in 2
        String text = String.format("%-100s%-150s%s", "An outbreak.", "Cholera spreads. A storm and some brainstorming. A fire drill.",
                "Flooding after heavy rain.");
        HashMap<String, Element> alerts = alerts(analyse(null, text));
        assertEquals(4, alerts.size());

        Element score = alerts.get("Score");
        assertEquals("true", score.getAttribute("triggered"));
        // rank is expected to be the slice where the alert is reached: 2 for Score, 1 for Combo
        // once cholera joins the outbreak, and 0 for HeldBack in the short text.
        assertEquals("2", child(score, "rank"));
        Element scoreValue = (Element) score.getElementsByTagName("score").item(0);
        assertEquals("25", scoreValue.getAttribute("value"));
        assertEquals("20", scoreValue.getAttribute("threshold"));
        // Holds one running total per slice: 0 until slice 2, where 10 + 15 brings it to 25, then
        // unchanged.
        assertEquals("0.0,0.0,25.0,25.0,25.0,25.0,25.0,25.0,25.0,25.0", child(score, "accum"));
        NodeList words = score.getElementsByTagName("word");
        assertEquals(2, words.getLength());
        for (int i = 0; i < words.getLength(); i++) {
            Element word = (Element) words.item(i);
            assertEquals(word.getAttribute("value").equals("Flooding") ? "250" : "265", word.getTextContent());
        }

        Element combo = alerts.get("Combo");
        assertEquals("true", combo.getAttribute("triggered"));
        assertEquals("true", ((Element) combo.getElementsByTagName("score").item(0)).getAttribute("combination"));
        assertEquals("1", child(combo, "rank"));

        // Untriggered alerts are listed without a triggered attribute: Rejected despite the storm,
        // and HeldBack because of the fire drill.
        assertEquals("", alerts.get("Rejected").getAttribute("triggered"));
        assertEquals("", alerts.get("HeldBack").getAttribute("triggered"));
        assertFalse(alerts.containsKey("Poaching"));

        Element fire = alerts(analyse(null, "A fire in the hills.")).get("HeldBack");
        assertEquals("true", fire.getAttribute("triggered"));
        assertEquals("0", child(fire, "rank"));
    }

    @Test
    public void analysesThePageAtAUrl() throws Exception {
        LocalServer server = new LocalServer(0);
        // The handler sleeps 20 ms so that the reported parseTime is above zero.
        server.on("/page", (ex, r) -> {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
            LocalServer.respond(ex, 200, "text/html; charset=utf-8", "<html><body><p>Flooding</p><p>after heavy rain</p></body></html>".getBytes("utf-8"));
        });
        try {
            Document doc = analyse(server.url("/page"), null);
            assertEquals("true", alerts(doc).get("Score").getAttribute("triggered"));
            Element text = (Element) doc.getElementsByTagName("text").item(0);
            // The paragraphs' text is expected joined, with a space at each tag boundary.
            assertEquals(" Flooding after heavy rain ", text.getTextContent());
            assertTrue(Long.parseLong(text.getAttribute("parseTime")) > 0);

            String missing = "http://localhost:" + server.port() + "/missing";
            server.on("/missing", (ex, r) -> LocalServer.respond(ex, 404, "text/html", new byte[0]));
            // A 404 page yields a noResult element holding the URL.
            assertEquals(missing, analyse(missing, null).getElementsByTagName("noResult").item(0).getTextContent());
        } finally {
            server.close();
        }
    }

    @Test
    public void processItemAddsCategoriesAndTagsQuotes() throws Exception {
        ProcessRSS process = new ProcessRSS("test", manager, null, null, true);
        RSSItem item = item("<title>POACHING AND FLOODS</title><emm:text>Flooding after heavy rain, poachers seen.</emm:text>"
                + "<emm:quote>flood, flood and flood</emm:quote><emm:quote>nothing</emm:quote><emm:fullgeo class=\"3\"/>");
        process.processItem(item);
        // FLOODS in the title and Flooding in the text each add 10, and heavy rain adds 15, giving
        // 35. Although poach words appear, only Score is added.
        assertEquals("[Score]", item.getCategories().toString());
        SimpleElement category = item.getCategoryElements().get(0);
        assertEquals("0", category.getAttributeValue("emm:rank"));
        assertEquals("35", category.getAttributeValue("emm:score"));
        String trigger = category.getAttributeValue("emm:trigger");
        assertTrue(trigger, trigger.contains("floods[1]; ") && trigger.contains("Flooding[1]; ") && trigger.contains("heavy rain[1]; "));
        // Only the quote containing Score's words gets a categories attribute.
        ArrayList<SimpleElement> quotes = item.getElements("emm:quote");
        assertEquals("Score", quotes.get(0).getAttributeValue("categories"));
        assertNull(quotes.get(1).getAttributeValue("categories"));

        // Unlike the first item, this one has an emm:fullgeo of class 10 naming a place, and it
        // gets Poaching.
        RSSItem inPark = item("<title>Rhino poachers caught</title><emm:fullgeo class=\"10\">Park</emm:fullgeo>");
        process.processItem(inPark);
        assertEquals("[Poaching]", inPark.getCategories().toString());
    }

    @Test
    public void abortIsRefusedToAnotherMachine() throws Exception {
        // A one-element array lets the lambda record the status passed to sendError.
        int[] status = new int[1];
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                (proxy, method, args) -> method.getName().equals("getRemoteAddr") ? "192.0.2.1" : "abort");
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletResponse.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("sendError")) {
                        status[0] = (Integer) args[0];
                    }
                    return null;
                });
        // An abort from that address must be refused with 403.
        new AlertMonitor().doGet(request, response);
        assertEquals(403, status[0]);
    }

    private static RSSItem item(String content) throws Exception {
        return new RSSParser().parse(new StringReader("<rss><channel><item>" + content + "</item></channel></rss>")).getItems().get(0);
    }

    @Test
    public void reloadKeepsTheAlertsWhenNoneCanBeLoaded() throws Exception {
        // alertInfo gives the defining file's name, or an empty string for an unknown id.
        assertEquals("b.xml", manager.alertInfo("Poaching"));
        assertEquals("", manager.alertInfo("Broken"));
        String info = manager.Info();
        // Info shows a threshold only for alerts that declare one.
        assertTrue(info, info.startsWith("<alerts>") && info.contains("<alert id=\"Score\" threshold=\"20\" file=\"a.xml\" />")
                && info.contains("<alert id=\"Combo\" file=\"a.xml\" />"));
        // Loading from an empty folder reports false and keeps the alerts already loaded.
        assertFalse(manager.alertInit(tmp.newFolder("empty").getPath()));
        assertEquals("a.xml", manager.alertInfo("Score"));
    }
}
