/*
 * Builds the signed-in member area as one Activity whose screens (account, rewards, directory,
 * node list, plans, recharge, settings) are drawn in code from JSON. The current page name drives
 * everything. go() switches it, hydrate() fills the page fields from the app's cached member data,
 * render() rebuilds the scroll content and bottom bar, and load() asks app.memberData for fresh
 * data, redrawing only when the JSON text changed. Network writes go through task(), which allows
 * one job at a time via the busy flag and runs its follow-up only if the same page is still shown.
 * A load version counter makes late callbacks from earlier loads, page switches or a closed screen
 * do nothing.
 */
package com.drameza.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MemberActivity extends Activity {
    /**
     * Unit of background work for task(). Unlike Runnable it may throw, and the thrown exception's
     * message becomes the text of the error dialog.
     */
    interface Job { void run() throws Exception; }

    /**
     * Application object holding the session, node list, subscription, request helpers and
     * executors that every screen reads.
     */
    private VPNApp app;
    /**
     * Current insertion target for label, button() and field() calls. card(), heading() and
     * disclosure() repoint it, so call order decides where each view lands.
     */
    private LinearLayout content;
    /**
     * Created on the first render and reused afterwards; its scroll position is saved per page in
     * offsets.
     */
    private ScrollView scroll;

    /**
     * True while a task() job runs. It blocks further tasks and makes buttons built in that time
     * start disabled.
     */
    private boolean busy;
    /**
     * last remembers the last purchase or recharge draft (a plan id, or cents and method joined by
     * a colon). key is the request_key sent with it and is renewed only when the draft changes, so
     * repeated taps on the same draft reuse one key.
     */
    private String page, last = "", message = "", key = UUID.randomUUID().toString();
    /**
     * Page data unpacked from the snapshot by apply(). nodeRegions is read from an asset the first
     * time region() needs it, then kept.
     */
    private JSONObject wallet = new JSONObject(), gateway = new JSONObject(), inv = new JSONObject(), nodeRegions;
    /**
     * pageContent is the page's top-level column inside scroll. nav is the bottom bar, removed and
     * added again on every render.
     */
    private LinearLayout nav, pageContent;
    /**
     * Root layout, created once and kept across page switches.
     */
    private LinearLayout shell;
    /**
     * Recharge amount input. It points at an old view once another page is drawn, so go() reads it
     * only when leaving the recharge page.
     */
    private EditText amount;
    /**
     * Tappable status line, recreated by each render; status() writes to it.
     */
    private TextView loadingStatus;
    /**
     * True from the start of load() until its callback for the current version runs; a tap on the
     * status line does nothing while it is set.
     */
    private boolean loading;
    /**
     * Stays false until the first onResume, so that resume does not repeat the load onCreate
     * already started.
     */
    private boolean resumed;
    /**
     * Bumped by every load, page switch, finish and destroy. A load callback whose captured
     * version no longer matches is ignored.
     */
    private int loadVersion;
    /**
     * Scroll Y per page name, saved at the start of render and restored after layout.
     */
    private final Map<String, Integer> offsets = new HashMap<>();
    /**
     * renderedPage is the page last drawn and keys offsets. snapshotText is the JSON text of the
     * applied snapshot, compared in load() to skip redraws when nothing changed.
     */
    private String renderedPage = "", snapshotText = "";
    /**
     * Cached data for the current page. When it is null, list pages show a loading placeholder
     * instead of content.
     */
    private JSONObject snapshot;
    private JSONArray rows = new JSONArray(), orders = new JSONArray(), ledger = new JSONArray(), topups = new JSONArray();
    /**
     * Selected directory tab id. Empty means the recommended view, which lists every group.
     */
    private String directoryCategory = "";
    /**
     * Categories that show their full list in the recommended view; the more/collapse button
     * toggles membership.
     */
    private final Set<String> directoryExpanded = new HashSet<>();

    /**
     * Selected recharge method id and the amount typed but not yet sent. Both are kept across
     * renders and page switches so a rebuilt recharge page restores them.
     */
    private String method = "", draftAmount = "";

    /**
     * Forces a reload only when returning to account or recharge, for example after the browser
     * checkout opened by open(). The first resume comes right after onCreate's own load and is
     * skipped.
     */
    @Override protected void onResume() {
        super.onResume();
        if (resumed && ("account".equals(page) || "recharge".equals(page))) load();
        resumed = true;
    }

    /** Enables or disables every button under the given view. */
    void enableButtons(View value, boolean enabled) {
        if (value instanceof Button) value.setEnabled(enabled);
        // Recurses into child groups, so buttons nested in rows are covered. Other clickable views
        // such as node rows or the status line are not touched.
        if (value instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) value;
            for (int i = 0; i < group.getChildCount(); i++)
                enableButtons(group.getChildAt(i), enabled);
        }
    }

    /**
     * Closes at once if there is no session. The screen extra picks the start page (account by
     * default); cached data is drawn first, then a non-forced load refreshes it.
     */
    @Override public void onCreate(Bundle saved) { super.onCreate(saved);
        // probes refers to the app's map, so latency results written here are also visible through
        // app.probes.
        app = (VPNApp) getApplication(); probes = app.probes; if (app.session == null) { finish(); return; }
        page = getIntent().getStringExtra("screen"); if (page == null) page = "account";
        hydrate(); render(); load(false);
    }

    /**
     * Converts dp to pixels by truncating; for example 18 dp at density 2.75 gives 49.5, stored as
     * 49 px.
     */
    int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density); }

    /**
     * Rounded rectangle with a 1 dp dark-green border, used behind cards, buttons, fields and
     * tiles.
     */
    GradientDrawable bg(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color);
        drawable.setCornerRadius(dp(radius)); drawable.setStroke(dp(1), 0xFF294536); return drawable;
    }

    /**
     * Text size also sets the style: 14 sp or less gets the muted color, and 20 sp or more is
     * bold. Callers often override padding and color afterwards.
     */
    TextView label(String text, int size) {
        TextView value = new TextView(this); value.setText(text); value.setTextSize(size);
        value.setTextColor(size <= 14 ? 0xFFA0B8AD : 0xFFE6F6ED); value.setPadding(0, dp(5), 0, dp(9));
        if (size >= 20) value.setTypeface(null, Typeface.BOLD); return value;
    }

    /**
     * Primary colors are chosen by the label's prefix, so changing a label's wording can change
     * its look. New buttons start disabled while busy, matching what task() does to existing ones.
     */
    Button makeButton(String text, Runnable action) {
        Button button = new Button(this); button.setText(text); button.setAllCaps(false);
        button.setTextSize(14); button.setTextColor(0xFF78EFB2); button.setBackground(bg(0xFF1C382C, 14));
        button.setMinHeight(dp(46)); button.setPadding(dp(12), dp(8), dp(12), dp(8));
        boolean primary = text.startsWith("复制") || text.startsWith("立即充值") || text.startsWith("创建订单")
            || text.startsWith("保存") || text.equals("开通此套餐");
        if (primary) { button.setTextColor(0xFF07301C); button.setBackground(bg(0xFF77EFB1, 14)); }
        button.setEnabled(!busy); button.setOnClickListener(v -> action.run()); return button;
    }

    /**
     * Adds a wrap-content button to the current content target, with small top and bottom margins.
     */
    void button(String text, Runnable action) {
        Button button = makeButton(text, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.topMargin = dp(8); params.bottomMargin = dp(6); content.addView(button, params);
    }

    /** Opens a new card spanning the full page width; following views go into it. */
    void card() {
        // Resets content to pageContent first, so a new card never nests inside the previous one.
        content = pageContent; LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(dp(18), dp(18), dp(18), dp(18));
        panel.setBackground(bg(0xFF152F24, 22));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(18); pageContent.addView(panel, params); content = panel;
    }

    /**
     * Always writes to the page column, never into an open card: eyebrow at 11 sp, bold title at
     * 28 sp, description at 14 sp.
     */
    void heading(String eyebrow, String title, String description) {
        content = pageContent; content.addView(label(eyebrow, 11));
        content.addView(label(title, 28)); content.addView(label(description, 14));
    }

    /**
     * Adds a single-line input of full width and 48 dp height to content, and returns it so the
     * caller can read its text later.
     */
    EditText field(String hint, boolean password) {
        EditText text = new EditText(this); text.setHint(hint); text.setHintTextColor(0xFF94AFA1);
        text.setTextColor(0xFFFFFFFF); text.setTextSize(15); text.setPadding(dp(12), 0, dp(12), 0);
        text.setBackground(bg(0xFF0B2117, 12)); text.setSingleLine(true);
        text.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
            : InputType.TYPE_CLASS_TEXT); content.addView(text, new LinearLayout.LayoutParams(-1, dp(48))); return text;
    }

    /**
     * Formats cents as yuan with two decimals; 1999 gives 19.99 and -500 gives -5.00. Locale.ROOT
     * keeps the decimal point a dot.
     */
    static String money(long cents) { return String.format(Locale.ROOT, "%.2f", cents / 100.0); }
    /**
     * Formats Unix seconds as date and minute using the device time zone; a missing value read as
     * 0 shows the 1970 epoch.
     */
    static String time(long seconds) { return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(seconds * 1000L)); }

    /**
     * Runs job on app.io off the UI thread, one at a time. A call made while busy is dropped
     * without notice. The target page is captured so the follow-up can check it is still current.
     */
    void task(Job job, Runnable after) { if (busy) return; final String target = page;
        busy = true; enableButtons(pageContent, false);
        app.io.execute(() -> { String error = null;
            // Only the exception's message is passed on to the UI thread for the dialog.
            try { job.run(); } catch (Exception exception) { error = exception.getMessage(); }
            final String failure = error;
            // Busy is cleared and buttons re-enabled before any early return, so a closing screen
            // does not skip this step.
            runOnUiThread(() -> { busy = false; enableButtons(pageContent, true);
                if (isFinishing() || isDestroyed()) return;
                // A job may clear the session (password change, logout), and then the screen
                // closes whatever else happened.
                if (app.session == null) { finish(); return; }
                if (failure != null) { new AlertDialog.Builder(this).setMessage(failure).setPositiveButton("知道了", null).show();
                    // On success the member cache is invalidated, and after runs only if the page
                    // captured at the start is still shown, so a follow-up never acts on a
                    // different page.
                    if (app.session == null) finish(); } else { app.memberData.invalidate(); if (after != null && target.equals(page)) after.run(); }
            }); }); }

    /**
     * Authenticated GET helpers that cast the response. A response of the other JSON type throws
     * ClassCastException inside the calling job.
     */
    JSONObject object(String path) throws Exception { return (JSONObject) app.request(path, "GET", null, true); }
    JSONArray array(String path) throws Exception { return (JSONArray) app.request(path, "GET", null, true); }

    /**
     * Resets every page field before applying the cached snapshot, so data from the previous page
     * never carries into the new one. With no cache, only the wallet from memberData is kept.
     */
    void hydrate() { snapshot = app.memberData.cached(page); wallet = app.memberData.wallet(); gateway = new JSONObject();
        inv = new JSONObject(); rows = new JSONArray(); orders = new JSONArray(); ledger = new JSONArray(); topups = new JSONArray();
        if (snapshot == null) snapshotText = ""; else apply(snapshot); }
    /**
     * Any missing key falls back to an empty object or array (wallet to memberData's wallet), so
     * the page builders can read fields without null checks.
     */
    void apply(JSONObject data) { snapshot = data; snapshotText = data.toString();
        wallet = data.optJSONObject("wallet") == null ? app.memberData.wallet() : data.optJSONObject("wallet");
        gateway = data.optJSONObject("gateway") == null ? new JSONObject() : data.optJSONObject("gateway");
        inv = data.optJSONObject("inv") == null ? new JSONObject() : data.optJSONObject("inv");
        rows = data.optJSONArray("rows") == null ? new JSONArray() : data.optJSONArray("rows");
        orders = data.optJSONArray("orders") == null ? new JSONArray() : data.optJSONArray("orders");
        ledger = data.optJSONArray("ledger") == null ? new JSONArray() : data.optJSONArray("ledger");
        topups = data.optJSONArray("topups") == null ? new JSONArray() : data.optJSONArray("topups"); }

    /**
     * Forced refresh, used by retry taps, refresh buttons and onResume.
     */
    void load() { load(true); }

    /**
     * Settings has no remote data and never loads. The callback does nothing if a newer load or
     * page switch changed loadVersion, the page changed, or the screen is closing.
     */
    void load(boolean force) {
        if ("settings".equals(page)) return; final String target = page; final int version = ++loadVersion; loading = true; status("正在更新…");
        app.memberData.load(target, force, (data, failure) -> {
            if (isFinishing() || isDestroyed() || version != loadVersion || !target.equals(page)) return;
            loading = false;
            if (app.session == null) { finish(); return; }
            // On failure the current view stays, and the status line invites a tap, which calls
            // load() again.
            if (failure != null) { status("刷新失败 · 点击重试"); return; }
            // Comparing the serialized JSON avoids a rebuild, which would lose scroll position and
            // typed input, when nothing changed. The node page still starts a latency probe after
            // every successful load.
            boolean changed = !data.toString().equals(snapshotText);
            apply(data); if (changed) render(); status(""); if ("nodes".equals(page)) probe(null);
        });
    }
    /**
     * On account, an empty status becomes a permanent tap-to-refresh hint. On other pages empty
     * text is hidden with zero alpha but keeps its 24 dp height.
     */
    void status(String value) {
        if (loadingStatus != null) {
            String text = value.isEmpty() && "account".equals(page) ? "轻触刷新账户" : value;
            loadingStatus.setText(text);
            loadingStatus.setAlpha(text.isEmpty() ? 0f : 1f);
        }
    }
    /**
     * Navigating to the current page does nothing. Leaving recharge saves the typed amount first,
     * because render discards the field.
     */
    void go(String value) {
        if (value.equals(page)) return; if (amount != null && "recharge".equals(page)) draftAmount = amount.getText().toString();
        // Bumping loadVersion makes the old page's pending callback do nothing; the new page then
        // fills from cache, draws, and starts its own load.
        loadVersion++; loading = false; page = value; hydrate(); render(); load(false);
    }
    /**
     * Makes pending load callbacks do nothing, then closes without a transition animation.
     */
    @Override public void finish() { loadVersion++; super.finish(); overridePendingTransition(0, 0); }
    @Override protected void onDestroy() { loadVersion++; super.onDestroy(); }

    /**
     * Rebuilds all content below the shell. View references kept from the last render, such as
     * amount, then point at discarded views.
     */
    void render() {
        // Saves the scroll position of the page being replaced before its views are discarded.
        if (scroll != null && !renderedPage.isEmpty()) offsets.put(renderedPage, scroll.getScrollY());
        if (shell == null) shell = new LinearLayout(this);
        LinearLayout root = shell; root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[]{0xFF143727, 0xFF071710, 0xFF071710}));
        getWindow().setStatusBarColor(0xFF071B12); getWindow().setNavigationBarColor(0xFF071B12);
        // On API 35 and later the root pads itself by the system bar insets, so content stays
        // clear of the status and navigation bars.
        if (android.os.Build.VERSION.SDK_INT >= 35) root.setOnApplyWindowInsetsListener((value, insets) -> {
            android.graphics.Insets bars = insets.getInsets(android.view.WindowInsets.Type.systemBars());
            value.setPadding(bars.left, bars.top, bars.right, bars.bottom); return insets; });
        // The shell and scroller survive page changes; only the page content is rebuilt.
        if (scroll == null) { setContentView(root); root.requestApplyInsets(); scroll = new ScrollView(this);
            scroll.setFillViewport(true); scroll.setDefaultFocusHighlightEnabled(false);
            root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); }
        // Removing nav here and adding it again at the end keeps it below the scroller after each
        // rebuild.
        scroll.removeAllViews(); if (nav != null) root.removeView(nav);

        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        // pageContent marks the page column, so card() and heading() can return to it after
        // writing into a card.
        content.setPadding(dp(20), dp(22), dp(20), dp(20)); pageContent = content; scroll.addView(content);

        LinearLayout brand = new LinearLayout(this); brand.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.brand_logo);
        brand.addView(logo, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout titles = new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL);
        titles.setPadding(dp(10), 0, 0, 0);
        TextView brandName = label("绿灯VPN", 22); brandName.setPadding(0, 0, 0, 0); titles.addView(brandName);
        TextView brandEnglish = label("GREEN LIGHT · 随心连接", 10);
        brandEnglish.setTextColor(0xFF77EFB1); brandEnglish.setPadding(0, 0, 0, 0); titles.addView(brandEnglish);
        brand.addView(titles); brand.setPadding(0, 0, 0, dp(18)); content.addView(brand);
        if (!message.isEmpty()) content.addView(label(message, 14));

        // The promotion slot depends on the page: rewards on activities, the navigation banner on
        // directory, none elsewhere.
        NativePromotions.attach(this, app, content,
            "activities".equals(page) ? "rewards" : "directory".equals(page) ? "navigation_banner" : "none");
        // The status line is recreated each render. A tap refreshes unless a load is running, and
        // the updating text is shown again if a load is in flight.
        loadingStatus = label("", 11); loadingStatus.setHeight(dp(24)); loadingStatus.setPadding(0, 0, 0, 0);
        loadingStatus.setOnClickListener(value -> { if (!loading) load(); }); content.addView(loadingStatus);
        status(loading ? "正在更新…" : "");

        // Without a cached snapshot, list pages show a loading placeholder; settings, account and nodes render directly.
        if (snapshot == null && !page.equals("settings") && !page.equals("account") && !page.equals("nodes")) {
            // The placeholder title follows the page; pages not listed, recharge included, get the
            // recharge title.
            heading("GREEN LIGHT", switch (page) { case "activities" -> "奖励"; case "directory" -> "导航"; case "plans" -> "选择套餐"; default -> "账户充值"; }, "正在加载，请稍候…");
            card(); ProgressBar progress = new ProgressBar(this);
            progress.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(0xFF77EFB1));
            content.addView(progress, new LinearLayout.LayoutParams(dp(28), dp(28)));
        } else {
            // Page names not listed fall through to the account screen.
            switch (page) {
                case "directory" -> directory(); case "nodes" -> nodes();
                case "activities" -> rewards(); case "plans" -> plans(); case "recharge" -> recharge(); case "settings" -> settings(); default -> account();
            }
        }
        // Maps the page to a bar slot: 0 for nodes, 2 for directory, 3 for settings, 1 otherwise.
        // Tapping slot 0 closes the screen, 1 opens account, 2 directory, and any other slot
        // settings.
        int destination = "nodes".equals(page) ? 0 : "directory".equals(page) ? 2 : "settings".equals(page) ? 3 : 1;
        nav = NavigationBar.create(this, destination, value -> {
            if (value == 0) finish(); else go(value == 1 ? "account" : value == 2 ? "directory" : "settings"); });
            root.addView(nav); renderedPage = page;
        // Restoring the scroll position is posted so it runs after layout. The page check skips it
        // if the user left the page before it ran.
        final int restored = offsets.getOrDefault(page, 0); final String target = page;
        scroll.post(() -> { if (target.equals(page)) scroll.scrollTo(0, restored); });
    }

    // ---------------- Dashboard ----------------

    void account() {
        // Two cards: the wallet balance with its actions, then the subscription, which comes from
        // app.subscription rather than from the page snapshot.
        heading("MY GREEN LIGHT", "我的", "账户与套餐，一目了然。");
        card(); content.setPadding(dp(18), dp(14), dp(18), dp(16));
        LinearLayout balanceHeader = new LinearLayout(this); balanceHeader.setGravity(Gravity.CENTER_VERTICAL);
        balanceHeader.addView(label("账户余额", 14), new LinearLayout.LayoutParams(0, -2, 1));
        balanceHeader.addView(label("人民币 CNY", 11)); content.addView(balanceHeader);
        // This local shadows the amount field. A wallet without balance_cents shows a dash
        // placeholder instead of ¥ 0.00.
        TextView amount = label(wallet.has("balance_cents") ? "¥ " + money(wallet.optLong("balance_cents")) : "— —", 32);
        amount.setTextColor(0xFF78EFB2); amount.setPadding(0, dp(2), 0, dp(12)); content.addView(amount);
        LinearLayout walletActions = new LinearLayout(this); walletActions.setGravity(Gravity.CENTER_VERTICAL);
        walletActions.setTag("wallet-actions");
        // The top-up button appears only when recharge_enabled is set. The ledger button opens the
        // same recharge page, which titles itself as balance history when top-up is off.
        if (wallet.optBoolean("recharge_enabled")) {
            Button topUp = makeButton("立即充值", () -> go("recharge"));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(44), 1);
            params.rightMargin = dp(10); walletActions.addView(topUp, params);
        }
        Button ledger = makeButton("余额明细", () -> go("recharge"));
        walletActions.addView(ledger, new LinearLayout.LayoutParams(0, dp(44), 1));
        content.addView(walletActions);

        card(); JSONObject sub = app.subscription;
        content.addView(label(sub == null ? "尚未开通套餐" : sub.optString("plan_name"), 19));
        // Days left are rounded up and never negative: 36 hours left gives ceil(1.5) = 2 days, and
        // an expiry in the past gives 0.
        long days = 0; if (sub != null) days = Math.max(0, (long) Math.ceil((sub.optLong("expires_at") - System.currentTimeMillis() / 1000) / 86400.0));
        TextView daysText = label(sub == null ? "选择你的连接套餐" : days + " 天剩余", 26); daysText.setTextColor(0xFF78EFB2); content.addView(daysText);
        if (sub != null) {
            content.addView(label("到期 " + time(sub.optLong("expires_at")), 12));
            // Remaining traffic is quota minus used, formatted by VPNApp.gb. A missing field reads
            // as NaN through optDouble.
            content.addView(label("剩余 " + VPNApp.gb(sub.optDouble("quota_bytes") - sub.optDouble("used_bytes")) + " / " + VPNApp.gb(sub.optDouble("quota_bytes")), 13));
        }
        button("选择套餐 / 续费 →", () -> go("plans"));
    }


    // ---------------- Rewards ----------------

    void rewards() {
        // An invitation card built from inv, then one card per reward activity in rows. The
        // refresh button forces a load.
        heading("GREEN LIGHT REWARDS", "奖励", "达标后自动发放，通常在 30 秒内更新。"); button("刷新进度", this::load);
        card(); content.addView(label("邀请好友", 20));
        TextView inviteCount = label(inv.optInt("count") + " 位有效邀请好友", 30);
        // Shrinks the text after the count to 47% so the number stands out. The span starts after
        // the count's digits, so a count of 12 keeps its first two characters at full size.
        SpannableString countText = new SpannableString(inviteCount.getText()); countText.setSpan(new RelativeSizeSpan(0.47f), String.valueOf(inv.optInt("count")).length(), countText.length(), 0);
        inviteCount.setText(countText); inviteCount.setTextColor(0xFF78EFB2); content.addView(inviteCount);
        content.addView(label("同一 IP 或同一设备重复注册，不计入有效邀请。", 14));
        card(); content.addView(label("把绿灯分享给朋友", 20)); content.addView(label("你的专属邀请链接", 12));
        TextView link = label(inv.optString("link"), 14); link.setTextIsSelectable(true); link.setPadding(dp(12), dp(12), dp(12), dp(12)); link.setBackground(bg(0xFF0B2117, 12)); content.addView(link);
        button("复制邀请链接", () -> { ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("邀请链接", inv.optString("link"))); Toast.makeText(this,"邀请链接已复制",Toast.LENGTH_SHORT).show(); });
        content.addView(label("仅统计符合有效邀请规则的注册账号。活动奖励达标后自动发放，每项活动每人限一次。", 12));
        // Pointing content back at pageContent puts the section title outside the invite card.
        content = pageContent; content.addView(label("奖励活动", 22));
        for (int i = 0; i < rows.length(); i++) {
            JSONObject item = rows.optJSONObject(i); card();
            content.addView(label(item.optString("name"), 20));
            boolean signup = "signup".equals(item.optString("activity_type"));
            // The subtitle joins the reward condition and the counting scope. Signup activities
            // show a fixed text and have no progress line.
            content.addView(label((signup ? "新会员注册赠送" : "registered".equals(item.optString("condition_type")) ? "有效注册邀请" : "当前有有效套餐的邀请") + " · " + (signup ? "仅在注册时发放" : "lifetime".equals(item.optString("count_scope")) ? "累计统计" : "仅活动期间注册"), 14));
            if (!signup) content.addView(label(item.optInt("progress") + " / " + item.optInt("threshold") + " 人", 28));
            JSONObject plan = item.optJSONObject("plan_snapshot");
            // Balance rewards show an amount of money. Otherwise the plan snapshot gives name,
            // days and quota in decimal GB; 50,000,000,000 bytes shows 50.00 GB.
            content.addView(label("奖励：" + ("balance".equals(item.optString("reward_type")) ? "¥ " + money(item.optLong("amount_cents")) + " 账户余额" : plan == null ? "套餐" : plan.optString("name") + " · " + plan.optInt("duration_days") + " 天 · " + String.format(Locale.ROOT,"%.2f GB", plan.optDouble("quota_bytes") / 1_000_000_000d)), 15));
            content.addView(label(time(item.optLong("starts_at")) + " — " + time(item.optLong("ends_at")), 12));
            long now = System.currentTimeMillis() / 1000; JSONObject claimed = item.optJSONObject("claimed");
            // States are checked in this order: claimed, disabled, not started, ended, no places
            // left, signup, eligible, else still collecting. Disabled needs enabled to be neither
            // boolean true nor the integer 1, so both JSON forms count as enabled.
            String state = claimed != null ? "已自动发放" : !item.optBoolean("enabled") && item.optInt("enabled") != 1 ? "已停用" : now < item.optLong("starts_at") ? "尚未开始" : now >= item.optLong("ends_at") ? "已结束" : item.optInt("remaining") == 0 ? "奖励名额已用完" : signup ? "仅活动开启期间新注册会员可获赠" : item.optBoolean("eligible") ? "已达标，等待自动发放" : "邀请好友，继续积累进度";
            content.addView(label(state, 16));
            content.addView(label(claimed != null ? "发放时间：" + time(claimed.optLong("created_at")) : "剩余名额：" + item.optInt("remaining"), 12));
        }
        if (rows.length() == 0) { card(); content.addView(label("暂无奖励活动，敬请关注。", 15)); }
        content = pageContent; content.addView(label("每人每项活动只奖励一次。已停用好友不计入有效邀请。套餐奖励叠加当前有效套餐的天数和流量，没有有效套餐时开通奖励套餐。金额奖励计入余额，不是现金提现。", 12));
    }


    // ---------------- Directory ----------------

    void directory() {
        // Only rows placed as navigation_icon are shown, grouped by category_id in first-seen
        // order. The last row's name for a category wins, and a null or missing name shows the
        // default label.
        heading("GREEN LIGHT DISCOVER", "导航", "发现实用网站与精彩内容");
        LinkedHashMap<String, java.util.List<JSONObject>> groups = new LinkedHashMap<>();
        Map<String, String> groupNames = new HashMap<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i); if (row == null || !"navigation_icon".equals(row.optString("placement"))) continue;
            // Rows without category_id share the uncategorized group.
            String category = row.optString("category_id", "uncategorized");
            groups.computeIfAbsent(category, unused -> new ArrayList<>()).add(row);
            groupNames.put(category, row.isNull("category_name") ? "热门必备" : row.optString("category_name", "热门必备"));
        }
        if (groups.isEmpty()) { card(); content.addView(label("更多精彩，即将上线", 20)); content.addView(label("暂无导航内容，请稍后再来看看。", 14)); return; }
        HorizontalScrollView tabs = new HorizontalScrollView(this); LinearLayout tabRow = new LinearLayout(this); tabs.addView(tabRow);
        // Tabs set the filter and redraw; the first tab clears it so every group shows.
        tabRow.addView(makeButton("推荐", () -> { directoryCategory = ""; render(); }));
        for (String category : groups.keySet()) tabRow.addView(makeButton(groupNames.get(category), () -> { directoryCategory = category; render(); }));
        content.addView(tabs);
        for (String category : groups.keySet()) {
            if (!directoryCategory.isEmpty() && !directoryCategory.equals(category)) continue;
            card(); content.addView(label(groupNames.get(category), 20));
            java.util.List<JSONObject> items = groups.get(category);
            // Unfiltered, each group shows at most 10 items unless expanded; a selected tab shows
            // all its items. Cells go five to a row, so 12 items show 10 in two rows until
            // expanded, then rows of 5, 5 and 2.
            int limit = directoryCategory.isEmpty() && !directoryExpanded.contains(category)
                ? Math.min(10, items.size()) : items.size();
            LinearLayout gridRow = null;
            for (int i = 0; i < limit; i++) {
                if (i % 5 == 0) {
                    gridRow = new LinearLayout(this); gridRow.setGravity(Gravity.TOP);
                    content.addView(gridRow, new LinearLayout.LayoutParams(-1, -2));
                }
                JSONObject item = items.get(i);
                LinearLayout cell = new LinearLayout(this); cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER); cell.setPadding(dp(3), dp(8), dp(3), dp(10));
                View icon;
                // Items without an image get a tile with the first character of the title, or a
                // diamond if the title is empty.
                if (item.optString("image").isEmpty()) {
                    String title = item.optString("title");
                    TextView fallback = label(title.isEmpty() ? "◇" : title.substring(0,1), 22);
                    fallback.setGravity(Gravity.CENTER); fallback.setPadding(0,0,0,0);
                    fallback.setBackground(bg(0xFF285640, 12)); icon = fallback;
                } else icon = NativePromotions.creative(this, app, item);
                cell.addView(icon, new LinearLayout.LayoutParams(dp(44), dp(44)));
                TextView titleView = label(item.optString("title"), 11); titleView.setGravity(Gravity.CENTER);
                titleView.setMaxLines(2); cell.addView(titleView, new LinearLayout.LayoutParams(-1, dp(42)));
                // Taps go through open(), which launches only https links.
                cell.setOnClickListener(value -> open(item.optString("link")));
                gridRow.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
            }
            // Pad a short last row with empty weighted views so cells keep the same width.
            if (limit % 5 != 0 && gridRow != null) for (int filler = limit % 5; filler < 5; filler++)
                gridRow.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
            // The expand toggle appears only in the unfiltered view and only past 10 items.
            // remove() returning false means the group was collapsed, so it is added instead.
            if (items.size() > 10 && directoryCategory.isEmpty()) {
                button(directoryExpanded.contains(category) ? "收起" : "查看更多 ›", () -> {
                    if (!directoryExpanded.remove(category)) directoryExpanded.add(category); render(); });
            }
        }
    }

    /**
     * Turns a two-letter code into a regional-indicator pair; jp gives U+1F1EF U+1F1F5. Any other
     * input gets a globe.
     */
    static String flag(String region) {
        if (!region.matches("[A-Za-z]{2}")) return "🌐";
        StringBuilder out = new StringBuilder();
        for (char c : region.toUpperCase(Locale.ROOT).toCharArray()) out.appendCodePoint(0x1F1E6 + c - 'A');
        return out.toString();
    }

    /**
     * Reads the region table from assets once and keeps it. Codes are upper-cased, unknown codes
     * fall back to the ZZ entry, and any failure gives an empty object.
     */
    JSONObject region(String code) {
        try {
            if (nodeRegions == null) try (java.io.InputStream input = getAssets().open("NodeRegions.json");
                 java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int count; while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                nodeRegions = new JSONObject(output.toString("UTF-8"));
            }
            JSONObject region = nodeRegions.optJSONObject(code.toUpperCase(Locale.ROOT));
            return region == null ? nodeRegions.getJSONObject("ZZ") : region;
        } catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * Decodes the region's base64 png into a round image; the onDraw override clips drawing to a
     * circle centered in the view. A missing png field or invalid base64 falls back to a ring
     * glyph.
     */
    View regionFlag(String code) {
        JSONObject region = region(code);
        try {
            byte[] data = android.util.Base64.decode(region.getString("png"), android.util.Base64.DEFAULT);
            ImageView image = new ImageView(this) { @Override protected void onDraw(android.graphics.Canvas canvas) {
                int layer = canvas.save(); android.graphics.Path clip = new android.graphics.Path();
                clip.addCircle(getWidth()/2f, getHeight()/2f, Math.min(getWidth(), getHeight())/2f,
                    android.graphics.Path.Direction.CW);
                canvas.clipPath(clip); super.onDraw(canvas); canvas.restoreToCount(layer);
            }};
            image.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            GradientDrawable circle = new GradientDrawable(); circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.WHITE); image.setBackground(circle); image.setClipToOutline(true);
            image.setContentDescription(region.optString("name", "未设置地区")); return image;
        } catch (Exception ignored) { TextView fallback = label("◎", 26); fallback.setPadding(0,0,0,0); fallback.setGravity(Gravity.CENTER); fallback.setTextColor(0xFF77EFB1); return fallback; }
    }
    /**
     * A node counts as online if last_seen is within the last 90 seconds. A missing last_seen
     * reads as 0, so the node is offline.
     */
    boolean nodeOnline(JSONObject node) { return node.optLong("last_seen") > System.currentTimeMillis() / 1000 - 90; }

    void nodeLine() { View line = new View(this); line.setBackgroundColor(0xFF294536); content.addView(line, new LinearLayout.LayoutParams(-1, dp(1))); }

    /**
     * Lists app.nodes with the probe results. Retest forces a load, whose success callback starts
     * a new probe. The button is disabled while busy or testing.
     */
    void nodes() {
        button("‹ 返回首页", this::finish);
        heading("GLOBAL NETWORK", "选择节点", "选择适合你的连接地区");
        card(); content.setPadding(dp(15), dp(14), dp(15), dp(14));
        LinearLayout test = new LinearLayout(this); test.setGravity(Gravity.CENTER_VERTICAL);
        TextView testIcon = label("◴", 25); testIcon.setPadding(0, 0, 0, 0); testIcon.setTextColor(0xFF77EFB1);
        test.addView(testIcon, new LinearLayout.LayoutParams(dp(34), -2));
        LinearLayout testText = new LinearLayout(this); testText.setOrientation(LinearLayout.VERTICAL);
        TextView testTitle = label("连通性测试", 14); testTitle.setTextColor(0xFFE6F6ED); testTitle.setTypeface(null, Typeface.BOLD); testTitle.setPadding(0, 0, 0, dp(3)); testText.addView(testTitle);
        TextView testHint = label("手机直测 · TCP 延迟", 11); testHint.setPadding(0,0,0,0); testText.addView(testHint);
        test.addView(testText, new LinearLayout.LayoutParams(0, -2, 1));
        Button retest = makeButton(testing ? "测量中…" : "重新检测", this::load); retest.setTextSize(11); retest.setMinHeight(0); retest.setMinimumHeight(0); retest.setMinWidth(0); retest.setMinimumWidth(0); retest.setEnabled(!busy && !testing);
        test.addView(retest, new LinearLayout.LayoutParams(dp(78), dp(36))); content.addView(test);

        card(); content.setPadding(dp(16), dp(15), dp(16), 0);
        LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView allNodes = label("全部节点", 16); allNodes.setTypeface(null, Typeface.BOLD); head.addView(allNodes, new LinearLayout.LayoutParams(0,-2,1)); head.addView(label(app.nodes.length() + " 个", 11)); content.addView(head); nodeLine();
        // The check mark follows app.selected. Latency text comes from probes, showing a measuring
        // label until a result arrives; offline nodes show offline whatever the map holds.
        for (int i = 0; i < app.nodes.length(); i++) { JSONObject node = app.nodes.optJSONObject(i); String id = node.optString("id"), code = node.optString("country_code"); boolean on = id.equals(app.selected), online = nodeOnline(node);
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, dp(18), 0, dp(18)); row.setMinimumHeight(dp(82));
            row.addView(regionFlag(code), new LinearLayout.LayoutParams(dp(34), dp(34)));
            LinearLayout text = new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL); text.setPadding(dp(12), 0, dp(6), 0);
            TextView countryName = label(region(code).optString("name", "未设置地区"), 16); countryName.setTypeface(null, Typeface.BOLD); countryName.setPadding(0,0,0,dp(4));
            text.addView(countryName); TextView nodeName = label(node.optString("name"), 11); nodeName.setPadding(0,0,0,0); text.addView(nodeName);
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1)); String latency = online ? probes.getOrDefault(id, "测量中…").replace(" 毫秒", " ms") : "离线";
            TextView delay = label(latency, 11); delay.setPadding(0, 0, dp(10), 0); int delayColor = 0xFFA0B8AD;
            // Only whole-millisecond results are colored: below 180 green, below 300 amber,
            // otherwise red, so 240 ms is amber. Other texts keep the muted color.
            if (!online) delayColor = 0xFFE99891; else if (latency.endsWith(" ms")) { try { int value = Integer.parseInt(latency.replace(" ms","")); delayColor = value < 180 ? 0xFF79EDB0 : value < 300 ? 0xFFEBC878 : 0xFFE99891; } catch (Exception ignored) { } }
            delay.setTextColor(delayColor); row.addView(delay);
            TextView selected = label(on ? "✓" : "", 12); selected.setPadding(0,0,0,0); selected.setGravity(Gravity.CENTER); selected.setTypeface(null, Typeface.BOLD); selected.setTextColor(0xFF08371F);
            GradientDrawable selectedCircle = new GradientDrawable(); selectedCircle.setShape(GradientDrawable.OVAL); selectedCircle.setColor(on ? 0xFF77EFB1 : 0x00000000); selectedCircle.setStroke(dp(1), on ? 0xFF77EFB1 : 0xFF769B87); selected.setBackground(selectedCircle);
            row.addView(selected, new LinearLayout.LayoutParams(dp(20), dp(20)));
            row.setContentDescription(node.optString("name") + "，" + latency + (on ? "，已选择" : ""));
            // Selection refuses offline nodes and any VPN state other than DOWN. app.select runs
            // as a task, and the screen closes when it succeeds.
            row.setFocusable(true); row.setOnClickListener(value -> { if (busy) return; if (!nodeOnline(node)) { Toast.makeText(this,"节点暂时离线，请选择其他节点",Toast.LENGTH_SHORT).show(); return; } if (app.state != VPNApp.State.DOWN) { Toast.makeText(this,"请先断开 VPN 再切换节点",Toast.LENGTH_SHORT).show(); return; } task(() -> app.select(id), this::finish); }); content.addView(row); if (i < app.nodes.length()-1) nodeLine(); }
        if (app.nodes.length()==0) content.addView(label("暂无可用节点",13)); content = pageContent;
        TextView help = label("▸ 延迟与连接说明", 11); help.setPadding(0, dp(4), 0, dp(8)); content.addView(help);
        TextView helpText = label("由手机通过当前 Wi-Fi 或蜂窝网络直连节点端口，包含地址解析和 TCP 建连，测量 3 次取中位数；失败时如实提示。该数值不包含 VPN 协议握手，也不等同于访问具体网站的总耗时。\n选择节点后返回首页，点击连接即可使用 VLESS + REALITY + Vision。", 11); helpText.setVisibility(View.GONE); content.addView(helpText);
        help.setOnClickListener(value -> { boolean expand = helpText.getVisibility() == View.GONE; helpText.setVisibility(expand ? View.VISIBLE : View.GONE); help.setText((expand ? "▾ " : "▸ ") + "延迟与连接说明"); });
        TextView safeConnection = label("VLESS + REALITY 安全连接", 10); safeConnection.setGravity(Gravity.CENTER); safeConnection.setPadding(0, dp(26), 0, dp(12)); content.addView(safeConnection);
    }

    /**
     * Name of the node whose id equals app.selected, or a prompt to choose one if none matches.
     */
    String selectedName() {
        for (int i=0;i<app.nodes.length();i++) { JSONObject node=app.nodes.optJSONObject(i); if (node.optString("id").equals(app.selected)) return node.optString("name"); }
        return "请选择节点";
    }

    /**
     * testing allows only one probe run at a time; probes maps node id to its latency text.
     */
    private boolean testing; private Map<String, String> probes;
    /**
     * Marks the target nodes as measuring and redraws, then measures them one by one on
     * memberData's executor and posts each result. A null nodeId targets every node.
     */
    void probe(String nodeId) {
        // Captures the node list and the session object. The loop stops once the screen closes,
        // the page changes or a different session object is present.
        if (testing) return; testing=true; JSONArray snapshot=app.nodes; JSONObject owner=app.session;
        for (int i=0;i<snapshot.length();i++) { JSONObject node=snapshot.optJSONObject(i); if (nodeId == null || nodeId.equals(node.optString("id"))) probes.put(node.optString("id"), "测量中…"); }
        render(); app.memberData.execute(() -> { for (int i = 0;i < snapshot.length(); i++) {
            JSONObject node = snapshot.optJSONObject(i); String id = node.optString("id");
            // Non-target ids and offline nodes are skipped and measured no further.
            if (isFinishing()||isDestroyed()||!"nodes".equals(page)||app.session!=owner) break; if (nodeId != null&&!nodeId.equals(id) || !nodeOnline(node)) continue;
                String result = app.probeNode(node.optString("endpoint"));
                // A result is dropped if the session object changed by the time it reaches the UI
                // thread.
                runOnUiThread(() -> { if (app.session!=owner) return; probes.put(id, result);
                    if ("nodes".equals(page) && !isFinishing() && !isDestroyed()) render(); });
        }
        // testing is cleared on the UI thread after the loop, even when it stopped early, and the
        // page is redrawn so retest becomes usable again.
        runOnUiThread(() -> { testing=false; if ("nodes".equals(page) && !isFinishing() && !isDestroyed()) render(); }); });
    }

    // ---------------- Plans, recharge, settings ----------------

    void plans() {
        // One card per plan in rows, with the current balance above; recharge is offered only when
        // the wallet allows it.
        heading("MEMBERSHIP", "选择套餐", "使用账户余额支付，成功后立即开通。已有套餐叠加天数与流量，设备上限取较大值。");
        content.addView(label("余额 ¥ " + money(wallet.optLong("balance_cents")), 20));
        for (int i = 0; i < rows.length(); i++) { JSONObject item = rows.optJSONObject(i); card();
            content.addView(label(item.optString("name"), 22));
            content.addView(label("¥ " + money(item.optLong("price_cents")) + " · "
                + item.optInt("duration_days") + " 天 · "
                + String.format(Locale.ROOT, "%.2f", item.optDouble("quota_bytes") / 1e9)
                + " GB · " + item.optInt("device_limit") + " 台设备", 15));
            // The local balance check only stops an attempt early. The request sends the displayed
            // price as expected_price_cents along with the request key.
            button("开通此套餐", () -> { if (wallet.optLong("balance_cents") < item.optLong("price_cents")) {
                Toast.makeText(this,"余额不足，请先充值",Toast.LENGTH_LONG).show(); return; }
                // A new request key is made only when a different plan is chosen, so retrying the
                // same plan, for example after a failed request, sends the same key again.
                if (!last.equals(item.optString("id"))) { last = item.optString("id"); key = UUID.randomUUID().toString(); }
                // The purchase runs only after confirmation. On success the account page is shown
                // and force-reloaded.
                new AlertDialog.Builder(this).setTitle("确认支付 ¥ " + money(item.optLong("price_cents")))
                    .setMessage(item.optString("name")).setNegativeButton("取消", null)
                    .setPositiveButton("确认开通", (dialog, b) -> task(() ->
                        app.request("/plan-purchases", "POST", new JSONObject().put("plan_id", item.optString("id"))
                            .put("expected_price_cents", item.optLong("price_cents")).put("request_key", key), true),
                        () -> { go("account"); load(); })).show(); }); }
        if (rows.length() == 0) content.addView(label("暂无可购买套餐", 16));
        if (wallet.optBoolean("recharge_enabled")) button("充值余额", () -> go("recharge"));
    }

    /**
     * The gateway block (presets, amount, methods, order button) appears only when gateway.enabled
     * is set. Orders, top-ups and the ledger always show.
     */
    void recharge() {
        heading("WALLET", wallet.optBoolean("recharge_enabled") ? "账户充值" : "余额明细",
            "当前余额 ¥ " + money(wallet.optLong("balance_cents")));
        button("‹ 返回我的", () -> go("account"));
        if (gateway.optBoolean("enabled")) {
            card(); content.addView(label("数字货币在线充值", 21));
            content.addView(label("充值金额以人民币计入余额，币种、应付金额和网络以收银台为准。", 14));
            JSONArray presets = gateway.optJSONArray("preset_cents"); LinearLayout presetRow = null;
            if (presets != null) for (int i = 0; i < presets.length(); i++) {
                // Presets and method chips are laid out two per row; a new row starts at each even
                // index.
                if (i % 2 == 0) { presetRow = new LinearLayout(this); content.addView(presetRow); }
                // A preset writes its yuan amount to both draftAmount and the input field.
                long cents = presets.optLong(i); Button preset = makeButton("¥ " + money(cents), () -> { draftAmount = money(cents); amount.setText(draftAmount); });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1); params.setMargins(0, dp(5), dp(6), dp(5));
                presetRow.addView(preset, params);
            }
            content.addView(label("充值金额（元）", 13));
            // The hint shows the allowed range taken from min_cents and max_cents.
            amount = field(money(gateway.optLong("min_cents")) + " – " + money(gateway.optLong("max_cents")), false);
            amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); amount.setText(draftAmount);
            content.addView(label("选择入款方式", 14));
            JSONArray methods = gateway.optJSONArray("methods"); LinearLayout methodRow = null;
            if (methods != null) for (int i = 0; i < methods.length(); i++) { if (i % 2 == 0) { methodRow = new LinearLayout(this); content.addView(methodRow); }
                // If no method has been chosen, the first is picked. A chip tap saves the typed
                // amount before redrawing, so the amount is not lost.
                JSONObject item = methods.optJSONObject(i); if (method.isEmpty() && i == 0) method = item.optString("id");
                Button chip = makeButton((method.equals(item.optString("id")) ? "✓ " : "") + item.optString("label").replace(" · ", "\n"), () -> { draftAmount=amount.getText().toString(); method = item.optString("id"); render(); });
                chip.setBackground(bg(method.equals(item.optString("id")) ? 0xFF254B36 : 0xFF102B20, 16)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1); params.setMargins(0, dp(5), dp(6), dp(5)); methodRow.addView(chip, params); }
            // Parsing is exact. The BigDecimal shifted two places must be a whole long, so 12.5
            // gives 1250 but 12.345 throws. That, empty text and out-of-range values all lead to
            // the invalid-amount toast.
            button("创建订单，前往收银台 →", () -> { try { draftAmount = amount.getText().toString().trim(); long cents = new BigDecimal(draftAmount).movePointRight(2).longValueExact();
                if (cents < gateway.optLong("min_cents") || cents > gateway.optLong("max_cents")) throw new Exception();
                // The key is reused while the same amount and method are sent again, for example
                // 1250 with one method, and renewed when either one changes.
                String draft = cents + ":" + method; if (!last.equals(draft)) { last=draft; key=UUID.randomUUID().toString(); }
                // The job passes its result out through a one-element array. A pending order opens
                // its payment URL, then the page reloads.
                JSONObject[] result = new JSONObject[1]; task(() -> result[0] = (JSONObject) app.request("/recharge-orders","POST",new JSONObject().put("amount_cents",cents).put("method",method).put("request_key",key),true), () -> { if ("pending".equals(result[0].optString("status"))) open(result[0].optString("payment_url")); load(); });
            } catch (Exception exception) { Toast.makeText(this,"金额无效、超出范围或超过两位小数",Toast.LENGTH_LONG).show(); } });
        }
        card(); content.addView(label("在线充值订单", 21)); content.addView(label("支付后点击刷新状态查看到账结果。请按收银台显示的币种、网络和准确金额付款。", 13));
        if (orders.length()==0) content.addView(label("暂无在线充值记录", 14));
        // Each order shows amount, status, time and id. Pending orders also get a button to reopen
        // their payment URL.
        for (int i=0;i<orders.length();i++) { JSONObject order=orders.optJSONObject(i); String status=order.optString("status");
            content.addView(label("¥ " + money(order.optLong("amount_cents")) + " · " + statusLabel(status), 17));
            content.addView(label(time(order.optLong("created_at")) + "\n订单 " + order.optString("id"), 12));
            if ("pending".equals(status)) button("继续付款 →", () -> open(order.optString("payment_url"))); }
        card(); content.addView(label("充值记录", 21)); content.addView(label("最近 50 条", 12));
        button("刷新状态", this::load);
        if (topups.length()==0) content.addView(label("暂无充值记录", 14));
        for (int i=0;i<topups.length();i++) { JSONObject topup=topups.optJSONObject(i);
            content.addView(label("¥ " + money(topup.optLong("amount_cents")) + " · " + topup.optString("method_name"),16));
            content.addView(label(time(topup.optLong("created_at")) + " · " + statusLabel(topup.optString("status")) + "\n" + topup.optString("review_note"),12)); }
        card(); content.addView(label("余额明细",21)); content.addView(label("最近 50 条",12));
        if (ledger.length()==0) content.addView(label("暂无余额变动",14));
        for (int i=0;i<ledger.length();i++) { JSONObject entry=ledger.optJSONObject(i); long delta=entry.optLong("delta_cents");
            // Positive deltas get a plus sign; negative ones already carry the minus from money().
            content.addView(label(entry.optString("reason") + " · " + (delta>0?"+":"") + money(delta), 16));
            content.addView(label(time(entry.optLong("created_at")) + " · 余额 ¥ " + money(entry.optLong("balance_after_cents")),12)); }
    }

    /**
     * paid and approved both show as credited. Statuses not listed are shown as they are.
     */
    String statusLabel(String status) {
        return switch (status) { case "paid","approved" -> "已到账"; case "pending" -> "等待付款";
            case "rejected" -> "已驳回"; case "expired" -> "已过期"; case "creating" -> "创建中"; default -> status; };
    }

    /**
     * Only https URLs are launched. Anything else, including text with no scheme, is ignored.
     */
    void open(String value) { Uri uri=Uri.parse(value); if ("https".equals(uri.getScheme())) startActivity(new Intent(Intent.ACTION_VIEW,uri)); }

    /**
     * Adds a tappable heading and a hidden details column. render fills the column because content
     * points at it during the call and is restored afterwards.
     */
    void disclosure(String title, String description, Runnable render) {
        LinearLayout parent = content;
        TextView heading = label(title + "  ›\n" + description, 16);
        SpannableString styled = new SpannableString(title + "  ›\n" + description);
        // The title length plus 4 skips the two spaces, the arrow and the newline, so only the
        // description is shrunk and dimmed.
        styled.setSpan(new RelativeSizeSpan(0.75f), title.length() + 4, styled.length(), 0);
        styled.setSpan(new ForegroundColorSpan(0xFF9AB4A8), title.length() + 4, styled.length(), 0);
        heading.setText(styled);
        heading.setPadding(0, dp(12), 0, dp(12)); parent.addView(heading);
        LinearLayout details = new LinearLayout(this); details.setOrientation(LinearLayout.VERTICAL);
        parent.addView(details); content = details; render.run(); content = parent; details.setVisibility(View.GONE);
        heading.setOnClickListener(value -> details.setVisibility(details.getVisibility() == View.GONE ? View.VISIBLE : View.GONE));
    }

    /**
     * Shows the account email from app.session, then password and session controls inside
     * disclosures, then a logout button.
     */
    void settings() {
        heading("PREFERENCES", "设置", "管理账号与登录安全。");
        card(); content.addView(label(app.session.optJSONObject("user").optString("email"), 16)); content.addView(label("绿灯VPN 会员账号",12));
        card(); content.addView(label("账号与安全", 14));
        disclosure("修改密码", "定期更新密码，保护账号安全", () -> {
            content.addView(label("当前密码", 13)); EditText current = field("当前密码", true);
            content.addView(label("新密码", 13)); EditText next = field("新密码（8–15 位）", true);
            content.addView(label("确认新密码", 13)); EditText confirm = field("确认新密码", true);
            content.addView(label("8–15 个字符。修改后所有登录会话将退出，请重新登录。", 12));
            // Length of 8 to 15 and a matching confirmation are checked locally; a failure shows
            // an error on the new-password field and sends no request.
            button("保存新密码", () -> { String value=next.getText().toString(); if (value.length()<8||value.length()>15||!value.equals(confirm.getText().toString())) { next.setError("新密码须为 8–15 位，且两次一致"); return; }
                // After the server accepts, clearSession drops local state, so task() finds no
                // session and closes the screen.
                task(() -> { app.request("/auth/change-password", "POST", new JSONObject().put("current_password", current.getText().toString()).put("new_password", value), true); clearSession(); }, this::finish); });
        });
        disclosure("登录安全", "管理账号的登录状态", () -> {
            content.addView(label("在共享设备上使用后，请及时退出。退出全部登录会话将使本账号所有网页登录与客户端登录凭证失效，不会撤销已有 VPN 设备配置。", 13));
            // Asks for confirmation, then logs out every session on the server and clears local
            // state the same way as a password change.
            button("退出全部登录会话", () -> new AlertDialog.Builder(this).setTitle("退出全部登录会话？").setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog,b)->task(()->{app.request("/auth/logout-all","POST",new JSONObject(),true);clearSession();},this::finish)).show());
        });
        content = pageContent;
        // app.logout runs as a task, and the screen closes once it succeeds.
        Button logout = makeButton("退出当前账号", () -> task(() -> app.logout(), this::finish)); logout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(48)); params.gravity = Gravity.CENTER_HORIZONTAL; params.topMargin = dp(8); params.bottomMargin = dp(18); content.addView(logout, params);
    }

    /**
     * Runs on the task thread in order: disconnect the VPN, then drop the session, cached member
     * data, subscription and the stored session entry.
     */
    void clearSession() throws Exception { app.disconnect(); app.session = null; app.memberData.clear(); app.subscription = null; app.vault.remove("session"); }
}
