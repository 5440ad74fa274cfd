/*
 * Runs a JDK HttpServer on localhost whose single context "/" receives every path. Each exchange
 * is read fully into a Request and appended to the shared requests list under that list's monitor,
 * with notifyAll. Only then is it handed to the Handler registered with on() for the exact path,
 * or answered 200 with an empty body. Tests block in await(), which rescans the list on each
 * wakeup, so a request counts as arrived even before its handler has answered.
 */
package it.jrc;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * An HTTP server on this machine for the tests: it records every request and answers 200, or
 * what the handler of the request's path answers.
 */
public class LocalServer implements Closeable {
    /**
     * Receives the exchange with its body already read into the Request, and must send the whole
     * response itself, typically through respond().
     */
    public interface Handler {
        void handle(HttpExchange exchange, Request request) throws IOException;
    }

    public static class Request {
        public String method;
        public String path;
        public String uri;
        public Headers headers;
        public byte[] body;

        public String text() throws IOException {
            return new String(body, "UTF-8");
        }

        /** the fields of a form post */
        public Map<String, List<String>> form() throws IOException {
            Map<String, List<String>> form = new HashMap<String, List<String>>();
            // Decoding the body as ISO-8859-1 keeps one character per byte, so percent escapes
            // reach URLDecoder intact and are read as UTF-8; for example "a=1&a=2&b" gives a=[1,
            // 2] and b=[""].
            for (String pair : new String(body, "ISO-8859-1").split("&")) {
                // Empty pairs, as from "&&" or an empty body, are skipped, so an empty body yields
                // an empty map.
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                if (!form.containsKey(key)) {
                    form.put(key, new ArrayList<String>());
                }
                form.get(key).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            return form;
        }

        /**
         * Parses the body again on each call and returns the first value of the field, or null
         * when it is absent.
         */
        public String field(String name) throws IOException {
            List<String> values = form().get(name);
            return values == null ? null : values.get(0);
        }
    }

    private final HttpServer server;
    private final Map<String, Handler> handlers = new HashMap<String, Handler>();
    /**
     * Holds every recorded request in arrival order; it is also the monitor that server threads
     * notify and await() waits on.
     */
    private final List<Request> requests = new ArrayList<Request>();

    public LocalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getPath();
            request.uri = exchange.getRequestURI().toString();
            request.headers = exchange.getRequestHeaders();
            request.body = readAll(exchange.getRequestBody());
            synchronized (requests) {
                requests.add(request);
                requests.notifyAll();
            }
            Handler handler = handlers.get(request.path);
            if (handler != null) {
                handler.handle(exchange, request);
            } else {
                respond(exchange, 200, "text/plain", new byte[0]);
            }
        });
        // A growing thread pool lets a slow handler, such as one that sleeps, answer without
        // holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public LocalServer on(String path, Handler handler) {
        handlers.put(path, handler);
        return this;
    }

    /**
     * Both url() and port() read the bound port, so a server created with port 0 reports the free
     * port the system chose.
     */
    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** waits until n requests to path have come, at most ms milliseconds */
    public List<Request> await(String path, int n, long ms) throws InterruptedException {
        // The deadline is fixed once, and each pass collects all matching requests, possibly more
        // than n. On timeout it returns fewer than n, so callers check the size; with ms 0 it
        // returns at once.
        long end = System.currentTimeMillis() + ms;
        synchronized (requests) {
            while (true) {
                List<Request> found = new ArrayList<Request>();
                for (Request r : requests) {
                    if (r.path.equals(path)) {
                        found.add(r);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (found.size() >= n || left <= 0) {
                    return found;
                }
                // Releases the monitor while waiting; the loop recounts after any wakeup.
                requests.wait(left);
            }
        }
    }

    public static void respond(HttpExchange exchange, int status, String type, byte[] body, String... headers) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        // Extra headers come as name, value pairs; a trailing name without a value is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            exchange.getResponseHeaders().set(headers[i], headers[i + 1]);
        }
        // Length -1 tells the server that no body follows; a positive length fixes the body size.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public void close() {
        server.stop(0);
    }
}
