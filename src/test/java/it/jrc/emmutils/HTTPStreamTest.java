/*
 * Exercises HTTPStream against a LocalServer that each test starts on a free port and closes
 * afterwards. Handlers registered with on() answer by path. Each test then constructs a stream and
 * checks its status, final URI, type and encoding. The cases are redirects by Location header and
 * by meta refresh, gzip bodies, charsets found in meta tags and XML declarations, cross-host
 * redirects filtered by a host pattern, basic authentication, a read timeout and form posts.
 * server.await returns the recorded requests so the headers and body that were sent can be
 * checked.
 */
package it.jrc.emmutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import it.jrc.LocalServer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HTTPStreamTest {
    private LocalServer server;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port; server.url builds addresses on whatever port
        // was chosen.
        server = new LocalServer(0);
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * The bytes are decoded with the encoding the stream detected, so a wrong detection shows up
     * as a garbled é.
     */
    private static String read(HTTPStream stream) throws Exception {
        return new String(LocalServer.readAll(stream), stream.getEncoding());
    }

    @Test
    public void followsRedirectsDecodesGzipAndFindsTypeAndEncoding() throws Exception {
        // In iso-8859-1 the é is a single byte, and the response's content type names no charset,
        // so only the meta tag can yield iso-8859-1.
        byte[] page = "<html><head><meta charset=\"iso-8859-1\"></head><body>caf\u00e9</body></html>".getBytes("iso-8859-1");
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(gz);
        gzip.write(page);
        gzip.close();
        // The Location is relative: page.html resolved against /dir/start gives /dir/page.html,
        // the URI asserted below.
        server.on("/dir/start", (ex, r) -> LocalServer.respond(ex, 302, null, new byte[0], "Location", "page.html"));
        server.on("/dir/page.html", (ex, r) -> LocalServer.respond(ex, 200, "text/html", gz.toByteArray(), "Content-Encoding", "gzip"));
        // Here the charset appears only in the XML declaration, so windows-1252 must be read from
        // there.
        server.on("/feed", (ex, r) -> LocalServer.respond(ex, 200, "application/rss+xml",
                "<?xml version=\"1.0\" encoding=\"windows-1252\"?><rss><channel/></rss>".getBytes("windows-1252")));
        // The refresh target is quoted and the attribute names are capitalised; following it must
        // land on /feed and report the feed's type.
        server.on("/old", (ex, r) -> LocalServer.respond(ex, 200, "text/html; charset=utf-8",
                ("<html><head><meta http-equiv=\"Refresh\" content=\"0; URL='" + server.url("/feed") + "'\"></head></html>").getBytes("utf-8")));

        HTTPStream html = new HTTPStream(server.url("/dir/start"));
        assertEquals(200, html.getStatus());
        assertEquals(server.url("/dir/page.html"), html.getURI());
        assertEquals("html", html.getType());
        assertEquals("iso-8859-1", html.getEncoding());
        assertTrue(read(html).contains("caf\u00e9"));
        // The recorded request shows that the stream offered gzip itself, which is why the server
        // may send the compressed body.
        assertEquals("gzip", server.await("/dir/page.html", 1, 0).get(0).headers.getFirst("Accept-Encoding"));

        HTTPStream xml = new HTTPStream(server.url("/feed"));
        assertEquals("xml", xml.getType());
        assertEquals("windows-1252", xml.getEncoding());
        assertTrue(read(xml).startsWith("<?xml"));

        HTTPStream refreshed = new HTTPStream(server.url("/old"));
        assertEquals(server.url("/feed"), refreshed.getURI());
        assertEquals("xml", refreshed.getType());

        // In lowercase and unquoted form the refresh URL is relative, so page.html resolves
        // against /dir/moved to /dir/page.html.
        server.on("/dir/moved", (ex, r) -> LocalServer.respond(ex, 200, "text/html",
                "<html><head><meta http-equiv=\"refresh\" content=\"0; url=page.html\"></head></html>".getBytes("utf-8")));
        assertEquals(server.url("/dir/page.html"), new HTTPStream(server.url("/dir/moved")).getURI());
    }

    @Test
    public void crossHostRedirectsFollowOnlyAllowedHosts() throws Exception {
        String otherHost = "http://127.0.0.1:" + server.port() + "/target";
        server.on("/jump", (ex, r) -> LocalServer.respond(ex, 301, null, new byte[0], "Location", otherHost));
        server.on("/target", (ex, r) -> LocalServer.respond(ex, 200, "text/plain", "here".getBytes()));

        HTTPStream refused = new HTTPStream(server.url("/jump"), null, Pattern.compile("localhost"));
        assertEquals(301, refused.getStatus());
        assertEquals(otherHost, refused.getRedirectLocation());
        // The cast selects the pattern overload; with a null pattern the cross-host redirect is
        // not followed either.
        HTTPStream noPattern = new HTTPStream(server.url("/jump"), null, (Pattern) null);
        assertEquals(301, noPattern.getStatus());

        HTTPStream allowed = new HTTPStream(server.url("/jump"), null, Pattern.compile("127\\.0\\.0\\.1"));
        assertEquals(200, allowed.getStatus());
        assertEquals(otherHost, allowed.getURI());
        // The one-argument constructor follows the same cross-host redirect.
        assertEquals(200, new HTTPStream(server.url("/jump")).getStatus());
    }

    @Test
    public void sendsCredentialsTimesOutAndPostsForms() throws Exception {
        // Without Basic credentials for user:pw the handler answers 401 with a challenge, so only
        // the constructor taking user and password gets 200.
        server.on("/secret", (ex, r) -> {
            String auth = r.headers.getFirst("Authorization");
            if (("Basic " + Utils.encodeBase64("user:pw")).equals(auth)) {
                LocalServer.respond(ex, 200, "text/plain", "in".getBytes());
            } else {
                LocalServer.respond(ex, 401, "text/plain", new byte[0], "WWW-Authenticate", "Basic realm=\"test\"");
            }
        });
        server.on("/slow", (ex, r) -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
            LocalServer.respond(ex, 200, "text/plain", "late".getBytes());
        });

        assertEquals(401, new HTTPStream(server.url("/secret")).getStatus());
        assertEquals(200, new HTTPStream(server.url("/secret"), "user", "pw").getStatus());

        long start = System.currentTimeMillis();
        // The handler sleeps 3000 ms and the timeout is 300 ms; a status other than 200 in under
        // 2500 ms shows the wait was cut short.
        HTTPStream slow = new HTTPStream(server.url("/slow"), 300L);
        assertNotEquals(200, slow.getStatus());
        assertTrue(System.currentTimeMillis() - start < 2500);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("name", "caf\u00e9");
        // A list value is sent as the same field repeated, tag=a and tag=b, and is read back in
        // that order.
        params.put("tag", new ArrayList<String>(Arrays.asList("a", "b")));
        HTTPStream post = new HTTPStream(server.url("/form"), params);
        assertEquals(200, post.getStatus());
        LocalServer.Request request = server.await("/form", 1, 0).get(0);
        assertEquals("POST", request.method);
        assertEquals("caf\u00e9", request.field("name"));
        assertEquals(Arrays.asList("a", "b"), request.form().get("tag"));
    }
}
