/*
 * Copies the webapp from src/main/webapp into webapps/alert under the working folder, clears the
 * jobs folder and seeds one left-over fan-out job. It then starts a LocalServer on 8090 as the
 * clients and an embedded Tomcat on 8080 serving that copy. The test posts jobs through the
 * servlets, waits for the resulting posts at the clients and checks the GET actions of
 * AlertMonitor and FilterMonitor. The seeded file has to exist before tomcat.start(), and both
 * fixed ports must be free.
 */
package it.jrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

/**
 * The webapp with its own web.xml and queue files in Tomcat on port 8080, its clients on 8090, as
 * in the README. The test's working folder is Tomcat's, where the webapp lies at webapps/alert.
 */
public class PipelineTest {
    private static final String BASE = "http://localhost:8080/alert/";

    /**
     * Two items: item-1 carries a source url, emm:language and emm:html, while item-2 has only
     * title, guid, source and text. Further jobs are made by renaming item-1, so each delivered
     * feed can be told apart by its guid.
     */
    static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:emm=\"http://localhost/emm\"><channel>"
            + "<title>Example</title><language>en</language><emm:origin>news</emm:origin>"
            + "<item><title>Floods in the valley</title><guid>item-1</guid><source url=\"http://localhost/s\">Daily Example</source>"
            + "<emm:language>en</emm:language><emm:html>&lt;p&gt;</emm:html>"
            + "<emm:text>The river flooded the town after heavy rain.</emm:text></item>"
            + "<item><title>Cholera outbreak reported</title><guid>item-2</guid><source>Daily Example</source>"
            + "<emm:text>An outbreak of cholera in the region.</emm:text></item></channel></rss>";

    /**
     * Returns the status and body as strings. For status 400 and above the body comes from the
     * error stream, which may be null and then gives an empty body. A null form sends no body,
     * while an empty form still writes an empty request body.
     */
    private static String[] call(String method, String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = c.getOutputStream();
            out.write(form.getBytes("utf-8"));
            out.close();
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return new String[] { Integer.toString(status), in == null ? "" : new String(LocalServer.readAll(in), "utf-8") };
    }

    private static String job(String id, String xml) throws IOException {
        return "id=" + URLEncoder.encode(id, "utf-8") + "&xml=" + URLEncoder.encode(xml, "utf-8");
    }

