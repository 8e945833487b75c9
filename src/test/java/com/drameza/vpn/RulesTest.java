package com.drameza.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that connecting, probing and the plan card rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppCase {
    @Test public void probeEndpointsAndMedian() throws Exception {
        assertEquals(443, NodeProbe.endpoint("service.example:443").getPort());
        assertEquals("::1", NodeProbe.endpoint("[::1]:8443").getHostString());
        for (String bad : new String[]{"service.example", "service.example:0", "user@service.example:1", "service.example:1/path"})
            try { NodeProbe.endpoint(bad); fail(bad); } catch (Exception expected) {}
        assertEquals("地址无效", NodeProbe.measure(app, "service.example"));
        assertEquals(14, NodeProbe.median(List.of(15L, 12L))); assertEquals(15, NodeProbe.median(List.of(40L, 12L, 15L)));
    }

    @Test public void eligibilityNeedsUnexpiredPlanWithQuotaLeft() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        app.subscription = null; assertFalse(app.eligible());
        app.subscription = new JSONObject().put("expires_at", now + 60).put("used_bytes", 5).put("quota_bytes", 10); assertTrue(app.eligible());
        app.subscription.put("used_bytes", 10); assertFalse(app.eligible());
        app.subscription.put("used_bytes", 5).put("expires_at", now - 1); assertFalse(app.eligible());
        assertEquals("1.50 GB", VPNApp.gb(1_500_000_000)); assertEquals("0.00 GB", VPNApp.gb(-5));
    }

    @Test public void vaultSealsValuesAndForgetsRemovedOnes() throws Exception {
        assertNull(app.vault.get("session"));
        app.vault.put("session", "{\"token\":\"t\"}"); assertEquals("{\"token\":\"t\"}", app.vault.get("session"));
        assertFalse(app.getSharedPreferences("vault", 0).getString("session", "").contains("token"));
        app.vault.remove("session"); assertNull(app.vault.get("session"));
    }
}
