/*
 * Stand-in for the time-zone lookup server that CustomActivity.fetchTimeZone asks (stubs/): not
 * the real service. It answers GET ...?lat=<lat>&lng=<lng> on loopback with {"timezoneId": "<zone>"},
 * the zone computed from the coordinates by net.iakovlev:timeshape (Etc/GMT±n zones at sea), and
 * with a body without timezoneId where it finds no zone or can't read lat/lng. Run: java -cp <test
 * class path> tzserver.TimeZoneServer [port]; it prints the port it listens on (0 or no argument: a
 * free one) and stops when the process that started it ends.
 */
package tzserver;

import com.sun.net.httpserver.HttpServer;

import net.iakovlev.timeshape.TimeZoneEngine;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class TimeZoneServer {

    public static void main(String[] args) throws IOException {
        TimeZoneEngine engine = TimeZoneEngine.initialize();
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
            String body;
            try {
                Optional<ZoneId> zone = engine.query(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng")));
                body = zone.isPresent() ? "{\"timezoneId\": \"" + zone.get().getId() + "\"}" : "{\"status\": {\"message\": \"no time zone here\"}}";
            } catch (RuntimeException e) {
                body = "{\"status\": {\"message\": \"bad request\"}}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        ProcessHandle.current().parent().ifPresent(parent -> parent.onExit().thenRun(() -> System.exit(0)));
        System.out.println(server.getAddress().getPort());
        System.out.flush();
    }
}
