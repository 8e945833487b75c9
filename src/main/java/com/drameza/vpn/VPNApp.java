/*
 * Holds the signed-in session and drives a VPN service from a JSON HTTPS API. The session is
 * stored in Vault and restored in onCreate. Every API call goes through request(), which attaches
 * cookie and bearer headers, caps the response size, maps error messages and drops the session on
 * a 401. refresh() pulls the subscription, nodes and plans and keeps the selected node valid.
 * connect() refreshes, checks eligibility, finds or registers a device for this installation and
 * node, fetches its config and hands it to the service once the service field is set.
 */
package com.drameza.vpn;

import android.app.Application;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class VPNApp extends Application {
    enum State { UP, DOWN }
    static final String ORIGIN = "https://service.example";
    /**
     * A single-thread executor runs submitted tasks one at a time, in order.
     */
    Vault vault; final ExecutorService io = Executors.newSingleThreadExecutor();
    String startupError; volatile ConnectionService service; volatile Runnable listener; volatile JSONObject session, subscription;
    final MemberData memberData = new MemberData(this);
    volatile State state = State.DOWN; volatile boolean busy; boolean emailRequired = true;
    final Map<String, String> probes = new HashMap<>(); JSONArray nodes = new JSONArray(), plans = new JSONArray(); String selected = "";

    @Override public void onCreate() {
        super.onCreate(); vault = new Vault(this);
        // A read or parse failure leaves session null and records startupError rather than
        // crashing startup.
        try { String raw = vault.get("session"); if (raw != null) session = new JSONObject(raw); }
        catch (Exception e) { startupError = "无法读取安全存储，请清除应用数据后重试"; }
    }
    /**
     * The listener is copied to a local so a concurrent change between the null check and the call
     * cannot cause a null call.
     */
    public void onStateChange(State next) { state = next; Runnable callback = listener; if (callback != null) callback.run(); }
    Object request(String path, String method, JSONObject body, boolean auth) throws Exception {
        // The session is captured up front so the 401 handling below can tell whether it has been
        // replaced meanwhile.
        JSONObject usedSession = session;
        URL url = new URL(ORIGIN + "/api" + path);
        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
        try {
            // Redirects are not followed, so a 3xx status falls into the non-2xx error branch.
            con.setConnectTimeout(15000); con.setReadTimeout(20000); con.setInstanceFollowRedirects(false);
            con.setRequestMethod(method); con.setRequestProperty("Content-Type", "application/json");
            String referral = vault.get("referral-cookie"); if (referral != null) con.setRequestProperty("Cookie", referral);
            if (auth && usedSession != null) con.setRequestProperty("Authorization", "Bearer " + usedSession.getString("token"));
            if (body != null) { con.setDoOutput(true); try (OutputStream out = con.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            } }
            int code = con.getResponseCode();
            // Keep only a well-formed referral cookie issued by the server
            for (Map.Entry<String, List<String>> header : con.getHeaderFields().entrySet())
                if (header.getKey() != null && header.getKey().equalsIgnoreCase("Set-Cookie"))
                    for (String cookie : header.getValue()) {
                        String value = cookie.split(";", 2)[0];
                        // Only a value of exactly this shape is stored, and a later match
                        // overwrites an earlier one; it is then sent on every request,
                        // authenticated or not.
                        if (value.matches("vpn_ref_device=[A-Za-z0-9_-]{43}\\.[a-f0-9]{64}")) vault.put("referral-cookie", value);
                    }
            // getErrorStream can return null, which is treated as an empty JSON object.
            InputStream stream = code >= 400 ? con.getErrorStream() : con.getInputStream();
            String text; if (stream == null) text = "{}"; else try (stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192]; int read; while ((read = stream.read(chunk)) != -1) {
                    // The size check runs before each write, so a body that would pass 1,048,576
                    // bytes fails: 1,044,480 bytes already read plus an 8,192-byte chunk throws.
                    if (out.size() + read > 1_048_576) throw new Exception("服务器响应过大");
                    out.write(chunk, 0, read);
                }
                text = out.toString("UTF-8");
            }
            if (code < 200 || code >= 300) {
                // Drop the session only if it is still the one this request used
                if (code == 401 && auth && session == usedSession) {
                    session = null; memberData.clear(); vault.remove("session"); disconnect(); }
                String error; try { error = new JSONObject(text).optString("error", "请求失败 " + code); }
                catch (Exception ignored) { error = "请求失败 " + code; }
                // Known server messages become user-facing text; any other message passes through
                // unchanged.
                throw new Exception(switch (error) {
                    case "Invalid credentials" -> "邮箱或密码不正确，或账号已停用";
                    case "Email exists" -> "邮箱已注册，请直接登录";
                    case "Active subscription required" -> "请先选择并开通有效套餐";
                    case "Node offline" -> "节点暂时离线";
                    case "Device limit reached" -> "设备数量已达套餐上限";
                    case "Too many attempts; retry later" -> "操作频繁，请稍后再试";
                    default -> error;
                });
            }
            // The first non-space character picks the type: '[' gives a JSONArray, anything else a
            // JSONObject.
            return text.trim().startsWith("[") ? new JSONArray(text) : new JSONObject(text);
        } finally { con.disconnect(); }
    }
    void register(String email, String password, String code, String invite) throws Exception {
        // The config response is discarded; only its side effects matter, such as storing a
        // referral cookie from its Set-Cookie header.
        request("/auth/config", "GET", null, false);
        request("/auth/register", "POST", new JSONObject().put("email", email.trim().toLowerCase(Locale.ROOT)).put("password", password).put("email_code", code).put("invite_code", invite), false);
    }
    void login(String email, String password) throws Exception {
        JSONObject next = (JSONObject) request("/auth/login", "POST", new JSONObject()
            .put("email", email.trim().toLowerCase(Locale.ROOT)).put("password", password).put("client", "mobile"), false);
        // The session is written to the vault before it becomes current, and refresh() then runs
        // with it.
        vault.put("session", next.toString()); memberData.clear(); session = next; refresh();
        memberData.load("account", false, (data, error) -> {});
    }
    void refresh() throws Exception {
        if (session == null) return;
        subscription = ((JSONObject) request("/me", "GET", null, true)).optJSONObject("subscription");
        nodes = (JSONArray) request("/nodes", "GET", null, true); plans = (JSONArray) request("/plans", "GET", null, true);
        // The current selection survives only if a node still has that id; otherwise the first
        // node is chosen, or "" when the list is empty.
        boolean valid = false; for (int i = 0; i < nodes.length(); i++) valid |= nodes.getJSONObject(i).getString("id").equals(selected);
        if (!valid) selected = nodes.length() > 0 ? nodes.getJSONObject(0).getString("id") : "";
    }
    String probeNode(String endpoint) { return NodeProbe.measure(this, endpoint); }
    /**
     * Uses decimal gigabytes: 1,500,000,000 gives "1.50 GB", and negative input clamps to "0.00
     * GB".
     */
    static String gb(double bytes) { return String.format(Locale.ROOT, "%.2f GB", Math.max(0, bytes) / 1_000_000_000d); }
    /**
     * expires_at is in seconds. A missing expiry reads as 0, and missing byte counts read as NaN,
     * so the comparison is false; either way the result is not eligible.
     */
    boolean eligible() { return subscription != null && subscription.optLong("expires_at") > System.currentTimeMillis() / 1000 && subscription.optDouble("used_bytes") < subscription.optDouble("quota_bytes"); }
    String userID() throws Exception { return session.getJSONObject("user").getString("id"); }
    /**
     * Switching nodes requires DOWN and revokes a stored device bound to a different node, so
     * connect() will not reject the mismatch later.
     */
    void select(String id) throws Exception { if (state != State.DOWN) throw new Exception("请先断开连接再切换节点"); String saved = vault.get("vless-device:" + userID()); if (saved != null && !new JSONObject(saved).getString("node_id").equals(id)) revoke(); selected = id; }
    void connect() throws Exception {
        // The checks run in order, so a lapsed plan is reported before an empty node list.
        refresh(); if (!eligible()) throw new Exception("套餐未开通、已到期或流量已用尽"); if (selected.isEmpty()) throw new Exception("暂无可用节点");
        // Remove a device left over from the older storage format
        String legacy = vault.get("device");
        // The legacy device is deleted on the server only if it is still enabled, and the local
        // entry is cleared only when it belongs to the signed-in user.
        if (legacy != null) { JSONObject old = new JSONObject(legacy); if (userID().equals(old.optString("user_id"))) { if (old.has("id")) { JSONArray devices = (JSONArray) request("/devices", "GET", null, true);
            for (int i = 0; i < devices.length(); i++) { JSONObject d = devices.getJSONObject(i); if (d.optString("id").equals(old.optString("id")) && d.optInt("enabled") == 1) request("/devices/" + d.getString("id"), "DELETE", null, true); } } vault.remove("device"); } }
        JSONObject device; String saved = vault.get("vless-device:" + userID());
        device = saved == null ? null : new JSONObject(saved);
        // A stored device for another account or node must be revoked first; select() does this
        // when switching nodes.
        if (device != null && (!device.optString("user_id").equals(userID()) || !device.optString("node_id").equals(selected))) throw new Exception("请先使用原账号撤销本机设备");
        // The installation id is created once and persisted, so the derived name stays stable and
        // a device this installation registered earlier can be found again.
        String installation = vault.get("installation"); if (installation == null) { installation = UUID.randomUUID().toString(); vault.put("installation", installation); }
        String name = "Android " + installation;
        if (device == null) {
            // Reuse an enabled device registered by this installation on the selected node
            JSONArray devices = (JSONArray) request("/devices", "GET", null, true);
            // If several devices match, the last one in the list wins.
            for (int i = 0; i < devices.length(); i++) { JSONObject d = devices.getJSONObject(i); if (d.optInt("enabled") == 1 && name.equals(d.optString("name")) && selected.equals(d.optString("node_id"))) device = d; }
            if (device == null) device = ((JSONObject) request("/devices", "POST", new JSONObject().put("name", name).put("node_id", selected).put("protocol", "vless"), true)).getJSONObject("device");
            // user_id is added locally so later checks can tie the stored device to this account.
            device.put("user_id", userID()); vault.put("vless-device:" + userID(), device.toString());
        }
        JSONObject config = (JSONObject) request("/devices/" + device.getString("id") + "/config", "GET", null, true);
        // Wait up to about two seconds for the VPN service to bind
        for (int i = 0; service == null && i < 40; i++) Thread.sleep(50); if (service == null) throw new Exception("VPN 服务启动失败，请重试");
        service.connect(config.toString());
    }
    /**
     * State is set to DOWN and the service stopped even when no service is bound.
     */
    void disconnect() throws Exception { ConnectionService current = service; if (current != null) current.disconnect(); onStateChange(State.DOWN); stopService(new Intent(this, ConnectionService.class)); }
    /**
     * The server device is deleted before the local record is removed.
     */
    void revoke() throws Exception { disconnect(); String saved = vault.get("vless-device:" + userID()); if (saved != null) { JSONObject d = new JSONObject(saved); if (!d.optString("user_id").equals(userID())) throw new Exception("请使用原账号撤销设备"); request("/devices/" + d.getString("id"), "DELETE", null, true); vault.remove("vless-device:" + userID()); } }
    /**
     * The order is: disconnect, then the server logout, then the local session state is cleared.
     */
    void logout() throws Exception { disconnect(); request("/auth/logout", "POST", new JSONObject(), true); session = null; memberData.clear(); subscription = null; vault.remove("session"); }
}
