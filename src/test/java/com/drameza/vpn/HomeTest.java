package com.drameza.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.drameza.stubs.Host;
import com.drameza.stubs.ShadowEngine;
import com.drameza.stubs.ShadowLanvatia;
import com.drameza.stubs.ShadowVpnServiceBuilder;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/** Jobs 5 to 9: home, connect, disconnect, bottom bar, promotions. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppCase {
    @Test public void homeCardsShowPlanAndOpenMemberPages() throws Exception {
        signIn(account("")); assertTrue(screen().contains("尚未开通套餐"));
        buyPlan(); Host.launch(); see("月度套餐"); assertTrue(screen().contains("30 天剩余")); assertTrue(screen().contains("剩余 100.00 GB"));
        click("我的套餐"); assertEquals("plans", opened()); home();
        click("邀请有礼"); assertEquals("activities", opened()); home();
        click("◎  香港 01   ›"); assertEquals("nodes", opened());
    }

    @Test public void connectAndDisconnectThroughTheService() throws Exception {
        signIn(account(""));
        click("轻触连接"); alert("请先开通有效套餐，或刷新套餐信息"); assertNull(shadowOf(Host.top()).getNextStartedActivityForResult());
        buyPlan(); Host.launch(); see("月度套餐");
        click("轻触连接"); Host.answerVpnPrompt(false); alert("未授权 VPN，连接已取消");
        for (int round = 0; round < 2; round++) {
            click("轻触连接"); Host.answerVpnPrompt(true); see("已连接");
            JSONArray devices = (JSONArray) app.request("/devices", "GET", null, true); assertEquals(1, devices.length());
            String id = devices.getJSONObject(0).getString("id");
            assertEquals(app.request("/devices/" + id + "/config", "GET", null, true).toString(), ShadowLanvatia.config);
            assertEquals(ShadowVpnServiceBuilder.tun.getFd(), ShadowLanvatia.fd); assertFalse(ShadowLanvatia.locale.isEmpty());
            assertTrue(Host.running().get(0) instanceof ConnectionService); assertEquals(app.service, ShadowLanvatia.platform);
            click("轻触断开"); see("未连接");
            assertTrue(((ShadowEngine) Shadow.extract(ShadowLanvatia.engine)).closed); assertFalse(ShadowVpnServiceBuilder.tun.getFileDescriptor().valid());
            assertTrue(Host.running().isEmpty()); assertNull(app.service);
        }
    }

    @Test public void bottomBarLeadsWhereCallersMapIt() throws Exception {
        signIn(account(""));
        click("我的"); assertEquals("account", opened()); see("账户余额");
        click("导航"); see("发现实用网站与精彩内容"); click("设置"); see("账号与安全");
        home();
        click("导航"); assertEquals("directory", opened()); home();
        click("设置"); assertEquals("settings", opened());
    }

    @Test public void promotionsShowAtTheirPlacesAndOpenHttpsLinks() throws Exception {
        String email = account("");
        Host.launch(); see("绿灯活动 · auth"); click("绿灯活动 · auth");
        assertEquals("https://service.example/campaign/auth", Host.outside.get(0).getDataString());
        signIn(email); see("绿灯活动 · home"); click("绿灯活动 · home");
        Intent link = Host.outside.get(1); assertEquals(Intent.ACTION_VIEW, link.getAction()); assertEquals("https://service.example/campaign/home", link.getDataString());
        click("旧版活动页"); assertEquals(2, Host.outside.size());
    }
}
