// Stand-in for the app's backend and Google's directions/places web services: in memory, on loopback, fed by stub-data.json, computing answers from requests.
package stubserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    static final DateTimeFormatter WIRE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");
    static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private static StubServer instance;

    private final int requestedPort;
    private final HttpServer http;
    private final ExecutorService pool;
    private JSONObject data;
    private final Map<String, JSONObject> rides = new HashMap<>();
    private final Map<String, String> orders = new HashMap<>(); // order id -> ride id
    private int rideCount;
    private int orderCount;

    /** Error answer carrying its HTTP status and JSON body. */
    @SuppressWarnings("serial")
    private static final class Fail extends RuntimeException {
        final int status;
        final String body;

        Fail(int status, String body) {
            super(body, null, false, false);
            this.status = status;
            this.body = body;
        }

        Fail(int status, String code, String message) {
            this(status, error(status, code, message));
        }
    }

    private StubServer(int port) {
        requestedPort = port;
        reset();
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            pool.shutdownNow();
            throw new UncheckedIOException("cannot bind 127.0.0.1:" + port, e);
        }
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the server once per class loader; a later call with the same port resets and returns it. */
    public static synchronized StubServer start(int port) {
        if (instance == null) {
            instance = new StubServer(port);
        } else if (port != instance.requestedPort && port != instance.port()) {
            throw new IllegalStateException("stub server already runs on port " + instance.port());
        } else {
            instance.reset();
        }
        return instance;
    }

    /** The bound port (useful when started on port 0). */
    public int port() {
        return http.getAddress().getPort();
    }

    /** Reloads all state from stub-data.json. */
    public synchronized void reset() {
        try (InputStream in = StubServer.class.getResourceAsStream("/stub-data.json")) {
            if (in == null) throw new IllegalStateException("stub-data.json is not on the class path");
            data = new JSONObject(new String(in.readAllBytes(), UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot load stub-data.json", e);
        }
        rides.clear();
        orders.clear();
        rideCount = 0;
        orderCount = 0;
    }

    /** The live drivers array. */
    public synchronized JSONArray drivers() {
        return data.optJSONArray("drivers");
    }

    /** The live stored ride, or null. */
    public synchronized JSONObject ride(String id) {
        return rides.get(id);
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        boolean google = path.startsWith("/maps/api/");
        int status = 200;
        String body;
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            synchronized (this) {
                body = google ? google(path, q) : api(ex.getRequestMethod(), path, q, text);
            }
        } catch (Fail f) {
            status = f.status;
            body = f.body;
        } catch (JSONException | IllegalArgumentException | DateTimeParseException | NullPointerException e) {
            status = google ? 200 : 400;
            body = google ? "{\"status\":\"INVALID_REQUEST\"}" : error(400, "BAD_REQUEST", String.valueOf(e.getMessage()));
        } catch (RuntimeException e) {
            status = 500;
            body = error(500, "INTERNAL_ERROR", e.toString());
        }
        byte[] bytes = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String api(String method, String path, Map<String, String> q, String text) throws JSONException {
        String[] s = path.split("/"); // "", "api", ...
        switch (method + " " + path) {
            case "POST /api/rides": return createRide(json(text)).toString();
            case "GET /api/rides/validateLocation": return validateLocation(q).toString();
            case "GET /api/orders/minimalRequestDate": return minimalRequestDate(q).toString();
            case "GET /api/drivers/taxis": return taxis(q).toString();
            case "GET /api/etas": return eta(q).toString();
            case "GET /api/pois": return data.getJSONArray("pois").toString();
            default: break;
        }
        if (method.equals("PUT") && s.length == 4 && s[2].equals("rides")) {
            return updateRide(s[3], json(text)).toString();
        }
        if (method.equals("GET") && s.length == 5 && s[2].equals("rides") && s[4].equals("vehicleTypes")) {
            return vehicleTypes(storedRide(s[3])).toString();
        }
        throw new Fail(404, "NOT_FOUND", "no such endpoint: " + method + " " + path);
    }

    /**
     * None of these Google endpoints reads a key parameter, while the public Google Maps web
     * services answer REQUEST_DENIED when the key is missing or invalid.
     */
    private String google(String path, Map<String, String> q) throws JSONException {
        switch (path) {
            case "/maps/api/directions/json": return directions(q).toString();
            case "/maps/api/place/autocomplete/json": return autocomplete(q).toString();
            case "/maps/api/place/details/json": return placeDetails(q).toString();
            case "/maps/api/place/nearbysearch/json": return nearbySearch(q).toString();
            default: throw new Fail(404, "{\"status\":\"NOT_FOUND\"}");
        }
    }

    // ---- backend ----

    private JSONObject createRide(JSONObject body) throws JSONException {
        JSONObject ride = merge(new JSONObject(), body);
        checkRequestedDate(ride);
        String id = String.valueOf(++rideCount);
        String orderId = "o" + ++orderCount;
        ride.put("id", id).put("orderId", orderId);
        rides.put(id, ride);
        orders.put(orderId, id);
        return ride;
    }

    private JSONObject updateRide(String id, JSONObject body) throws JSONException {
        JSONObject ride = storedRide(id);
        checkRequestedDate(merge(new JSONObject(ride.toString()), body));
        return merge(ride, body); // change the live object so tests holding it see updates
    }

    private JSONObject storedRide(String id) {
        JSONObject ride = rides.get(id);
        if (ride == null) throw new Fail(404, "NOT_FOUND", "ride " + id + " not found");
        return ride;
    }

    /** Copies top-level fields into target; JSON null removes the field; id and orderId are kept. */
    private static JSONObject merge(JSONObject target, JSONObject changes) throws JSONException {
        for (Iterator<String> it = changes.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.equals("id") || key.equals("orderId")) continue;
            if (changes.isNull(key)) target.remove(key);
            else target.put(key, changes.get(key));
        }
        return target;
    }

    /** 409 when a pre-booked ride asks for a date before the minimal request date. */
    private void checkRequestedDate(JSONObject ride) throws JSONException {
        if (ride.optBoolean("onDemand", true) || ride.isNull("requestedDate")) return;
        Instant earliest = earliestDate();
        if (parseDate(ride.getString("requestedDate")).isBefore(earliest)) {
            JSONObject body = new JSONObject(error(409, "REQUESTED_DATE_TOO_EARLY", "requested date is too early"));
            body.getJSONObject("error").put("nextPossibility", wire(earliest.plus(1, ChronoUnit.MINUTES)));
            throw new Fail(409, body.toString());
        }
    }

    /** now + prebookMinutes, truncated to the minute; reported dates are one minute later (rounded up). */
    private Instant earliestDate() {
        return Instant.now().plus(data.optLong("prebookMinutes"), ChronoUnit.MINUTES).truncatedTo(ChronoUnit.MINUTES);
    }

    private JSONObject minimalRequestDate(Map<String, String> q) throws JSONException {
        String id = q.get("id");
        if (id == null || id.isEmpty()) throw new Fail(400, "MISSING_ID", "must specify an id or data");
        if (!orders.containsKey(id)) throw new Fail(404, "NOT_FOUND", "order " + id + " not found");
        return new JSONObject().put("minimalRequestDate", wire(earliestDate().plus(1, ChronoUnit.MINUTES)));
    }

    private JSONArray vehicleTypes(JSONObject ride) throws JSONException {
        double[] dep = point(ride.optJSONObject("departure"));
        double[] dst = point(ride.optJSONObject("destination"));
        JSONArray out = new JSONArray();
        if (dep == null) return out;
        double tripKm = dst == null ? 0 : km(dep, dst);
        double radius = data.getDouble("availabilityRadiusKm");
        JSONArray types = data.getJSONArray("vehicleTypes");
        for (int i = 0; i < types.length(); i++) {
            JSONObject type = types.getJSONObject(i);
            if (tripKm > type.getDouble("maxTripKm")) continue;
            for (JSONObject driver : nearest(data.getJSONArray("drivers"), this::driverPos, dep, radius)) {
                if (type.getString("id").equals(driver.getJSONObject("activeVehicle").optString("typeId"))) {
                    out.put(offer(type, tripKm, dst != null, "available"));
                    break;
                }
            }
        }
        if (out.length() == 0) {
            JSONObject first = types.getJSONObject(0);
            boolean area = tripKm > first.getDouble("maxTripKm") || !inServiceArea(dep);
            out.put(offer(first, tripKm, dst != null, area ? "UNAVAILABLE_AREA" : "UNAVAILABLE"));
        }
        return out;
    }

    private static JSONObject offer(JSONObject type, double tripKm, boolean fixed, String availability)
            throws JSONException {
        return new JSONObject().put("id", type.getString("id")).put("tag", type.getString("tag"))
                .put("icon", type.getString("icon")).put("maxPeople", type.getInt("maxPeople"))
                .put("amount", Math.round(type.getDouble("baseAmount") + type.getDouble("perKmAmount") * tripKm))
                .put("fixedAmount", fixed).put("availability", availability);
    }

    private JSONArray taxis(Map<String, String> q) {
        double[] p = {num(q, "lat"), num(q, "lng")};
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : Integer.MAX_VALUE;
        JSONArray out = new JSONArray();
        for (JSONObject driver : nearest(data.optJSONArray("drivers"), this::driverPos, p, num(q, "radius") / 1000)) {
            if (out.length() >= limit) break;
            out.put(driver);
        }
        return out;
    }

    private JSONObject eta(Map<String, String> q) throws JSONException {
        double[] p = {num(q, "lat"), num(q, "lng")};
        List<JSONObject> near = nearest(data.optJSONArray("drivers"), this::driverPos, p, data.getDouble("etaMaxKm"));
        if (near.isEmpty()) throw new Fail(404, "NO_CARS_ONLINE", "no cars online");
        double meters = km(p, driverPos(near.get(0))) * 1000;
        long seconds = Math.round(meters / (data.getDouble("taxiSpeedKmh") / 3.6));
        return new JSONObject()
                .put("duration", new JSONObject().put("value", seconds).put("text", mins(seconds)))
                .put("distance", new JSONObject().put("value", Math.round(meters)));
    }

    private JSONObject validateLocation(Map<String, String> q) throws JSONException {
        if (inServiceArea(new double[] {num(q, "lat"), num(q, "lng")})) return new JSONObject().put("allowed", true);
        String warning = "destination".equals(q.get("prop"))
                ? "warning_destination_outside_area" : "warning_pickup_outside_area";
        return new JSONObject().put("allowed", false).put("warning", warning);
    }

    private boolean inServiceArea(double[] p) throws JSONException {
        JSONObject area = data.getJSONObject("serviceArea");
        return km(p, point(area)) <= area.getDouble("radiusKm");
    }

    // ---- Google web services ----

    private JSONObject directions(Map<String, String> q) throws JSONException {
        // Google's Directions service routes along roads and returns polylines and many steps.
        // This answer has one route with one leg and a single straight step. Its distance is the
        // great-circle distance between origin and destination, and its duration is that distance
        // driven at taxiSpeedKmh. For example, 3000 m at 36 km/h (10 m/s) gives 300 s and "5
        // mins".
        double[] a = latLng(q.get("origin"));
        double[] b = latLng(q.get("destination"));
        long meters = Math.round(km(a, b) * 1000);
        long seconds = Math.round(meters / (data.getDouble("taxiSpeedKmh") / 3.6));
        JSONObject step = new JSONObject().put("start_location", location(a)).put("end_location", location(b));
        JSONObject leg = new JSONObject()
                .put("distance", new JSONObject().put("value", meters)
                        .put("text", String.format(Locale.US, "%.1f km", meters / 1000.0)))
                .put("duration", new JSONObject().put("value", seconds).put("text", mins(seconds)))
                .put("steps", new JSONArray().put(step));
        return new JSONObject().put("status", "OK")
                .put("routes", new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(leg))));
    }

    private JSONObject autocomplete(Map<String, String> q) throws JSONException {
        // Google's Place Autocomplete predicts from its own place index with its own ranking.
        // Here, a place matches only if its stub-data name contains the input, ignoring case, and
        // the first five matches are taken in file order.
        String input = param(q, "input").toLowerCase(Locale.ROOT);
        JSONArray places = data.getJSONArray("places");
        JSONArray out = new JSONArray();
        for (int i = 0; i < places.length() && out.length() < 5; i++) {
            JSONObject p = places.getJSONObject(i);
            if (!p.optString("name").toLowerCase(Locale.ROOT).contains(input)) continue;
            out.put(new JSONObject().put("place_id", p.getString("placeId")).put("description",
                    p.optString("name") + ", " + streetLine(p) + ", " + p.optString("city")));
        }
        return new JSONObject().put("status", out.length() == 0 ? "ZERO_RESULTS" : "OK").put("predictions", out);
    }

    private JSONObject placeDetails(Map<String, String> q) throws JSONException {
        String id = param(q, "place_id");
        JSONArray places = data.getJSONArray("places");
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            if (!id.equals(p.optString("placeId"))) continue;
            String country = p.optString("countryCode");
            JSONArray components = new JSONArray()
                    .put(component(p.optString("houseNumber"), p.optString("houseNumber"), "street_number"))
                    .put(component(p.optString("street"), p.optString("street"), "route"))
                    .put(component(p.optString("city"), p.optString("city"), "locality"))
                    .put(component(p.optString("postalCode"), p.optString("postalCode"), "postal_code"))
                    .put(component(new Locale("", country).getDisplayCountry(Locale.ENGLISH), country, "country"));
            // Google's Place Details result carries many more fields, and its formatted_address
            // normally ends with the country. Here the result holds only place_id, name, types,
            // geometry.location, formatted_address and address_components, and the address is just
            // street, house number, postal code and city.
            JSONObject result = placeJson(p)
                    .put("formatted_address", streetLine(p) + ", " + p.optString("postalCode") + " " + p.optString("city"))
                    .put("address_components", components);
            return new JSONObject().put("status", "OK").put("result", result);
        }
        return new JSONObject().put("status", "NOT_FOUND");
    }

    private JSONObject nearbySearch(Map<String, String> q) throws JSONException {
        double[] p = latLng(param(q, "location"));
        // When radius is absent this falls back to 50 km, whereas Google's Nearby Search rejects a
        // request that has neither radius nor rankby=distance. Results here come nearest first and
        // unpaged, while Google ranks by prominence by default and pages its results.
        double radiusKm = q.containsKey("radius") ? Double.parseDouble(q.get("radius")) / 1000 : 50;
        JSONArray out = new JSONArray();
        for (JSONObject place : nearest(data.getJSONArray("places"), StubServer::point, p, radiusKm)) {
            out.put(placeJson(place).put("vicinity", streetLine(place) + ", " + place.optString("city")));
        }
        return new JSONObject().put("status", out.length() == 0 ? "ZERO_RESULTS" : "OK").put("results", out);
    }

    private static JSONObject placeJson(JSONObject p) throws JSONException {
        return new JSONObject().put("place_id", p.getString("placeId")).put("name", p.optString("name"))
                .put("types", p.optJSONArray("types"))
                .put("geometry", new JSONObject().put("location", location(point(p))));
    }

    private static JSONObject component(String longName, String shortName, String type) throws JSONException {
        return new JSONObject().put("long_name", longName).put("short_name", shortName)
                .put("types", new JSONArray().put(type));
    }

    private static String streetLine(JSONObject p) {
        return p.optString("street") + " " + p.optString("houseNumber");
    }

    private static JSONObject location(double[] p) throws JSONException {
        return new JSONObject().put("lat", p[0]).put("lng", p[1]);
    }

    // ---- helpers ----

    /** Items within maxKm of p, nearest first; items without a position are skipped. */
    private static List<JSONObject> nearest(JSONArray items, Function<JSONObject, double[]> pos, double[] p, double maxKm) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            double[] at = item == null ? null : pos.apply(item);
            if (at != null && km(p, at) <= maxKm) out.add(item);
        }
        out.sort(Comparator.comparingDouble(item -> km(p, pos.apply(item))));
        return out;
    }

    private double[] driverPos(JSONObject driver) {
        JSONObject vehicle = driver.optJSONObject("activeVehicle");
        return vehicle == null ? null : point(vehicle.optJSONObject("gps"));
    }

    /** {latitude, longitude} of an object with numeric (or numeric string) fields, or null. */
    private static double[] point(JSONObject o) {
        if (o == null) return null;
        double lat = o.optDouble("latitude");
        double lng = o.optDouble("longitude");
        return Double.isNaN(lat) || Double.isNaN(lng) ? null : new double[] {lat, lng};
    }

    /** Parses "LAT,LNG". */
    private static double[] latLng(String s) {
        String[] parts = s.split(",");
        if (parts.length != 2) throw new IllegalArgumentException("expected LAT,LNG: " + s);
        return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    /** Haversine distance in km. */
    static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** Accepts the wire format or "yyyy-MM-dd HH:mm" in the default zone. */
    static Instant parseDate(String s) {
        try {
            return OffsetDateTime.parse(s, WIRE).toInstant();
        } catch (DateTimeParseException e) {
            return LocalDateTime.parse(s, LOCAL).atZone(ZoneId.systemDefault()).toInstant();
        }
    }

    static String wire(Instant t) {
        return WIRE.format(t.atZone(ZoneId.systemDefault()));
    }

    private static String mins(long seconds) {
        // Google writes "1 min" for a single minute, while this always appends "mins" to the
        // rounded minute count, so 89 s gives "1 mins".
        return Math.round(seconds / 60.0) + " mins";
    }

    private static String param(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null || v.isEmpty()) throw new IllegalArgumentException("missing parameter " + name);
        return v;
    }

    private static double num(Map<String, String> q, String name) {
        return Double.parseDouble(param(q, name));
    }

    private static JSONObject json(String text) throws JSONException {
        return text.isBlank() ? new JSONObject() : new JSONObject(text);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            q.put(URLDecoder.decode(key, UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
        return q;
    }

    static String error(int status, String code, String message) {
        return "{\"error\":{\"statusCode\":" + status + ",\"code\":" + JSONObject.quote(code)
                + ",\"message\":" + JSONObject.quote(message) + "}}";
    }
}
