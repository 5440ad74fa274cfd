/*
 * Stand-in for the client programs at the end of the queues (the RSS, legacy and local clients),
 * which can't be had here. It takes form posts on any path, appends each request's decoded fields
 * to <folder>/<path>.txt (e.g. received/rss.txt) and answers 200.
 *
 * Run: java stubs/Receiver.java [port (8090)] [folder (received)]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class Receiver {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File folder = new File(args.length > 1 ? args[1] : "received");
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            String name = exchange.getRequestURI().getPath().replaceAll("[^A-Za-z0-9]", "");
            StringBuilder fields = new StringBuilder("--- " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n");
            for (String pair : body.toString("ISO-8859-1").split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.append(URLDecoder.decode(key, "UTF-8")).append('=').append(URLDecoder.decode(value, "UTF-8")).append('\n');
            }
            synchronized (Receiver.class) {
                try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(folder, (name.isEmpty() ? "root" : name) + ".txt"), true), "UTF-8")) {
                    w.write(fields.toString());
                }
            }
            System.out.print(fields);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("receiving on http://localhost:" + port + "/ into " + folder.getAbsolutePath());
    }
}
