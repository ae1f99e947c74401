/*
 * Stand-in for the push service that ICDB posts to (a server that sends to other machines, not
 * rebuilt here). It listens on this machine, takes the form POST to /rest/3.0/push/single_device,
 * prints each request's fields and answers a small JSON body. stubs/hosts points the push host at
 * it. Run: java stubs/push/PushService.java [port, default 80]
 */
package push;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PushService {
    /** Each request's form fields, in the order received. */
    public static final BlockingQueue<Map<String, String>> received = new LinkedBlockingQueue<>();
    private static HttpServer server;

    public static synchronized void start(int port) throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/rest/3.0/push/single_device", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = new LinkedHashMap<>();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            System.out.println("push " + form);
            received.add(form);
            byte[] answer = ("{\"request_id\":" + received.size() + ",\"response_params\":{\"msg_id\":\""
                    + received.size() + "\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        System.out.println("push service stand-in listening");
    }
}
