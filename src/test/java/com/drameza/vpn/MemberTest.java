package com.drameza.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;

import com.drameza.stubs.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 to 16: the member pages. */
@RunWith(RobolectricTestRunner.class)
public class MemberTest extends AppCase {
    @Test public void accountShowsWalletAndPlanAndRefreshesOnTap() throws Exception {
        signIn(account("")); click("我的"); see("¥ 0.00"); assertTrue(screen().contains("尚未开通套餐"));
        buyPlan(); service.pay(pendingOrder(2000)); click("轻触刷新账户"); see("月度套餐");
        assertTrue(screen().contains("¥ 20.00")); assertTrue(screen().contains("30 天剩余"));
        assertTrue(screen().contains("到期 ")); assertTrue(screen().contains("剩余 100.00 GB / 100.00 GB"));
    }

    @Test public void plansBuyWithBalanceRefuseWithoutAndReuseRequestKey() throws Exception {
        signIn(account("")); service.pay(pendingOrder(3000));
        click("我的套餐"); see("季度套餐");
        tap(all("开通此套餐").get(1)); assertEquals("余额不足，请先充值", ShadowToast.getTextOfLatestToast()); assertFalse(Host.alerted("确认支付"));
        tap(all("开通此套餐").get(0)); alert("确认支付 ¥ 15.00"); see("30 天剩余"); assertTrue(screen().contains("¥ 15.00"));
        click("选择套餐 / 续费 →"); see("季度套餐"); tap(all("开通此套餐").get(0)); alert("确认支付 ¥ 15.00");
        see("30 天剩余"); assertTrue(screen().contains("¥ 15.00"));
        assertEquals(2, ((JSONArray) app.request("/wallet/ledger", "GET", null, true)).length());
    }

    @Test public void rechargeCreatesOrderOpensCashierAndShowsPayment() throws Exception {
        signIn(account("")); click("我的"); click("立即充值"); see("数字货币在线充值");
        fill("1.00 – 1000.00", "1.234"); click("创建订单，前往收银台 →"); assertEquals("金额无效、超出范围或超过两位小数", ShadowToast.getTextOfLatestToast());
        fill("1.00 – 1000.00", "0.50"); ShadowToast.reset(); click("创建订单，前往收银台 →"); assertEquals("金额无效、超出范围或超过两位小数", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((JSONArray) app.request("/recharge-orders", "GET", null, true)).length());
        click("¥ 50.00"); assertEquals("50.00", field("1.00 – 1000.00").getText().toString());
        click("USDC\nERC20"); see("✓ USDC\nERC20"); click("创建订单，前往收银台 →"); see("¥ 50.00 · 等待付款");
        JSONObject order = ((JSONArray) app.request("/recharge-orders", "GET", null, true)).getJSONObject(0);
        assertEquals("usdc-erc20", order.getString("method")); assertEquals(order.getString("payment_url"), Host.outside.get(0).getDataString());
        service.pay(order.getString("id")); click("刷新状态"); see("¥ 50.00 · USDC · ERC20"); assertTrue(screen().contains("在线充值 · +50.00"));
    }

    @Test public void rewardsCountInvitesAndCopyTheLink() throws Exception {
        signIn(account("")); String id = app.userID();
        account(id);
        click("邀请有礼"); see("1 位有效邀请好友"); assertTrue(screen().contains("邀请好友，继续积累进度")); assertTrue(screen().contains("尚未开始"));
        see("绿灯活动 · rewards");
        click("复制邀请链接"); String link = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals("https://service.example/r/" + id, link); assertTrue(screen().contains(link));
    }

    @Test public void directoryGroupsExpandsAndOpensLinks() throws Exception {
        signIn(account("")); click("导航"); see("常用工具");
        assertTrue(screen().contains("影音娱乐")); assertTrue(screen().contains("工具 10")); assertTrue(all("工具 11").isEmpty()); assertEquals(1, all("音").size()); assertEquals(1, all("◇").size());
        click("查看更多 ›"); see("工具 12"); click("收起"); assertTrue(all("工具 12").isEmpty());
        tap(all("影音娱乐").get(0)); see("视频"); assertTrue(all("工具 1").isEmpty());
        click("视频"); assertEquals("https://service.example/media/video", Host.outside.get(0).getDataString());
    }

    @Test public void nodesShowRegionsProbeAndSwitchRevokesDevice() throws Exception {
        signIn(account("")); buyPlan(); Host.launch(); see("月度套餐");
        click("轻触连接"); Host.answerVpnPrompt(true); see("已连接"); click("轻触断开"); see("未连接");
        click("◎  香港 01   ›"); see("中国香港"); assertTrue(screen().contains("日本")); assertTrue(screen().contains("其他地区")); assertTrue(screen().contains("离线"));
        Host.idle(() -> screen().matches("(?s).*\\d+ ms.*") && screen().contains("无法连接"));
        click("南极 01"); assertEquals("节点暂时离线，请选择其他节点", ShadowToast.getTextOfLatestToast());
        click("东京 01"); Host.idle(() -> Host.top() instanceof MainActivity);
        assertEquals("jp-1", app.selected); assertEquals(0, ((JSONArray) app.request("/devices", "GET", null, true)).length());
        see("东京 01");
    }

    private void settings(String email) throws Exception { signIn(email); click("设置"); see("账号与安全"); }

    @Test public void changePasswordChecksOnTheSpotThenEndsSessions() throws Exception {
        String email = account(""); settings(email);
        click("修改密码  ›\n定期更新密码，保护账号安全"); fill("当前密码", PASSWORD); fill("新密码（8–15 位）", "new-pass-1"); fill("确认新密码", "new-pass-2");
        click("保存新密码"); assertEquals("新密码须为 8–15 位，且两次一致", String.valueOf(field("新密码（8–15 位）").getError()));
        fill("当前密码", "wrong-pass"); fill("确认新密码", "new-pass-1"); click("保存新密码"); alert("邮箱或密码不正确，或账号已停用");
        fill("当前密码", PASSWORD); click("保存新密码"); Host.idle(() -> Host.top() instanceof MainActivity); see("登录 →");
        assertNull(app.session); assertNull(app.vault.get("session"));
        try { app.login(email, PASSWORD); throw new AssertionError("old password signed in"); } catch (Exception e) { assertEquals("邮箱或密码不正确，或账号已停用", e.getMessage()); }
        app.login(email, "new-pass-1"); assertEquals(email, app.session.getJSONObject("user").getString("email"));
    }

    @Test public void signOutOfAllSessionsAndOfThisOne() throws Exception {
        String email = account("");
        String other = ((JSONObject) app.request("/auth/login", "POST", new JSONObject().put("email", email).put("password", PASSWORD), false)).getString("token");
        settings(email); click("登录安全  ›\n管理账号的登录状态"); click("退出全部登录会话"); alert("退出全部登录会话？");
        Host.idle(() -> Host.top() instanceof MainActivity); see("登录 →"); assertNull(app.session);
        app.session = new JSONObject().put("token", other); try { app.request("/me", "GET", null, true); throw new AssertionError("token kept"); } catch (Exception e) { assertNull(app.session); }
        settings(email); click("退出当前账号"); Host.idle(() -> Host.top() instanceof MainActivity); see("登录 →");
        assertNull(app.session); assertNull(app.vault.get("session"));
    }
}
