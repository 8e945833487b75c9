package com.drameza.vpn;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.drameza.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before public void setUp() throws Exception { Host.prepare(); }

    @Test public void launcherShowsSignIn() throws Exception {
        Activity activity = Host.launch();
        Host.idle(() -> Host.screen(activity).contains("登录 →"));
        assertTrue(activity instanceof MainActivity);
        System.out.println(Host.screen(activity));
    }
}
