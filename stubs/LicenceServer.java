/*
 * A stand-in licence server that refuses every request. It listens on 127.0.0.1 (port 8079,
 * or the one given), logs each request to stdout and answers HTTP 200 with the body "NO\n":
 * the licence client (registry.PollingSessionConnector) finds no token in it, so the token
 * check fails and connect(...) throws SessionException. Nothing is ever granted.
 *
 * Run: java stubs/LicenceServer.java [port]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

public class LicenceServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8079;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(Instant.now() + " " + exchange.getRemoteAddress() + " " + exchange.getRequestMethod() + " "
                + exchange.getRequestURI() + " (" + body.length() + " bytes): refused");
            byte[] answer = "NO\n".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("Licence stand-in refusing every request on 127.0.0.1:" + port);
    }
}
