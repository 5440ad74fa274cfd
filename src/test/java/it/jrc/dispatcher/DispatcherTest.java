/*
 * Writes a queue definition with rss, local, legacy, forwarding and failing queues, all pointing
 * at a LocalServer. It runs a Dispatcher over it and checks what each queue posts, what stays on
 * disk and which queues raise a size warning. The second test drives DispatchQ and LegacyQ
 * directly to pin down when a queued file counts as sent.
 */
package it.jrc.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.jrc.LocalServer;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DispatcherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The first item's guid is g- plus the origin, so posts can be traced to their feed. That item
     * has a source url, language, html, two categories and an enclosure; the second item has only
     * a title and a guid.
     */
    private static RSS feed(String origin) throws Exception {
        return new RSSParser().parse(new StringReader("<rss><channel><emm:origin>" + origin + "</emm:origin>"
                + "<item><title>Floods</title><guid>g-" + origin + "</guid><source url=\"http://localhost/s\">Daily</source>"
                + "<emm:language>en</emm:language><emm:html>&lt;p&gt;</emm:html><category>Floods</category><category>P</category>"
                + "<enclosure url=\"http://localhost/a.jpg\">pic</enclosure></item>"
                + "<item><title>Second</title><guid>g2</guid></item></channel></rss>"));
    }

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("utf-8"));
        out.close();
    }

    @Test
    public void eachQueueTypeDeliversWhatItShould() throws Exception {
        LocalServer client = new LocalServer(0);
        // /down always answers 500, so nothing sent there is delivered.
        client.on("/down", (ex, r) -> LocalServer.respond(ex, 500, "text/plain", new byte[0]));
        File qDef = tmp.newFile("queues.xml");
        write(qDef, "<queues>"
                + "<queue name=\"rss\" type=\"rss\" url=\"" + client.url("/rss") + "\"/>"
                + "<queue name=\"local\" type=\"local\" url=\"" + client.url("/local") + "\"/>"
                + "<queue name=\"legacy\" type=\"legacy\" url=\"" + client.url("/legacy") + "\"><ignore>html</ignore><ignore>enclosure</ignore></queue>"
                + "<queue name=\"fwd\" url=\"" + client.url("/fwd") + "\" forward=\"news, blogs\"/>"
                + "<queue name=\"down\" url=\"" + client.url("/down") + "\"/>"
                + "</queues>");
        File qBase = tmp.newFolder("Qs");
        // A file left in the rss queue folder, expected to be posted at initQs with id left and
        // its content as xml.
        write(new File(qBase, "rss/left-120000.000.1.q.xml"), "<rss>left over</rss>");
        List<String> warnings = Collections.synchronizedList(new ArrayList<String>());
        Dispatcher dispatcher = new Dispatcher();
        // The listener records the name of each queue reported to it.
        dispatcher.setQAlert(1, (name, size) -> warnings.add(name));
        try {
            dispatcher.initQs(qDef.getPath(), qBase.getPath());
            LocalServer.Request left = client.await("/rss", 1, 5000).get(0);
            assertEquals("left", left.field("id"));
            assertEquals("<rss>left over</rss>", left.field("xml"));

            dispatcher.send(feed("press"));
            dispatcher.send(feed("blogs"));

            List<LocalServer.Request> rss = client.await("/rss", 3, 5000);
            // Post 0 is the left-over file, so the press feed arrives second, with the guid of its
            // first item as its id.
            assertEquals("g-press", rss.get(1).field("id"));
            assertTrue(rss.get(1).field("xml").contains("<emm:origin>press</emm:origin>"));

            String path = client.await("/local", 1, 5000).get(0).field("id");
            assertTrue(path, path.startsWith(new File(qBase, "local").getPath()) && new File(path).exists());

            // Expects two posts per feed, one per item. Each carries guid, title, feedname from
            // the source text, sourceUrl, lang and one alert value per category; html and
            // enclosureUrl are dropped by the queue's ignore list.
            List<LocalServer.Request> legacy = client.await("/legacy", 4, 5000);
            LocalServer.Request first = legacy.get(0);
            assertEquals("g-press", first.field("guid"));
            assertEquals("Floods", first.field("title"));
            assertEquals("Daily", first.field("feedname"));
            assertEquals("http://localhost/s", first.field("sourceUrl"));
            assertEquals("en", first.field("lang"));
            assertEquals(Arrays.asList("Floods", "P"), first.form().get("alert"));
            assertNull(first.field("html"));
            assertNull(first.field("enclosureUrl"));
            assertEquals("g2", legacy.get(1).field("guid"));

            // forward names news and blogs, so only the blogs feed should arrive. Waiting 1000 ms
            // for a second post that never comes confirms that press was not forwarded.
            List<LocalServer.Request> forwarded = client.await("/fwd", 2, 1000);
            assertEquals(1, forwarded.size());
            assertEquals("g-blogs", forwarded.get(0).field("id"));

            client.await("/down", 1, 5000);
            // Both feeds failed at /down and stay as two files in its folder.
            assertEquals(2, new File(qBase, "down").listFiles().length);
            assertTrue(warnings.contains("rss"));
            assertFalse(warnings.contains("fwd"));
        } finally {
            dispatcher.destroy();
            client.close();
        }
        // After destroy the rss folder must be empty, the left-over file included.
        assertEquals(0, new File(qBase, "rss").listFiles().length);
    }

    @Test
    public void aFileCountsAsSentOnlyWhenWrittenAndAllItsItemsAreTaken() throws Exception {
        LocalServer client = new LocalServer(0);
        client.on("/accepted", (ex, r) -> LocalServer.respond(ex, 202, "text/plain", new byte[0]));
        client.on("/second-fails", (ex, r) -> LocalServer.respond(ex, "g2".equals(r.field("guid")) ? 500 : 200, "text/plain", new byte[0]));
        String qBase = tmp.newFolder("Qs").getPath();
        try {
            DispatchQ rss = new DispatchQ("rss", qBase, client.url("/accepted"), null);
            File sent = rss.write("id", "<rss/>");
            rss.q(sent);
            // A 202 answer counts as accepted: reSend reports success and the file is deleted.
            assertTrue(rss.reSend(sent));
            assertFalse(sent.exists());

            LegacyQ accepted = new LegacyQ("accepted", qBase, client.url("/accepted"), new Vector<String>());
            File twoItems = accepted.write("id", feed("press").toString());
            assertEquals(200, accepted.doPost(twoItems));
            // Three posts have arrived by now, one from reSend and one per item of the two-item
            // file; with ms 0, await only counts.
            assertEquals(3, client.await("/accepted", 3, 0).size());
            LegacyQ failing = new LegacyQ("failing", qBase, client.url("/second-fails"), new Vector<String>());
            // A single refused item is enough for the whole file to fail.
            assertNotEquals(200, failing.doPost(twoItems));
            File broken = new File(qBase, "accepted/broken.q.xml");
            write(broken, "not rss");
            // A file that does not parse as RSS also fails.
            assertNotEquals(200, accepted.doPost(broken));

            DispatchQ gone = new DispatchQ("gone", qBase, client.url("/accepted"), null);
            // Deleting the queue folder after construction makes send return -1.
            new File(qBase, "gone").delete();
            assertEquals(-1, gone.send("id", "<rss/>"));
        } finally {
            client.close();
        }
    }
}
