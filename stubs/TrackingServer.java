// Stand-in for the tracking server (Myrt server, PocketCapture receiver), which can't be had here.
// It takes GETs on any path, records and prints each hit (path with query, and headers) and answers
// with `status`, 200 unless a caller sets another.
// Start: java stubs/TrackingServer.java ADDRESS PORT
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackingServer {

    public static class Hit {
        public final String uri;
        public final Headers headers;

        Hit(String uri, Headers headers) {
            this.uri = uri;
            this.headers = headers;
        }
    }

    public final List<Hit> hits = new CopyOnWriteArrayList<Hit>();
    public volatile int status = 200;
    private final HttpServer server;

    public TrackingServer(String address, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/", exchange -> {
            int answer = status;
            Hit hit = new Hit(exchange.getRequestURI().toString(), exchange.getRequestHeaders());
            System.out.println(exchange.getRequestMethod() + " " + hit.uri + " " + hit.headers.entrySet());
            hits.add(hit);
            exchange.sendResponseHeaders(answer, -1);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new TrackingServer(args[0], Integer.parseInt(args[1]));
        System.out.println("Tracking server stand-in listening on " + args[0] + ":" + args[1]);
    }
}
