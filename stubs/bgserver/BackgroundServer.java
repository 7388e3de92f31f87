/*
 * Stand-in for the online lock-screen backgrounds server that BackgroundListLoader and
 * BackgroundDownloader (com.online.backgrounds) reach at R.string.bg_server_url.
 * It serves a folder over HTTP on 127.0.0.1: each sub-folder is a category.
 *   GET /<category>.json    JSON array of {"image": url, "thumb": url}, one per file in
 *                           <folder>/<category>, built from the files there at each request
 *   GET /<category>/<file>  that file
 * Run: java stubs/bgserver/BackgroundServer.java stubs/bgserver/images 8089
 * Tests call BackgroundServer.start(folder, port) and stop the returned server.
 */
package bgserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;

public class BackgroundServer {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/bgserver/BackgroundServer.java <folder> <port>");
            System.exit(2);
        }
        start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " at http://127.0.0.1:" + args[1] + "/");
    }

    public static HttpServer start(final File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath().substring(1);
                try {
                    if (path.contains("..") || path.isEmpty()) {
                        send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
                    } else if (path.endsWith(".json") && !path.contains("/")) {
                        String category = path.substring(0, path.length() - 5);
                        File[] files = new File(folder, category).listFiles();
                        if (files == null) {
                            send(exchange, 404, "text/plain", "no such category".getBytes("UTF-8"));
                            return;
                        }
                        Arrays.sort(files);
                        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
                        StringBuilder json = new StringBuilder("[");
                        for (File file : files) {
                            if (!file.isFile())
                                continue;
                            String url = base + new URI(null, null, category + "/" + file.getName(), null).toASCIIString();
                            if (json.length() > 1)
                                json.append(',');
                            json.append("{\"image\":\"").append(url).append("\",\"thumb\":\"").append(url).append("\"}");
                        }
                        json.append(']');
                        send(exchange, 200, "application/json", json.toString().getBytes("UTF-8"));
                    } else {
                        File file = new File(folder, path);
                        if (!file.isFile()) {
                            send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
                            return;
                        }
                        String type = Files.probeContentType(file.toPath());
                        send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
                    }
                } catch (Exception e) {
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
                }
            }
        });
        server.start();
        return server;
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
