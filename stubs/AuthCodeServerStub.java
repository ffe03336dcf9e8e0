/*
 * Stand-in for the toolbox's software-authorization server, which can't be reached from here.
 * It is a licence server, so this stand-in always refuses: it says an authorization code is
 * needed, and no code is ever valid. Uses only the JDK's own HTTP server.
 *
 * Run: java stubs/AuthCodeServerStub.java PORT
 * Then start the program with TOOLBOX_API_BASE_URL=http://127.0.0.1:PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves two form-posted JSON endpoints and one HTML page on the loopback address. Each endpoint
 * parses the urlencoded body, checks its required fields in order and, if one is blank or absent,
 * replies with code 0 naming the first such field. Otherwise it returns fixed data whose
 * auth_code_url points at /auth_code on the request's Host. Every reply has status 200.
 */
public class AuthCodeServerStub {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/soft_desktop/check_get_auth_code", exchange -> {
            Map<String, String> form = readForm(exchange);
            String missing = missing(form, List.of("device_id", "soft_number"));
            String pageUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/auth_code";
            reply(exchange, "application/json", missing != null ? failure(missing)
                    : "{\"code\":1,\"msg\":\"ok\",\"data\":{\"is_need_auth_code\":1,\"auth_code_url\":\"" + pageUrl + "\"}}");
        });
        server.createContext("/soft_desktop/check_auth_code_valid", exchange -> {
            Map<String, String> form = readForm(exchange);
            String missing = missing(form, List.of("device_id", "soft_number", "auth_code"));
            reply(exchange, "application/json", missing != null ? failure(missing)
                    : "{\"code\":1,\"msg\":\"ok\",\"data\":{\"auth_code_status\":0}}");
        });
        server.createContext("/auth_code", exchange -> reply(exchange, "text/html",
                "<html><body><p>This is a local stand-in for the authorization server. It issues no authorization codes.</p></body></html>"));
        server.start();
        System.out.println("AuthCodeServerStub listening on http://127.0.0.1:" + port);
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String missing(Map<String, String> form, List<String> fields) {
        return fields.stream().filter(f -> form.getOrDefault(f, "").isBlank()).findFirst().orElse(null);
    }

    private static String failure(String field) {
        return "{\"code\":0,\"msg\":\"missing field: " + field + "\"}";
    }

    private static void reply(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
