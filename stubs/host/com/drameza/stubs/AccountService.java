// Stand-in for the account service behind VPNApp.ORIGIN (https://service.example/api/...): one
// small HTTPS server on 127.0.0.1:443 inside the test JVM, keeping everything in memory. The app
// reaches it through settings, not code: surefire's argLine maps service.example to this machine
// (jdk.net.hosts.file) and trusts the certificate in service.p12, which the server also serves.
// Billing answers unpaid: only a test's own call to pay() marks a recharge order paid.
package com.drameza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountService {
    static final String ORIGIN = "https://service.example";
    private static AccountService running;

    private static final class Failure extends Exception {
        final int status;
        Failure(int status, String error) { super(error); this.status = status; }
    }

    private static final class User {
        final String id, email; String password; final String inviter;
        long balance; JSONObject subscription;
        final JSONArray ledger = new JSONArray(), topups = new JSONArray();
        User(String id, String email, String password, String inviter) { this.id = id; this.email = email; this.password = password; this.inviter = inviter; }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>(), devices = new LinkedHashMap<>(), done = new HashMap<>();
    private final Map<String, String> owners = new HashMap<>();
    private final JSONArray plans = new JSONArray(), methods = new JSONArray(), promotions = new JSONArray();
    private final int refusingPort;
    private int serial;

    private AccountService() throws Exception {
        // Binds a free loopback port and closes it at once, so nothing listens on it afterwards;
        // nodes() gives this port to jp-1, so a connection to that node is refused where a live
        // node would answer.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { refusingPort = probe.getLocalPort(); }
        plans.put(plan("p-month", "月度套餐", 1500, 30, 100_000_000_000L, 2)).put(plan("p-quarter", "季度套餐", 4000, 90, 300_000_000_000L, 5));
        methods.put(new JSONObject().put("id", "usdt-trc20").put("label", "USDT · TRC20")).put(new JSONObject().put("id", "usdc-erc20").put("label", "USDC · ERC20"));
        String image = ORIGIN + "/static/placeholder.png";
        for (String placement : new String[]{"auth", "home", "rewards", "navigation_banner"})
            promotions.put(promotion(placement, null, null, "绿灯活动 · " + placement, image, ORIGIN + "/campaign/" + placement));
        promotions.put(promotion("home", null, null, "旧版活动页", "", "http://service.example/legacy"));
        for (int i = 1; i <= 12; i++) promotions.put(promotion("navigation_icon", "tools", "常用工具", "工具 " + i, image, ORIGIN + "/tools/" + i));
        promotions.put(promotion("navigation_icon", "media", "影音娱乐", "视频", image, ORIGIN + "/media/video"));
        promotions.put(promotion("navigation_icon", "media", "影音娱乐", "音乐", "", ORIGIN + "/media/music"));
        promotions.put(promotion("navigation_icon", "media", "影音娱乐", "", "", ORIGIN + "/media/radio"));
    }

    /** Starts the one server of this JVM, or gives the one already running. */
    public static synchronized AccountService start() throws Exception {
        if (running != null) return running;
        AccountService service = new AccountService();
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509"); keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(task -> { Thread thread = new Thread(task, "service.example"); thread.setDaemon(true); return thread; }));
        server.createContext("/", service::handle); server.start();
        return running = service;
    }

    /** The code last e-mailed to this address, as the mailbox would show it. */
    public synchronized String code(String email) { String[] sent = codes.get(email); return sent == null ? null : sent[0]; }

    /** The payment provider's confirmation of a recharge order: the balance, top-ups and ledger follow. */
    public synchronized void pay(String orderId) throws Exception {
        JSONObject order = orders.get(orderId); if (order == null || !"pending".equals(order.getString("status"))) throw new IllegalStateException("no pending order " + orderId);
        User user = users.get(owners.get(orderId)); long amount = order.getLong("amount_cents"); order.put("status", "paid");
        user.balance += amount;
        user.topups.put(new JSONObject().put("amount_cents", amount).put("method_name", byId(methods, order.getString("method")).getString("label")).put("status", "approved").put("review_note", "订单 " + orderId).put("created_at", now()));
        ledger(user, "在线充值", amount);
    }

    private synchronized void handle(HttpExchange exchange) {
        int status = 200; byte[] body; String type = "application/json";
        try (InputStream in = exchange.getRequestBody()) {
            String path = exchange.getRequestURI().getPath(), text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The placeholder image is read from a path relative to the JVM's working directory,
            // so the tests must run from the directory that holds stubs/host.
            if (path.equals("/static/placeholder.png")) { body = Files.readAllBytes(Paths.get("stubs/host/placeholder.png")); type = "image/png"; }
            else {
                Object result;
                try { result = route(exchange.getRequestMethod(), path.replaceFirst("^/api", ""), query(exchange.getRequestURI().getRawQuery()),
                    text.isEmpty() ? new JSONObject() : new JSONObject(text), exchange.getRequestHeaders().getFirst("Authorization")); }
                catch (Failure failure) { status = failure.status; result = new JSONObject().put("error", failure.getMessage()); }
                body = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) { status = 400; body = ("{\"error\":\"Bad request\"}").getBytes(StandardCharsets.UTF_8); }
        try (OutputStream out = exchange.getResponseBody()) { exchange.getResponseHeaders().set("Content-Type", type); exchange.sendResponseHeaders(status, body.length); out.write(body); }
        catch (Exception ignored) {}
    }

    private Object route(String method, String path, Map<String, String> query, JSONObject in, String authorization) throws Exception {
        String route = method + " " + path;
        switch (route) {
            case "GET /auth/config": return new JSONObject().put("email_verification_required", true);
            case "POST /auth/email-code": {
                String email = in.optString("email"); if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Failure(400, "Invalid email");
                // No mail is sent: the six-digit code is printed to standard output and kept for
                // code(), and it expires 300 000 ms (five minutes) after it was asked for; a newer
                // request for the same address replaces the older code.
                String code = String.format("%06d", random.nextInt(1_000_000)); codes.put(email, new String[]{code, String.valueOf(System.currentTimeMillis() + 300_000)});
                System.out.println("[service.example] code for " + email + ": " + code); return new JSONObject().put("ok", true);
            }
            case "POST /auth/register": {
                String email = in.optString("email"), password = in.optString("password"), invite = in.optString("invite_code"); String[] sent = codes.get(email);
                if (sent == null || Long.parseLong(sent[1]) < System.currentTimeMillis() || !sent[0].equals(in.optString("email_code"))) throw new Failure(400, "Invalid email code");
                if (userByEmail(email) != null) throw new Failure(409, "Email exists");
                checkLength(password);
                if (!invite.isEmpty() && !users.containsKey(invite)) throw new Failure(400, "Invalid invite code");
                User user = new User("u" + ++serial, email, password, invite.isEmpty() ? null : invite); users.put(user.id, user); codes.remove(email);
                return new JSONObject().put("user", describe(user));
            }
            case "POST /auth/login": {
                User user = userByEmail(in.optString("email")); if (user == null || !user.password.equals(in.optString("password"))) throw new Failure(401, "Invalid credentials");
                String token = UUID.randomUUID().toString(); tokens.put(token, user.id); return new JSONObject().put("token", token).put("user", describe(user));
            }
            case "GET /promotions": return promotions;
            default: break;
        }
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", ""); User user = users.get(tokens.get(token));
        if (user == null) throw new Failure(401, "Unauthorized");
        switch (route) {
            case "POST /auth/logout": tokens.remove(token); return new JSONObject().put("ok", true);
            case "POST /auth/logout-all": tokens.values().removeIf(user.id::equals); return new JSONObject().put("ok", true);
            case "POST /auth/change-password": {
                if (!user.password.equals(in.optString("current_password"))) throw new Failure(400, "Invalid credentials");
                String next = in.optString("new_password"); checkLength(next);
                user.password = next; tokens.values().removeIf(user.id::equals); return new JSONObject().put("ok", true);
            }
            case "GET /me": return new JSONObject().put("user", describe(user)).put("subscription", user.subscription == null ? JSONObject.NULL : user.subscription);
            case "GET /plans": return plans;
            case "GET /wallet": return new JSONObject().put("balance_cents", user.balance).put("recharge_enabled", true);
            case "GET /wallet/ledger": return user.ledger;
            case "GET /topups": return user.topups;
            case "POST /plan-purchases": return once(user, "purchase:" + in.optString("request_key"), () -> purchase(user, in));
            // The gateway's figures are fixed: presets of 1000 and 5000 cents, and limits of 100
            // to 100000 cents, the same range that order() enforces.
            case "GET /payment-gateway": return new JSONObject().put("enabled", true).put("preset_cents", new JSONArray().put(1000).put(5000)).put("min_cents", 100).put("max_cents", 100000).put("methods", methods);
            case "POST /recharge-orders": return once(user, "order:" + in.optString("request_key"), () -> order(user, in));
            case "GET /recharge-orders": return owned(user, orders);
            case "GET /nodes": return nodes();
            case "GET /devices": return owned(user, devices);
            case "POST /devices": return new JSONObject().put("device", device(user, in));
            case "GET /invitations": return new JSONObject().put("count", invited(user)).put("link", ORIGIN + "/r/" + user.id);
            case "GET /activities": return activities(user, Integer.parseInt(query.getOrDefault("limit", "100")), Integer.parseInt(query.getOrDefault("offset", "0")));
            // The wheel always answers with an empty object, whoever asks.
            case "GET /wheel": return new JSONObject();
            default: break;
        }
        if (path.matches("/devices/[^/]+(/config)?")) {
            String id = path.split("/")[2]; JSONObject device = devices.get(id);
            if (device == null || !user.id.equals(owners.get(id))) throw new Failure(404, "Device not found");
            if (method.equals("DELETE") && !path.endsWith("/config")) { devices.remove(id); owners.remove(id); return new JSONObject().put("ok", true); }
            if (method.equals("GET") && path.endsWith("/config")) return config(device);
        }
        throw new Failure(404, "Not found");
    }

    private interface Action { JSONObject run() throws Exception; }

    /** One answer per request key: a repeated key gets the first answer again and changes nothing. */
    private JSONObject once(User user, String key, Action action) throws Exception {
        String slot = user.id + ":" + key; JSONObject earlier = done.get(slot); if (earlier != null) return earlier;
        JSONObject result = action.run(); done.put(slot, result); return result;
    }

    private JSONObject purchase(User user, JSONObject in) throws Exception {
        JSONObject plan = byId(plans, in.optString("plan_id"));
        if (plan == null) throw new Failure(404, "Plan not found");
        long price = plan.getLong("price_cents"); if (in.optLong("expected_price_cents", -1) != price) throw new Failure(409, "Price changed");
        if (user.balance < price) throw new Failure(402, "Insufficient balance");
        user.balance -= price; long now = now(), days = plan.getLong("duration_days") * 86400;
        JSONObject s = user.subscription;
        if (s != null && s.getLong("expires_at") > now) s.put("plan_name", plan.getString("name")).put("expires_at", s.getLong("expires_at") + days)
            .put("quota_bytes", s.getLong("quota_bytes") + plan.getLong("quota_bytes")).put("device_limit", Math.max(s.getInt("device_limit"), plan.getInt("device_limit")));
        else user.subscription = new JSONObject().put("plan_name", plan.getString("name")).put("expires_at", now + days).put("quota_bytes", plan.getLong("quota_bytes")).put("used_bytes", 0).put("device_limit", plan.getInt("device_limit"));
        ledger(user, "购买套餐 · " + plan.getString("name"), -price);
        return new JSONObject().put("ok", true).put("balance_cents", user.balance);
    }

    private JSONObject order(User user, JSONObject in) throws Exception {
        long amount = in.optLong("amount_cents"); if (amount < 100 || amount > 100000) throw new Failure(400, "Amount out of range");
        if (byId(methods, in.optString("method")) == null) throw new Failure(400, "Unknown method");
        String id = "o" + ++serial;
        JSONObject order = new JSONObject().put("id", id).put("status", "pending").put("amount_cents", amount).put("method", in.optString("method")).put("payment_url", ORIGIN + "/pay/" + id).put("created_at", now());
        orders.put(id, order); owners.put(id, user.id); return order;
    }

    private JSONObject device(User user, JSONObject in) throws Exception {
        JSONObject s = user.subscription;
        if (s == null || s.getLong("expires_at") <= now() || s.getLong("used_bytes") >= s.getLong("quota_bytes")) throw new Failure(403, "Active subscription required");
        JSONObject node = node(in.optString("node_id"));
        if (node.getLong("last_seen") < now() - 90) throw new Failure(409, "Node offline");
        int count = 0; JSONArray own = owned(user, devices); for (int i = 0; i < own.length(); i++) if (own.getJSONObject(i).getInt("enabled") == 1) count++;
        if (count >= s.getInt("device_limit")) throw new Failure(409, "Device limit reached");
        String id = "d" + ++serial;
        JSONObject device = new JSONObject().put("id", id).put("name", in.optString("name")).put("node_id", node.getString("id")).put("protocol", in.optString("protocol")).put("enabled", 1).put("uuid", UUID.randomUUID().toString());
        devices.put(id, device); owners.put(id, user.id); return device;
    }

    /** The engine's outbound for this device: the node's endpoint and the device's credentials. */
    private JSONObject config(JSONObject device) throws Exception {
        String[] endpoint = node(device.getString("node_id")).getString("endpoint").split(":");
        return new JSONObject().put("protocol", device.getString("protocol")).put("server", endpoint[0]).put("server_port", Integer.parseInt(endpoint[1]))
            .put("uuid", device.getString("uuid")).put("flow", "xtls-rprx-vision").put("security", "reality").put("device_id", device.getString("id"));
    }

    private JSONObject node(String id) throws Exception { JSONObject node = byId(nodes(), id); if (node == null) throw new Failure(404, "Node not found"); return node; }

    /**
     * The list is rebuilt on every call, and last_seen is set from the present time. hk-1 and jp-1
     * are always fresh, and aq-1 is always 3600 seconds old, so device() finds it offline, because
     * 3600 is more than 90. hk-1 and aq-1 both point at this server's own port 443, not at a
     * tunnel endpoint.
     */
    private JSONArray nodes() throws Exception {
        long now = now();
        return new JSONArray().put(node("hk-1", "香港 01", "HK", "service.example:443", now)).put(node("jp-1", "东京 01", "JP", "service.example:" + refusingPort, now))
            .put(node("aq-1", "南极 01", "AQ", "service.example:443", now - 3600));
    }

    private JSONArray activities(User user, int limit, int offset) throws Exception {
        long now = now(); int invited = invited(user);
        JSONArray all = new JSONArray()
            .put(new JSONObject().put("id", "invite-3").put("name", "邀请 3 位好友").put("activity_type", "invite").put("condition_type", "registered").put("count_scope", "lifetime")
                .put("progress", invited).put("threshold", 3).put("eligible", invited >= 3).put("reward_type", "balance").put("amount_cents", 500)
                .put("starts_at", now - 86400).put("ends_at", now + 30 * 86400).put("enabled", 1).put("remaining", 100))
            .put(new JSONObject().put("id", "signup").put("name", "新会员注册礼").put("activity_type", "signup").put("reward_type", "plan")
                .put("plan_snapshot", plans.getJSONObject(0)).put("starts_at", now + 86400).put("ends_at", now + 7 * 86400).put("enabled", true).put("remaining", 50));
        JSONArray page = new JSONArray(); for (int i = offset; i < Math.min(all.length(), offset + limit); i++) page.put(all.get(i)); return page;
    }

    private static JSONObject byId(JSONArray rows, String id) throws Exception { for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getString("id").equals(id)) return rows.getJSONObject(i); return null; }

    private JSONArray owned(User user, Map<String, JSONObject> records) { JSONArray list = new JSONArray(); records.forEach((id, record) -> { if (user.id.equals(owners.get(id))) list.put(record); }); return list; }

    private static void checkLength(String password) throws Failure { if (password.length() < 8 || password.length() > 15) throw new Failure(400, "Password must be 8-15 characters"); }

    private int invited(User user) { int count = 0; for (User other : users.values()) if (user.id.equals(other.inviter)) count++; return count; }

    private User userByEmail(String email) { for (User user : users.values()) if (user.email.equals(email)) return user; return null; }

    private void ledger(User user, String reason, long delta) throws Exception {
        user.ledger.put(new JSONObject().put("reason", reason).put("delta_cents", delta).put("balance_after_cents", user.balance).put("created_at", now()));
    }

    private static JSONObject describe(User user) throws Exception { return new JSONObject().put("id", user.id).put("email", user.email); }

    private static JSONObject plan(String id, String name, long price, int days, long quota, int devices) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("price_cents", price).put("duration_days", days).put("quota_bytes", quota).put("device_limit", devices);
    }

    private static JSONObject node(String id, String name, String country, String endpoint, long lastSeen) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("country_code", country).put("endpoint", endpoint).put("last_seen", lastSeen);
    }

    private static JSONObject promotion(String placement, String category, String categoryName, String title, String image, String link) throws Exception {
        return new JSONObject().put("id", "promo-" + title.hashCode()).put("placement", placement).put("category_id", category == null ? JSONObject.NULL : category)
            .put("category_name", categoryName == null ? JSONObject.NULL : categoryName).put("title", title).put("image", image).put("link", link);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>(); if (raw == null) return values;
        for (String pair : raw.split("&")) { String[] kv = pair.split("=", 2); values.put(kv[0], kv.length > 1 ? kv[1] : ""); }
        return values;
    }

    private static long now() { return System.currentTimeMillis() / 1000; }
}
