// Stand-in for the ordering service behind Utility.mem().urlService and baseURL (a server that
// can't be had here): a plain JDK HTTP server on 127.0.0.1. It reads its data from a folder
// (locations.json, zones.json and the flavour's images, see stubs/service/data), answers
// action=getLocation with the posted location's entry and action=checkGeofence with the zones of
// the location that hold the posted Lat/Lon, and serves every other path as a file of the folder.
package service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderingService {

    private static final double RAGGIO_TERRA_METRI = 6371000;

    private final HttpServer server;
    private final Path data;

    private OrderingService(int port, Path data) throws IOException {
        this.data = data.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static OrderingService start(int port, Path data) throws IOException {
        return new OrderingService(port, data);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (exchange.getRequestURI().getPath().equals("/service")) {
                Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
                params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                String action = params.getOrDefault("action", "");
                if (action.equals("getLocation")) {
                    send(exchange, 200, "application/json", getLocation(params).toString().getBytes(StandardCharsets.UTF_8));
                } else if (action.equals("checkGeofence")) {
                    send(exchange, 200, "application/json", checkGeofence(params).toString().getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 400, "text/plain", ("unknown action " + action).getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            Path file = data.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(data) && Files.isRegularFile(file)) {
                send(exchange, 200, Files.probeContentType(file), Files.readAllBytes(file));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONArray getLocation(Map<String, String> params) throws IOException, JSONException {
        JSONArray risposta = new JSONArray();
        JSONArray locations = read("locations.json");
        for (int n = 0; n < locations.length(); n++) {
            if (locations.getJSONObject(n).getString("IDLocation").equals(params.get("IDLocation"))) {
                risposta.put(locations.getJSONObject(n));
            }
        }
        return risposta;
    }

    private JSONArray checkGeofence(Map<String, String> params) throws IOException, JSONException {
        double lat = Double.parseDouble(params.get("Lat"));
        double lon = Double.parseDouble(params.get("Lon"));
        JSONArray risposta = new JSONArray();
        JSONArray zone = read("zones.json");
        for (int n = 0; n < zone.length(); n++) {
            JSONObject zona = zone.getJSONObject(n);
            if (zona.getString("IDLocation").equals(params.get("IDLocation"))
                    && distanza(lat, lon, zona.getDouble("Lat"), zona.getDouble("Lon")) <= zona.getDouble("Raggio")) {
                JSONObject trovata = new JSONObject();
                for (String campo : new String[] {"IDZona", "NomeZona", "Extra", "ImportoMinZona"}) {
                    trovata.put(campo, zona.getString(campo));
                }
                risposta.put(trovata);
            }
        }
        return risposta;
    }

    /** Great-circle distance in metres (haversine). */
    static double distanza(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * RAGGIO_TERRA_METRI * Math.asin(Math.sqrt(a));
    }

    private JSONArray read(String name) throws IOException, JSONException {
        return new JSONArray(Files.readString(data.resolve(name)));
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) return params;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