    private static void replace(Path from, Path to) throws IOException {
        if (Files.exists(to)) {
            try (Stream<Path> old = Files.walk(to)) {
                // Reverse order lists children before their parents, so each folder is already
                // empty when it is deleted.
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        if (from != null) {
            try (Stream<Path> files = Files.walk(from)) {
                // Files.walk yields a folder before its contents, and its first path is from
                // itself, which relativizes to an empty path and so creates to; every target
                // folder therefore exists before files are copied into it.
                for (Path p : (Iterable<Path>) files::iterator) {
                    Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    @Test
    public void aJobRunsThroughThePipeline() throws Exception {
        File base = new File("").getAbsoluteFile();
        Path webapp = base.toPath().resolve("webapps/alert");
        Files.createDirectories(webapp.getParent());
        // The basedir property, when set, names the project folder; otherwise ../.. relative to
        // the working folder is used.
        replace(Paths.get(System.getProperty("basedir", "../.."), "src/main/webapp"), webapp);
        // With a null source replace() only clears, so no job from an earlier run remains besides
        // the seeded one.
        replace(null, base.toPath().resolve("jobs"));
        // a job left by an earlier run is taken up when FanOutBuffer starts
        File left = new File(base, "jobs/fanout/left-job");
        left.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(left);
        out.write(FEED.replace("item-1", "left-1").getBytes("utf-8"));
        out.close();

        LocalServer clients = new LocalServer(8090);
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base.getPath());
        tomcat.setPort(8080);
        tomcat.getConnector();
        tomcat.addWebapp("/alert", webapp.toString());
        tomcat.start();
        try {
            // LegacyFanOutBuffer drops channels in other languages than its own
            String german = FEED.replace("<language>en", "<language>de").replace("item-1", "de-1");
            // The German copy renames item-1 to de-1, which the checks on /legacy below expect
            // never to arrive.
            assertEquals("200", call("POST", BASE + "LegacyFanOutBuffer", job("de-job", german))[0]);
            assertEquals("200", call("POST", BASE + "AlertMonitor", job("job-1", FEED))[0]);

            // Two posts are expected, from the seeded job and from job-1. Their order is not
            // fixed, so the next two lines pick each one by its id field, which here carries the
            // guid of the feed's first item.
            List<LocalServer.Request> rss = clients.await("/rss", 2, 30000);
            assertEquals(2, rss.size());
            String fromLeft = rss.get(0).field("id").equals("left-1") ? rss.get(0).field("xml") : rss.get(1).field("xml");
            String fromJob = rss.get(0).field("id").equals("item-1") ? rss.get(0).field("xml") : rss.get(1).field("xml");
            assertTrue(fromLeft, fromLeft.contains("<guid>left-1</guid>") && !fromLeft.contains("<category"));
            // In job-1, item-1 should gain Floods at rank 0 with score 25, followed by the filter
            // category NaturalDisasters, whose trigger is prefixed with (Floods). item-2 likewise
            // gets Epidemics and then HealthWatch.
            assertTrue(fromJob, fromJob.contains("<category emm:rank=\"0\" emm:score=\"25\" emm:trigger=\""));
            assertTrue(fromJob, fromJob.contains(">Floods</category><category emm:trigger=\"(Floods)"));
            assertTrue(fromJob, fromJob.contains(">NaturalDisasters</category></item>"));
            assertTrue(fromJob, fromJob.contains(">Epidemics</category><category emm:trigger=\"(Epidemics)"));
            assertTrue(fromJob, fromJob.contains(">HealthWatch</category></item>"));

            // Four legacy posts are expected, one per item. The alert field lists the item's
            // categories, and html is left out.
            List<LocalServer.Request> legacy = clients.await("/legacy", 4, 30000);
            assertEquals(4, legacy.size());
            boolean found = false;
            for (LocalServer.Request post : legacy) {
                assertTrue(!"de-1".equals(post.field("guid")));
                if ("item-1".equals(post.field("guid"))) {
                    found = true;
                    assertEquals("[Floods, NaturalDisasters]", post.form().get("alert").toString());
                    assertNull(post.field("html"));
                }
            }
            assertTrue(found);
            // The local queue posts a file path as its id; that file must exist inside the
            // webapp's Qs/local folder.
            String path = clients.await("/local", 2, 30000).get(0).field("id");
            assertTrue(path, new File(path).exists() && path.startsWith(webapp.resolve("Qs/local").toString()));

            assertTrue(call("GET", BASE + "AlertMonitor?action=alertInfo", null)[1].contains("<alert id=\"Poaching\" threshold=\"10\" file=\"wildlife.xml\" />"));
            String defUrl = call("GET", BASE + "AlertMonitor?action=alertDefURL&alertID=Poaching", null)[1];
            assertEquals(BASE + "alerts/wildlife.xml", defUrl);
            assertTrue(call("GET", defUrl, null)[1].contains("<alert id=\"Poaching\""));
            assertTrue(call("GET", BASE + "AlertMonitor?action=alertUpdate&update=true", null)[1].matches("<update><status>\\d+</status>.*"));
            assertTrue(call("GET", BASE + "AlertMonitor?action=alertUpdate&update=false", null)[1].startsWith("<update><status>cancelled</status>"));
            assertTrue(call("GET", BASE + "AlertMonitor?action=jobQ", null)[1].contains("<AlertMonitorQ>"));
            // alertDefURL without an alertID still answers 200, whereas a GET with no action is
            // refused with 400.
            assertEquals("200", call("GET", BASE + "AlertMonitor?action=alertDefURL", null)[0]);
            assertEquals("400", call("GET", BASE + "AlertMonitor", null)[0]);
            assertTrue(call("GET", BASE + "AlertMonitor?action=alertInit", null)[1].contains("<alerts><alert id="));
            assertTrue(call("GET", BASE + "FilterMonitor?action=filterInfo", null)[1].contains("<profile name=\"NaturalDisasters\">"));
            assertTrue(call("GET", BASE + "FilterMonitor?action=filterUpdate&update=false", null)[1].startsWith("<update><status>cancelled"));

            // A job id that climbs out of the job folder is refused, as is a POST with an empty
            // body.
            assertEquals("400", call("POST", BASE + "FilterMonitor", job("../outside", FEED))[0]);
            assertEquals("400", call("POST", BASE + "AlertMonitor", "")[0]);
            // A Text parameter is analysed at once, and the analysis comes back in the response.
            String analysis = call("POST", BASE + "AlertMonitor", "Text=" + URLEncoder.encode("An earthquake and its tremors.", "utf-8"))[1];
            assertTrue(analysis, analysis.contains("<alert id=\"Earthquake\"  triggered=\"true\">"));

            // after alertInit the workers take jobs again
            assertEquals("200", call("POST", BASE + "AlertMonitor", job("job-2", FEED.replace("item-1", "item-3")))[0]);
            // await counts every post so far, so three means that job-2 produced one more /rss
            // post.
            assertEquals(3, clients.await("/rss", 3, 30000).size());
        } finally {
            tomcat.stop();
            tomcat.destroy();
            clients.close();
        }
    }
}
