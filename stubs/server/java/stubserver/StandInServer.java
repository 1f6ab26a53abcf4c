// Stand-in for the app's backend (the /zennonix servlets, images, pages and version file):
// tables in memory from stubs/server/seed.json, files from stubs/server/www, on 127.0.0.1.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class StandInServer implements HttpHandler {
    static final File ROOT = new File("stubs/server");
    static final Set<String> INTS = new HashSet<String>(Arrays.asList("user_id", "merchant_id", "service_type", "port",
            "stop", "passenger_amount", "amount", "product_id", "type", "type2", "coin", "status", "merchant_status"));

    final Map<String, TreeMap<Integer, JSONObject>> tables = new HashMap<String, TreeMap<Integer, JSONObject>>();
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    final List<String> requests = new ArrayList<String>();
    JSONObject seed;
    HttpServer server;

    public static StandInServer start(int port) {
        try {
            StandInServer s = new StandInServer();
            s.seed = new JSONObject(new String(Files.readAllBytes(new File(ROOT, "seed.json").toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> it = s.seed.keys(); it.hasNext();) {
                String k = it.next();
                JSONArray a = s.seed.optJSONArray(k);
                if (a == null) continue;
                TreeMap<Integer, JSONObject> t = new TreeMap<Integer, JSONObject>();
                for (int i = 0; i < a.length(); i++) t.put(a.getJSONObject(i).getInt("id"), a.getJSONObject(i));
                s.tables.put(k, t);
            }
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.server.createContext("/", s);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in server on http://127.0.0.1:" + s.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void markPaid(int customerId) {
        set("customers", customerId, "status", 1);
    }

    public synchronized void set(String table, int id, String field, Object value) {
        try {
            if (!tables.get(table).containsKey(id)) tables.get(table).put(id, new JSONObject().put("id", id));
            tables.get(table).get(id).put(field, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized Object get(String table, int id, String field) {
        return tables.get(table).get(id).opt(field);
    }

    public synchronized void putFile(String path, byte[] body) {
        files.put(path, body);
    }

    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
        byte[] body = read(ex.getRequestBody()), out;
        String type = "application/json;charset=utf-8";
        synchronized (this) {
            requests.add(ex.getRequestURI().getRawPath() + (query == null ? "" : "?" + query));
            JSONArray data;
            try {
                data = serve(path.startsWith("/zennonix/") ? path.substring(10) : "", parse(query), body);
                out = data == null ? null : new JSONObject().put("data", data).toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new IOException(e);
            }
            if (out == null) {
                out = files.get(path);
                File f = new File(ROOT, "www" + path);
                if (out == null && f.isFile()) out = Files.readAllBytes(f.toPath());
                String ext = path.substring(path.lastIndexOf('.') + 1);
                type = ext.equals("jpg") ? "image/jpeg" : ext.equals("png") ? "image/png" : ext.equals("xml") ? "text/xml;charset=utf-8"
                        : ext.equals("apk") ? "application/vnd.android.package-archive" : "text/html;charset=utf-8";
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        if (out != null) os.write(out);
        os.close();
    }

    JSONArray serve(String name, Map<String, String> q, byte[] body) throws Exception {
        JSONObject o;
        switch (name) {
        case "SelectProductServlet":
            return products(q);
        case "SelectProductImageServlet":
            return page(where("product_images", "product_id", q.get("member_id")), q);
        case "SelectMerchantServlet":
            return one(row("merchants", q.get("id")));
        case "SelectMemberServlet":
            if (q.containsKey("id")) return one(row("members", q.get("id")));
            for (JSONObject m : where("members", "country_code", q.get("country_code")))
                if (m.optString("tel_no").equals(q.get("tel_no"))) return one(m);
            return new JSONArray();
        case "UpdateMemberServlet":
            o = row("members", q.get("id"));
            if (o != null) for (String k : new String[] {"name", "email", "wechat", "nickname", "description"})
                if (q.containsKey(k)) o.put(k, q.get(k));
            return ok(o != null, "id", toInt(q.get("id")));
        case "InsertMemberImageServlet":
            o = row("members", q.get("member_id"));
            if (o == null) return ok(false);
            if (o.optString("icon_path").isEmpty()) o.put("icon_path", "/image/member/" + o.get("id") + "/0.png");
            String icon = "/zennonix" + o.getString("icon_path"), dir = icon.substring(0, icon.lastIndexOf('/') + 1);
            files.put(icon, body);
            files.put(dir + "0.png", body);
            files.put(dir + "1.png", body);
            return ok(true);
        case "UpdateMemberLocationServlet":
            return update("members", q, "latitude", "longitude");
        case "UpdateMemberRegistrationIdServlet":
            return update("members", q, "registration_id");
        case "SelectGiftServlet":
            return page(rows("gifts"), q);
        case "UseGiftServlet":
            return useGift(q);
        case "SelectRateServlet":
            return page(rows("rates"), q);
        case "SelectDistanceServlet":
            return distance(q);
        case "InsertCustomerServlet":
            return insertCustomer(q);
        case "SelectCustomerServlet":
            if (q.containsKey("id")) return one(fill(row("customers", q.get("id"))));
            return page(rides(q, false), q);
        case "SelectCustomerListServlet":
            return page(rides(q, "1".equals(q.get("admin"))), q);
        case "SelectProductCustomerServlet":
            return productLines(q);
        case "UpdateCustomerServlet":
            o = row("customers", q.get("id"));
            if (o != null) for (Map.Entry<String, String> e : q.entrySet())
                if (!Arrays.asList("id", "member_type", "device_type", "product_id", "user_id").contains(e.getKey())) put(o, e.getKey(), e.getValue());
            return ok(o != null, "id", toInt(q.get("id")));
        case "UpdateCustomerStatusServlet":
            o = row("customers", q.get("id"));
            if (o == null) return ok(false);
            o.put("status", toInt(q.get("status")));
            return ok(true, "error_code", "000");
        case "UpdateCustomerMerchantStatusServlet2":
            o = row("customers", q.get("id"));
            if (o == null || o.optInt("merchant_status") == 90) return ok(false, "error_code", "004");
            o.put("merchant_status", toInt(q.get("status")));
            return ok(true, "error_code", "000");
        case "UpdateMerchantScoreServlet":
            o = row("merchants", q.get("id"));
            String score = "score" + q.get("score");
            if (o == null || !o.has(score)) return ok(false);
            o.put(score, o.getInt(score) + 1);
            return ok(true);
        case "SelectChargeIPNServlet":
            return charge(q);
        case "SelectMemberPaymentServlet":
            return page(where("member_payments", "user_id", q.get("user_id")), q);
        }
        return null;
    }

    JSONArray products(Map<String, String> q) {
        if (q.containsKey("id")) return one(row("products", q.get("id")));
        String key = q.containsKey("search_key") ? q.get("search_key") : q.get("key");
        String merchant = q.get("merchant_id");
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject p : rows("products")) {
            if (q.containsKey("search_type") && !q.get("search_type").equals(p.optString("type"))) continue;
            if (merchant != null && !merchant.equals("-1") && !merchant.equals(p.optString("merchant_id"))) continue;
            if (key != null && !text(p, "name", "merchant_name", "description", "remark").contains(key.toLowerCase())) continue;
            l.add(p);
        }
        Comparator<JSONObject> c = null;
        for (final String f : new String[] {"create_date", "price", "click"}) {
            String d = q.get("order_" + f);
            if (d == null) continue;
            Comparator<JSONObject> k = Comparator.comparingDouble(p -> p.optDouble(f, 0));
            if (d.equals("1")) k = k.reversed();
            c = c == null ? k : c.thenComparing(k);
        }
        if (c != null) l.sort(c);
        return page(l, q);
    }

    List<JSONObject> rides(Map<String, String> q, boolean all) {
        long from = q.containsKey("search_start_date") ? Long.parseLong(q.get("search_start_date")) : Long.MIN_VALUE;
        long to = q.containsKey("search_end_date") ? Long.parseLong(q.get("search_end_date")) : Long.MAX_VALUE;
        String key = q.get("search_key");
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject o : tables.get("customers").descendingMap().values()) {
            if (o.has("group_id") || (!all && !o.optString("user_id").equals(q.get("user_id")))) continue;
            long d = o.optLong("create_date");
            if (d < from || d > to) continue;
            if (key != null && !text(o, "id", "from_region", "from_address", "to_region", "to_address", "remark", "merchant_name").contains(key.toLowerCase())) continue;
            l.add(fill(o));
        }
        return l;
    }

    JSONArray productLines(Map<String, String> q) {
        if (q.containsKey("id")) {
            JSONObject o = row("customers", q.get("id"));
            boolean match = o != null && o.has("group_id") && (!q.containsKey("group_id") || q.get("group_id").equals(o.optString("group_id")));
            return one(match ? o : null);
        }
        Map<String, List<JSONObject>> groups = new LinkedHashMap<String, List<JSONObject>>();
        for (JSONObject o : tables.get("customers").descendingMap().values()) {
            if (!o.has("group_id") || !o.optString("user_id").equals(q.get("user_id"))) continue;
            if (!groups.containsKey(o.optString("group_id"))) groups.put(o.optString("group_id"), new ArrayList<JSONObject>());
            groups.get(o.optString("group_id")).add(o);
        }
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (List<JSONObject> g : groups.values()) l.addAll(g);
        return page(l, q);
    }

    JSONArray insertCustomer(Map<String, String> q) throws Exception {
        JSONObject m = row("members", q.get("user_id"));
        if (m == null) return ok(false, "id", -1);
        JSONObject o = new JSONObject();
        for (Map.Entry<String, String> e : q.entrySet())
            if (!e.getKey().equals("member_type") && !e.getKey().equals("device_type")) put(o, e.getKey(), e.getValue());
        int id = tables.get("customers").isEmpty() ? 1 : tables.get("customers").lastKey() + 1;
        // Date, not System.currentTimeMillis(), which Robolectric swaps for its uptime clock
        o.put("id", id).put("status", 0).put("merchant_status", -1).put("create_date", new Date().getTime());
        if (o.optString("booking_time").isEmpty()) o.remove("booking_time");
        if (q.containsKey("group_id")) {
            JSONObject p = row("products", q.get("product_id"));
            if (p != null && o.optInt("merchant_id", -1) == -1) o.put("merchant_id", p.get("merchant_id"));
            o.put("user_name", m.optString("name")).put("icon_path", p == null ? "" : p.optString("icon_path"))
                    .put("name2", p == null ? o.optString("name") : p.optString("name")).put("type2", 0)
                    .put("verification_code", String.format("%06d", (id * 7919L + 123457) % 1000000))
                    .put("district", m.optString("region")).put("region", m.optString("region"))
                    .put("remark", "").put("latitude", "-1").put("longitude", "-1");
        } else {
            String[] perKm = perKm(o.optInt("service_type"));
            o.put("price_rmb", money(o.optDouble("price", 0) * rate())).put("price_per_km", perKm[0])
                    .put("price_per_km_night", perKm[1]).put("score_status", 0).put("icon_path", m.optString("icon_path"));
        }
        tables.get("customers").put(id, o);
        return ok(true, "id", id);
    }

    JSONArray distance(Map<String, String> q) throws Exception {
        JSONObject d = seed.getJSONObject("distance"), a = place(q.get("from_address")), b = place(q.get("to_address"));
        int type = toInt(q.get("service_type"));
        String[] perKm = perKm(type);
        double km = 0, price = 0;
        if (a != null && b != null) {
            double la1 = Math.toRadians(a.getDouble("lat")), la2 = Math.toRadians(b.getDouble("lat"));
            double h = Math.pow(Math.sin((la2 - la1) / 2), 2)
                    + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(Math.toRadians(b.getDouble("lng") - a.getDouble("lng")) / 2), 2);
            km = 2 * 6371 * Math.asin(Math.sqrt(h)) * d.getDouble("road_factor");
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            try {
                hour = Integer.parseInt(q.get("booking_time").substring(11, 13));
            } catch (Exception e) {
            }
            boolean night = hour >= d.getInt("night_from") || hour < d.getInt("night_to");
            if (type == 2) {
                price = Math.max(1, toInt(q.get("return_time"))) * Double.parseDouble(perKm[0]);
            } else {
                price = km * Double.parseDouble(perKm[night ? 1 : 0]) + Math.max(0, toInt(q.get("stop"))) * d.getDouble("stop_price");
                price = Math.max(type == 1 ? price * 2 : price, d.getDouble("minimum"));
            }
        }
        if (q.get("price") != null && !q.get("price").isEmpty()) {
            price = Double.parseDouble(q.get("price"));
            perKm = new String[] {"", ""};
        }
        JSONObject r = new JSONObject().put("from_latlng", latlng(a)).put("to_latlng", latlng(b))
                .put("road_distance", String.format(Locale.US, "%.1f", km)).put("duration", String.valueOf(Math.round(km / d.getDouble("speed_kmh") * 3600)))
                .put("price", String.valueOf(Math.round(price))).put("price_rmb", money(Math.round(price) * rate()))
                .put("price_per_km", perKm[0]).put("price_per_km_night", perKm[1]);
        return new JSONArray().put(r);
    }

    JSONArray useGift(Map<String, String> q) throws Exception {
        JSONObject o = row("customers", q.get("customer_id")), g = row("gifts", q.get("gift_id"));
        JSONObject m = o == null ? null : row("members", o.optString("user_id"));
        if (m == null || g == null || m.optInt("coin0") < g.getInt("coin")) return ok(false, "id", toInt(q.get("customer_id")));
        m.put("coin0", m.getInt("coin0") - g.getInt("coin"));
        o.put("gift_id", g.get("id"));
        return ok(true, "id", o.get("id"));
    }

    JSONArray charge(Map<String, String> q) throws Exception {
        JSONObject m = row("members", q.get("user_id")), o = row("customers", q.get("customer_id"));
        int amount = (int) Math.ceil(Math.abs(Double.parseDouble(q.get("charge"))));
        if (m == null || o == null) return ok(false);
        if (o.optInt("status") == 1) return ok(true, "id", o.get("id"));
        if (m.optInt("coin") < amount) return ok(false, "id", o.get("id"));
        m.put("coin", m.getInt("coin") - amount);
        o.put("status", 1);
        return ok(true, "id", o.get("id"));
    }

    JSONObject fill(JSONObject o) {
        JSONObject mr = o == null || o.has("group_id") ? null : row("merchants", o.optString("merchant_id"));
        if (mr != null && o.optString("merchant_name").isEmpty()) {
            put(o, "merchant_name", mr.optString("name"));
            put(o, "merchant_tel_no", mr.optString("country_code") + mr.optString("tel_no"));
            put(o, "merchant_license", mr.optString("license"));
        }
        return o;
    }

    JSONObject place(String text) throws Exception {
        JSONArray places = seed.getJSONObject("distance").getJSONArray("places");
        JSONObject best = null;
        int len = 0;
        for (int i = 0; text != null && i < places.length(); i++) {
            JSONArray names = places.getJSONObject(i).getJSONArray("names");
            for (int j = 0; j < names.length(); j++) {
                String n = names.getString(j);
                if (n.length() > len && text.toLowerCase().contains(n.toLowerCase())) {
                    best = places.getJSONObject(i);
                    len = n.length();
                }
            }
        }
        return best;
    }

    String[] perKm(int serviceType) throws Exception {
        JSONObject d = seed.getJSONObject("distance");
        if (serviceType == 2) return new String[] {d.getString("price_per_hour"), d.getString("price_per_hour")};
        return new String[] {d.getString("price_per_km"), d.getString("price_per_km_night")};
    }

    static String latlng(JSONObject p) {
        return p == null ? "" : String.format(Locale.US, "%.6f,%.6f", p.optDouble("lat"), p.optDouble("lng"));
    }

    static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    double rate() {
        return tables.get("rates").firstEntry().getValue().optDouble("rate", 1);
    }

    JSONArray update(String table, Map<String, String> q, String... fields) {
        JSONObject o = row(table, q.get("id"));
        if (o != null) for (String f : fields) put(o, f, q.get(f));
        return ok(o != null, "id", toInt(q.get("id")));
    }

    List<JSONObject> rows(String table) {
        return new ArrayList<JSONObject>(tables.get(table).values());
    }

    JSONObject row(String table, String id) {
        return tables.get(table).get(toInt(id));
    }

    List<JSONObject> where(String table, String field, String value) {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject o : tables.get(table).values()) if (o.optString(field).equals(value)) l.add(o);
        return l;
    }

    static JSONArray page(List<JSONObject> l, Map<String, String> q) {
        int start = q.containsKey("start") ? Math.max(0, toInt(q.get("start"))) : 0;
        int end = q.containsKey("end") ? Math.max(0, toInt(q.get("end"))) : l.size();
        JSONArray a = new JSONArray();
        for (int i = start; i < l.size() && i < start + end; i++) a.put(l.get(i));
        return a;
    }

    static JSONArray one(JSONObject o) {
        return o == null ? new JSONArray() : new JSONArray().put(o);
    }

    static JSONArray ok(boolean success, Object... kv) {
        JSONObject o = new JSONObject();
        put(o, "success", success ? 1 : 0);
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return new JSONArray().put(o);
    }

    static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v instanceof String && INTS.contains(k) ? toInt((String) v) : v);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String text(JSONObject o, String... fields) {
        StringBuilder sb = new StringBuilder();
        for (String f : fields) sb.append(o.optString(f)).append('\n');
        return sb.toString().toLowerCase();
    }

    static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    static Map<String, String> parse(String query) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (query == null) return m;
        for (String s : query.split("&")) {
            if (s.isEmpty()) continue;
            int i = s.indexOf('=');
            m.put(decode(i < 0 ? s : s.substring(0, i)), i < 0 ? "" : decode(s.substring(i + 1)));
        }
        return m;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
