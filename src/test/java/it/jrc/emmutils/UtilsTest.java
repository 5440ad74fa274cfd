package it.jrc.emmutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import it.jrc.LocalServer;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void cachesAFileFromAUrl() throws Exception {
        LocalServer server = new LocalServer(0);
        server.on("/file", (ex, r) -> {
            if (r.headers.getFirst("If-Modified-Since") != null) {
                LocalServer.respond(ex, 304, null, new byte[0]);
            } else {
                LocalServer.respond(ex, 200, "text/plain; charset=utf-8", "cached content".getBytes("utf-8"));
            }
        });
        server.on("/gone", (ex, r) -> LocalServer.respond(ex, 404, "text/plain", new byte[0]));
        try {
            File f = new File(tmp.getRoot(), "cache.txt");
            assertEquals(14L, Utils.cacheFilefromURL(f, server.url("/file"), 0));
            assertEquals("cached content\n", Utils.textFile(f.getPath()));
            assertEquals(0L, Utils.cacheFilefromURL(f, server.url("/file"), 0));
            assertNotNull(server.await("/file", 2, 0).get(1).headers.getFirst("If-Modified-Since"));
            assertEquals(-404L, Utils.cacheFilefromURL(new File(tmp.getRoot(), "gone.txt"), server.url("/gone"), 0));
            assertEquals(-1L, Utils.cacheFilefromURL(new File(tmp.getRoot(), "short.txt"), server.url("/file"), 100));

            server.on("/broken", (ex, r) -> {
                ex.sendResponseHeaders(200, 100000);
                ex.getResponseBody().write(new byte[50000]);
                ex.getResponseBody().flush();
                ex.close();
            });
            assertEquals(-2L, Utils.cacheFilefromURL(f, server.url("/broken"), 0));
            assertFalse(f.exists());
        } finally {
            server.close();
        }
    }

    @Test
    public void encodesXml() {
        assertEquals("&lt;a href=&quot;x&quot;&gt;Tom &amp; Jerry&#39;s&lt;/a&gt;", Utils.encodeXML("<a href=\"x\">Tom & Jerry's</a>"));
        assertEquals("a\tb\nc", Utils.encodeXML("a\u0001\tb\n\u0085c\uffff"));
        assertEquals("\u263A \u2BD1", Utils.encodeXML(new String(Character.toChars(128578)) + " " + new String(Character.toChars(128512 + 100))));
        assertNull(Utils.encodeXML(null));
    }

    @Test
    public void base64BothWays() throws Exception {
        assertEquals("TQ==", Utils.encodeBase64("M"));
        assertEquals("TWE=", Utils.encodeBase64("Ma"));
        assertEquals("TWFu", Utils.encodeBase64("Man"));
        assertArrayEquals("Ma".getBytes(), Utils.decodeBase64("TWE="));
        assertArrayEquals("user:pw?>".getBytes(), Utils.decodeBase64(Utils.encodeBase64("user:pw?>")));
    }

    @Test
    public void cleansTextAndCase() {
        assertEquals("a c", Utils.cleanText("a<b>c"));
        assertEquals("a c", Utils.cleanText(" a <br/>\n\t c "));
        assertEquals(" one two ", Utils.cleanText("<p>one</p><p>two</p>"));
        assertEquals("text", Utils.cleanText("text<unclosed"));
        assertNull(Utils.cleanText(null));
        assertEquals("nasa launch", Utils.checkCase("NASA LAUNCH"));
        assertEquals("NaSA", Utils.checkCase("NaSA"));
        assertNull(Utils.checkCase(null));
    }

    @Test
    public void describesText() {
        assertEquals("Short.", Utils.getDescription("Short."));
        assertEquals("", Utils.getDescription(""));
        assertNull(Utils.getDescription(null));
        String forward = "word word word. And then more text after it";
        assertEquals("word word word.", Utils.getDescription(forward, 10));
        String backward = "One. two three four five six seven eight nine";
        assertEquals("One.", Utils.getDescription(backward, 20));
        assertEquals("abcd efgh....", Utils.getDescription("abcd efgh ijkl mnop", 11));
        assertEquals("a short fragment", Utils.getDescription("a short fragment", 20));
    }
}
