/*
 * A stand-in for the ad server, not the ad server itself: it answers the requests that AdController
 * and HttpAgent send (see the README), from the small inventory in stubs/ads.txt and the image files
 * beside it. JDK only.
 *
 *   java stubs/AdServerStub.java [port]       (from the project's root; the port defaults to 18431)
 *   AdServerStub.start()                      (tests, example: once per JVM, on BASE_URL's port)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AdServerStub {
    private static final Path DIR = Paths.get("stubs");
    private static HttpServer _running;

    private final List<String[]> _ads = new ArrayList<String[]>(); // id, image, landing, title, description, button
    private final AtomicInteger _next = new AtomicInteger();
    private final Map<String, String[]> _served = new ConcurrentHashMap<String, String[]>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18431;
        serve(port);
        System.out.println("ad server stand-in on http://127.0.0.1:" + port + "/");
    }

    /** Starts the stand-in once per JVM, on the port of BASE_URL in jp/talmetor/aid/Config.properties. */
    public static synchronized void start() throws IOException {
        if (_running != null) return;
        Properties config = new Properties();
        try (InputStream in = AdServerStub.class.getResourceAsStream("/jp/talmetor/aid/Config.properties")) {
            config.load(in);
        }
        _running = serve(URI.create(config.getProperty("BASE_URL")).getPort());
    }

    private static HttpServer serve(int port) throws IOException {
        AdServerStub stub = new AdServerStub();
        for (String line : Files.readAllLines(DIR.resolve("ads.txt"), StandardCharsets.UTF_8)) {
            if (! line.isEmpty() && ! line.startsWith("#")) stub._ads.add(line.split("\t"));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String name = path.substring(path.lastIndexOf('/') + 1);
        String media = path.substring(1, Math.max(1, path.lastIndexOf('/')));
        try {
            if (path.equals("/getsess/g")) {
                reply(exchange, 200, "text/plain", UUID.randomUUID().toString().replace("-", ""));
            } else if (name.equals("mbget.cgi")) {
                reply(exchange, 200, "text/xml; charset=UTF-8", nextAd(exchange, query));
            } else if (name.equals("mbshown.cgi")) {
                String[] ad = _served.get(query.get("ucd") + "/" + query.get("idx"));
                System.out.println("impression: media=" + media + " idx=" + query.get("idx")
                        + " ucd=" + query.get("ucd") + " ad=" + (ad != null ? ad[0] : "?"));
                reply(exchange, 200, "text/plain", "OK");
            } else if (name.equals("click.cgi")) {
                String[] ad = _served.get(query.get("ucd") + "/" + query.get("idx"));
                if (ad == null) {
                    reply(exchange, 404, "text/plain", "never served");
                } else {
                    exchange.getResponseHeaders().set("Location", ad[2]);
                    reply(exchange, 302, "text/plain", "");
                }
            } else if (path.startsWith("/img/") && Files.isRegularFile(DIR.resolve(name))) {
                String type = name.endsWith(".gif") ? "image/gif" : name.endsWith(".png") ? "image/png" : "image/jpeg";
                exchange.getResponseHeaders().set("Content-Type", type);
                byte[] body = Files.readAllBytes(DIR.resolve(name));
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            } else if (path.equals("/alt/")) {
                StringBuilder html = new StringBuilder("<html><body><h1>Featured Apps Today</h1><ul>");
                for (String[] ad : _ads) {
                    html.append("<li><a href=\"").append(ad[2]).append("\">").append(ad[3]).append("</a></li>");
                }
                reply(exchange, 200, "text/html; charset=UTF-8", html.append("</ul></body></html>").toString());
            } else {
                reply(exchange, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "text/plain", String.valueOf(e));
        }
    }

    /** The next ad of the inventory, remembered under (session key, idx). */
    private String nextAd(HttpExchange exchange, Map<String, String> query) {
        String idx = String.valueOf(Integer.parseInt(query.get("idx")));
        String[] ad = _ads.get(Math.floorMod(_next.getAndIncrement(), _ads.size()));
        _served.put(query.get("ucd") + "/" + idx, ad);
        String imgbase = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/img/";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ads>\n"
                + "<imgbase href=\"" + xml(imgbase) + "\"/>\n"
                + "<content idx=\"" + idx + "\" key=\"" + xml(ad[0]) + "\">\n"
                + "<path>" + xml(ad[1]) + "</path>\n"
                + "<text name=\"dialog_title\">" + xml(ad[3]) + "</text>\n"
                + "<text name=\"description\">" + xml(ad[4]) + "</text>\n"
                + "<text name=\"button_text\">" + xml(ad[5]) + "</text>\n"
                + "</content>\n</ads>\n";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<String, String>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
