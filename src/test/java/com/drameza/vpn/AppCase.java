package com.drameza.vpn;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.drameza.stubs.AccountService;
import com.drameza.stubs.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app as a person would: through the screens that the launcher starts. */
abstract class AppCase {
    static final String PASSWORD = "secret-123";
    private static int serial;
    AccountService service;
    VPNApp app;

    @Before public void prepare() throws Exception { service = Host.prepare(); app = (VPNApp) RuntimeEnvironment.getApplication(); }

    static String newEmail() { return "user" + ++serial + "." + System.nanoTime() + "@mail.test"; }

    /** An account registered through the app's own calls, with the code the service e-mailed. */
    String account(String invite) throws Exception {
        String email = newEmail(); app.request("/auth/email-code", "POST", new JSONObject().put("email", email), false);
        app.register(email, PASSWORD, service.code(email), invite); return email;
    }

    /** Launches the app, signs in on its form and waits for home and the account preload that follows. */
    void signIn(String email) throws Exception {
        Host.launch(); see("登录 →"); fill("邮箱地址", email); fill("密码", PASSWORD); consent(); click("登录 →"); see("轻触连接");
        Host.idle(() -> app.memberData.cached("account") != null);
    }

    /** Tops up through a paid recharge order and buys the monthly plan through the app's request. */
    void buyPlan() throws Exception {
        service.pay(pendingOrder(1500));
        app.request("/plan-purchases", "POST", new JSONObject().put("plan_id", "p-month").put("expected_price_cents", 1500).put("request_key", UUID.randomUUID().toString()), true);
    }

    String pendingOrder(long cents) throws Exception {
        return ((JSONObject) app.request("/recharge-orders", "POST", new JSONObject().put("amount_cents", cents).put("method", "usdt-trc20").put("request_key", UUID.randomUUID().toString()), true)).getString("id");
    }

    static void home() throws Exception { click("首页"); Host.idle(() -> Host.top() instanceof MainActivity); }

    /** The page of the member screen that came to the front. */
    static String opened() throws Exception { Host.idle(() -> Host.top() instanceof MemberActivity); return Host.top().getIntent().getStringExtra("screen"); }

    /** The last visible match in layout order, so a bottom bar's tab wins over a heading of the same text. */
    static View find(View view, Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof ViewGroup) for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) { View found = find(((ViewGroup) view).getChildAt(i), match); if (found != null) return found; }
        return match.test(view) ? view : null;
    }

    /** Every visible view showing exactly this text (fields aside), in layout order. */
    static List<View> all(String text) {
        List<View> found = new ArrayList<>(); find(Host.top().getWindow().getDecorView(), v -> { if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().equals(text)) found.add(0, v); return false; }); return found;
    }

    static View view(String text) { List<View> found = all(text); return found.isEmpty() ? null : found.get(found.size() - 1); }

    /** Taps the text, or the nearest clickable view that holds it, once a person could: shown and enabled. */
    static void click(String text) throws Exception { Host.idle(() -> view(text) != null && target(view(text)).isEnabled()); tap(view(text)); }

    static View target(View v) { while (!v.isClickable()) v = (View) v.getParent(); return v; }

    static void tap(View v) throws Exception { target(v).performClick(); Host.idle(() -> true); }

    static EditText field(String hint) { return (EditText) find(Host.top().getWindow().getDecorView(), v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))); }

    static void fill(String hint, String value) { field(hint).setText(value); }

    static void consent() { ((CheckBox) view("我已阅读并同意使用与数据说明")).setChecked(true); }

    static void see(String text) throws Exception { Host.idle(() -> Host.screen(Host.top()).contains(text)); }

    static String screen() { return Host.screen(Host.top()); }

    /** Waits for an alert with this text and closes it. */
    static void alert(String message) throws Exception {
        Host.idle(() -> Host.alerted(message)); ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Host.idle(() -> true);
    }
}
