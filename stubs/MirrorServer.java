/*
 * Stand-in for the download mirrors of the ISO list and for the custom TinyCore build server.
 * A small HTTP server on loopback; the app's JVM reaches it through the JDK's proxy settings
 * (http.proxyHost/http.proxyPort, https.proxyHost/https.proxyPort), whatever host its URLs name.
 * Run: java stubs/MirrorServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MirrorServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", MirrorServer::serve);
        server.start();
        System.out.println("MirrorServer listening on 127.0.0.1:" + args[0]);
    }

    static void serve(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String body;
        if (uri.getPath().endsWith(".iso")) {
            // An ISO image: its request, again and again, so that the download takes many reads.
            body = ("ISO image for " + uri + "\n").repeat(4000);
        } else if (uri.getPath().equals("/customlinux/tinycore.php")) {
            Map<String, String> query = new HashMap<>();
            for (String pair : uri.getQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
            body = "TinyCore custom build " + query.get("id") + "\nbuild=" + query.get("build") + "\n";
            for (String tcz : query.getOrDefault("tcz", "").split(",")) {
                if (!tcz.isEmpty())
                    body += "tcz=" + tcz + "\n";
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
