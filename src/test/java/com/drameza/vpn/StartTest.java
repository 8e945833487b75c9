package com.drameza.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.drameza.stubs.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 to 4: start, sign in, register, privacy text. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppCase {
    @Test public void launcherWithoutSessionShowsSignInAndAsksConfig() throws Exception {
        app.emailRequired = false; assertTrue(Host.launch() instanceof MainActivity);
        see("登录 →"); assertTrue(screen().contains("欢迎回来")); Host.idle(() -> app.emailRequired);
        click("注册"); see("邮箱验证码");
    }

    @Test public void storedSessionStartsOnHome() throws Exception {
        String email = account(""); signIn(email);
        app.session = null; app.onCreate(); assertEquals(email, app.session.getJSONObject("user").getString("email"));
        Host.launch(); see("轻触连接"); assertTrue(screen().contains("首页"));
    }

    @Test public void unreadableStoreShowsStartupErrorOnce() throws Exception {
        app.getSharedPreferences("vault", Context.MODE_PRIVATE).edit().putString("session", "broken").commit();
        app.onCreate(); assertNull(app.session);
        Host.launch(); alert("无法读取安全存储，请清除应用数据后重试");
        Host.launch(); see("登录 →"); assertFalse(Host.alerted("无法读取安全存储"));
    }

    @Test public void signInStoresSessionAndRefusals() throws Exception {
        String email = account("");
        Host.launch(); see("登录 →"); fill("邮箱地址", email); fill("密码", PASSWORD); click("登录 →"); alert("请先阅读并同意使用与数据说明");
        consent(); fill("邮箱地址", "not-an-email"); click("登录 →"); alert("请填写有效邮箱和密码");
        fill("邮箱地址", email); fill("密码", "wrong-pass"); click("登录 →"); alert("邮箱或密码不正确，或账号已停用");
        assertNull(app.session);
        fill("密码", PASSWORD); click("登录 →"); see("轻触连接");
        assertEquals(app.session.toString(), app.vault.get("session"));
        assertTrue(app.nodes.length() > 0);
    }

    @Test public void registerWithEmailedCode() throws Exception {
        String email = newEmail();
        Host.launch(); see("登录 →"); click("注册"); fill("邮箱地址", email); click("发送验证码");
        Host.idle(() -> service.code(email) != null); see("秒后重发");
        fill("6 位验证码", service.code(email)); fill("设置密码（8–15 个字符）", PASSWORD); fill("再次输入密码", "other-123"); consent();
        click("创建账号 →"); alert("两次密码不一致");
        fill("设置密码（8–15 个字符）", "short"); fill("再次输入密码", "short"); click("创建账号 →"); alert("密码需要 8–15 个字符");
        fill("设置密码（8–15 个字符）", PASSWORD); fill("再次输入密码", PASSWORD); click("创建账号 →");
        alert("注册成功，请登录。"); see("欢迎回来");
        JSONObject session = (JSONObject) app.request("/auth/login", "POST", new JSONObject().put("email", email).put("password", PASSWORD), false);
        assertEquals(email, session.getJSONObject("user").getString("email"));
    }

    @Test public void privacyTextOpensItsDialog() throws Exception {
        Host.launch(); see("登录 →"); click("查看使用与数据说明"); alert("VPN 私钥和登录凭证使用 Android Keystore 加密保存在本机");
    }
}
