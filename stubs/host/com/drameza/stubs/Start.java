// The README's start: Robolectric is this app's host here, so it runs through Maven and JUnit
// (mvn test -Dtest=Start). It starts the account service stand-in, launches the launcher activity
// from the manifest through the real VPNApp, and prints what a person would read on the screen.
package com.drameza.stubs;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host.prepare();
        Activity screen = Host.launch();
        Host.idle(() -> Host.screen(screen).contains("登录 →") || ShadowDialog.getLatestDialog() != null);
        System.out.println("==== " + screen.getClass().getSimpleName() + " ====\n" + Host.screen(screen) + "\n====");
    }
}
