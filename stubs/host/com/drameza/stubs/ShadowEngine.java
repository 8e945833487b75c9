// Stand-in for the Go side of lanvatia.Engine, as a Robolectric shadow: each engine gets its own
// refnum, and close() marks it closed.
package com.drameza.stubs;

import java.util.concurrent.atomic.AtomicInteger;

import lanvatia.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Engine.class)
public class ShadowEngine {
    private static final AtomicInteger refnums = new AtomicInteger();
    public volatile boolean closed;

    @Implementation
    protected static int __New() { return refnums.incrementAndGet(); }

    @Implementation
    protected void close() { closed = true; }
}
