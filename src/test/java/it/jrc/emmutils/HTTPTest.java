/*
 * Tests HTTP and HTTPReader against a LocalServer that serves /missing as 404 and /page as UTF-8
 * HTML for each test. HTTP's Call and Post methods return the response status, or -1 when no
 * request could be made. A header set on an HTTP instance goes out with each of its later calls,
 * posts and uploads. HTTPReader exposes a reader decoded with the response charset, and none for
 * an error status.
 */
package it.jrc.emmutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.jrc.LocalServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LocalServer server;

    @Before
    public void start() throws Exception {
        server = new LocalServer(0);
        server.on("/missing", (ex, r) -> LocalServer.respond(ex, 404, "text/plain", new byte[0]));
        server.on("/page", (ex, r) -> LocalServer.respond(ex, 200, "text/html; charset=utf-8",
                "<html><body>na\u00efve page</body></html>".getBytes("utf-8")));
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void callAndPostsSendTheirHeaders() throws Exception {
        HTTP http = new HTTP();
        // Set once, this header is checked on the call, the form post and the upload below.
        http.setHeader("X-Token", "t1");

        // The last argument ends up in the User-Agent: Call with job gives Utils HTTP Call job,
        // and Post with DispatchQ gives Utils HTTP Post DispatchQ.
        assertEquals(200, http.Call(server.url("/call"), "job"));
        LocalServer.Request call = server.await("/call", 1, 0).get(0);
        assertEquals("Utils HTTP Call job", call.headers.getFirst("User-Agent"));
        assertEquals("t1", call.headers.getFirst("X-Token"));

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("id", "caf\u00e9");
        params.put("alert", new ArrayList<String>(Arrays.asList("Floods", "Fire")));
        // Both ArrayList and Vector values are sent as repeated fields; a single-element Vector
        // gives one lang field.
        params.put("lang", new Vector<String>(Arrays.asList("en")));
        assertEquals(200, http.Post(server.url("/form"), params, "DispatchQ"));
        LocalServer.Request form = server.await("/form", 1, 0).get(0);
        assertEquals("t1", form.headers.getFirst("X-Token"));
        assertEquals("Utils HTTP Post DispatchQ", form.headers.getFirst("User-Agent"));
        assertEquals("caf\u00e9", form.field("id"));
        assertEquals(Arrays.asList("Floods", "Fire"), form.form().get("alert"));
        assertEquals("en", form.field("lang"));

        File file = tmp.newFile("data.bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write("file content".getBytes("utf-8"));
        out.close();
        // The extra fields are sent as parts next to the file, which is named by its file name,
        // data.bin, inside the multipart body.
        HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("name", "data");
        assertEquals(200, http.Post(server.url("/upload"), file, fields));
        LocalServer.Request upload = server.await("/upload", 1, 0).get(0);
        String body = upload.text();
        assertEquals("t1", upload.headers.getFirst("X-Token"));
        assertTrue(upload.headers.getFirst("Content-Type").startsWith("multipart/form-data"));
        assertTrue(body.contains("name=\"name\"") && body.contains("data"));
        assertTrue(body.contains("name=\"data.bin\"") && body.contains("file content"));
    }

    @Test
    public void failuresGiveTheStatusOrMinusOne() throws Exception {
        HTTP http = new HTTP();
        assertEquals(404, http.Call(server.url("/missing")));
        // A null URL and an address that cannot be reached both give -1, not an exception.
        assertEquals(-1, http.Call(null));
        assertEquals(-1, http.Post("http://localhost:1/none", new HashMap<String, Object>()));
    }

    @Test
    public void readerReadsAPageInItsEncoding() throws Exception {
        HTTPReader reader = new HTTPReader(server.url("/page"));
        assertEquals(200, reader.getStatus());
        // The encoding comes from the charset in the response's content type.
        assertEquals("utf-8", reader.getEncoding());
        StringWriter sw = new StringWriter();
        Utils.copy(reader, sw);
        assertTrue(sw.toString().contains("na\u00efve page"));

        HTTPReader missing = new HTTPReader(server.url("/missing"));
        // For a 404 no reader is opened, yet closeQuietly may still be called.
        assertNull(missing.getReader());
        missing.closeQuietly();
    }
}
