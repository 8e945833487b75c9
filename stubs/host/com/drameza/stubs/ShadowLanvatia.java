// Stand-in for the Go engine behind lanvatia.Lanvatia's native methods, as a Robolectric shadow:
// start() keeps what it was handed and gives an Engine; nothing is tunnelled.
package com.drameza.stubs;

import lanvatia.Engine;
import lanvatia.Lanvatia;
import lanvatia.Platform;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Lanvatia.class)
public class ShadowLanvatia {
    public static volatile String config, locale;
    public static volatile int fd = -1;
    public static volatile Platform platform;
    public static volatile Engine engine;

    @Implementation
    protected static Engine start(String configJSON, int fd, String locale, Platform p) {
        ShadowLanvatia.config = configJSON; ShadowLanvatia.fd = fd; ShadowLanvatia.locale = locale; platform = p;
        return engine = new Engine();
    }
}
