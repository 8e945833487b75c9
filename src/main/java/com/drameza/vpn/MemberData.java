/*
 * Caches member data from the app's GET API under keys such as "account" or "activities" and
 * delivers results to callbacks on the main thread. load serves a snapshot younger than 30
 * seconds, joins a request already in flight for the same key, or starts a fetch on a worker. The
 * result is applied under this object's lock on the main looper. All state belongs to the current
 * app.session object. A call that sees a different session wipes the state, and a generation
 * counter lets clear and invalidate make in-flight results stale.
 */
package com.drameza.vpn;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MemberData {
    /**
     * Receives loaded data with a null error, or null data with an error message.
     */
    interface Callback { void complete(JSONObject data, String error); }

    private final VPNApp app;
    private final ExecutorService workers = Executors.newFixedThreadPool(3);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, JSONObject> snapshots = new HashMap<>();
    private final Map<String, Long> times = new HashMap<>();
    private final Map<String, List<Callback>> pending = new HashMap<>();
    private JSONObject owner;
    /**
     * Bumped by clear and invalidate. load captures it and discards any result whose captured
     * value no longer matches.
     */
    private long generation;

    MemberData(VPNApp app) { this.app = app; }

    void execute(Runnable task) { workers.execute(task); }

    /**
     * Compares sessions by reference, so even an equal but new session object resets every cache.
     */
    private synchronized void checkOwner() {
        if (owner != app.session) {
            clear();
            owner = app.session;
        }
    }

    synchronized void clear() {
        generation += 1;
        owner = null;
        snapshots.clear();
        times.clear();
        pending.clear();
    }

    /**
     * Keeps snapshots, so cached() and wallet() still return old data, but drops times so the next
     * load refetches. Dropping pending means callbacks waiting on older requests are never called.
     */
    synchronized void invalidate() {
        generation += 1;
        times.clear();
        pending.clear();
    }

    synchronized JSONObject cached(String key) {
        checkOwner();
        return snapshots.get(key);
    }

    /**
     * Checks "account", then "recharge", then "plans", and returns an empty object when none has a
     * wallet.
     */
    synchronized JSONObject wallet() {
        checkOwner();
        for (String key : new String[]{"account", "recharge", "plans"}) {
            JSONObject data = snapshots.get(key);
            if (data != null && data.has("wallet")) return data.optJSONObject("wallet");
        }
        return new JSONObject();
    }

    synchronized void load(String key, boolean force, Callback callback) {
        checkOwner();
        JSONObject account = owner;
        if (account == null) return;
        JSONObject cached = snapshots.get(key);
        long freshMilliseconds = 30000L;
        // A snapshot stored at elapsed time 100000 is served until 129999. After invalidate the
        // missing time defaults to 0, which is stale once the device has been up for 30 seconds.
        if (!force && cached != null && SystemClock.elapsedRealtime() - times.getOrDefault(key, 0L) < freshMilliseconds) {
            long snapshotGeneration = generation;
            // Rechecks session and generation when the post runs, so a clear between posting and
            // running drops the callback.
            main.post(() -> { if (account == app.session && snapshotGeneration == generation) callback.complete(cached, null); });
            return;
        }
        // A forced load still joins an existing request rather than starting a second one.
        if (pending.containsKey(key)) {
            pending.get(key).add(callback);
            return;
        }
        List<Callback> callbacks = new ArrayList<>();
        callbacks.add(callback);
        pending.put(key, callbacks);
        long requestGeneration = generation;
        workers.execute(() -> {
            JSONObject data = null;
            String error = null;
            try {
                data = fetch(key, account);
            } catch (Exception exception) {
                error = exception.getMessage() == null ? "暂时无法刷新，请重试" : exception.getMessage();
            }
            JSONObject loaded = data;
            String message = error;
            main.post(() -> {
                synchronized (MemberData.this) {
                    // When the session was replaced by another account rather than cleared, the
                    // waiting callbacks are not called.
                    if (account != app.session) {
                        // The session changed while loading; the result is dropped.
                        if (app.session == null) for (Callback item : callbacks) item.complete(null, "请重新登录");
                        return;
                    }
                    // The generation changed through clear or invalidate, which already emptied
                    // pending, so these callbacks are skipped.
                    if (requestGeneration != generation) return;
                    // Removed before the callbacks run, so a callback that calls load starts a new
                    // request instead of joining this finished one.
                    pending.remove(key);
                    if (loaded != null) {
                        snapshots.put(key, loaded);
                        times.put(key, SystemClock.elapsedRealtime());
                        // Copies the new wallet into every snapshot so balances agree across keys.
                        if (loaded.has("wallet")) {
                            for (JSONObject snapshot : snapshots.values()) {
                                try { snapshot.put("wallet", loaded.get("wallet")); } catch (JSONException ignored) {}
                            }
                        }
                        if (loaded.has("me")) app.subscription = loaded.optJSONObject("me").optJSONObject("subscription");
                        if (loaded.has("nodes")) app.nodes = loaded.optJSONArray("nodes");
                    }
                }
                // Runs outside the lock. On failure, loaded is null and the old snapshot stays in
                // place.
                for (Callback item : callbacks) item.complete(loaded, message);
            });
        });
    }

    /**
     * Runs on a worker thread and checks the session both before and after the request, so a
     * logout during the call fails the fetch.
     */
    private Object get(String path, JSONObject account) throws Exception {
        if (account != app.session) throw new Exception("登录状态已变化");
        Object value = app.request(path, "GET", null, true);
        if (account != app.session) throw new Exception("登录状态已变化");
        return value;
    }

    /**
     * Unlisted keys fall to default and fetch the wallet plus extras for "account", "plans" and
     * "recharge". "settings" yields an empty object.
     */
    private JSONObject fetch(String key, JSONObject account) throws Exception {
        JSONObject result = new JSONObject();
        switch (key) {
            case "directory":
                result.put("rows", get("/promotions", account));
                break;
            case "nodes":
                result.put("nodes", get("/nodes", account));
                break;
            case "wheel":
                result.put("wheel", get("/wheel", account));
                break;
            case "activities":
                result.put("wheel", get("/wheel", account));
                result.put("inv", get("/invitations", account));
                JSONArray rows = new JSONArray();
                int offset = 0;
                // Pages of 100 until a short page arrives. For 250 rows the offsets are 0, 100 and
                // 200, and the third page of 50 ends the loop. For exactly 200 rows, an empty
                // third page ends it.
                while (true) {
                    JSONArray page = (JSONArray) get("/activities?limit=100&offset=" + offset, account);
                    for (int i = 0; i < page.length(); i += 1) rows.put(page.get(i));
                    if (page.length() < 100) break;
                    offset += 100;
                }
                result.put("rows", rows);
                break;
            case "settings":
                break;
            default:
                result.put("wallet", get("/wallet", account));
                if (key.equals("account")) result.put("me", get("/me", account));
                if (key.equals("plans")) result.put("rows", get("/plans", account));
                if (key.equals("recharge")) {
                    result.put("gateway", get("/payment-gateway", account));
                    result.put("orders", get("/recharge-orders", account));
                    result.put("topups", get("/topups", account));
                    result.put("ledger", get("/wallet/ledger", account));
                }
        }
        return result;
    }
}
