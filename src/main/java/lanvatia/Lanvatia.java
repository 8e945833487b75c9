/*
 * Declares native entry points into the Go side and runs their native init once, when the class
 * first loads. proxyPlatform implements Platform by forwarding each call to a Go object named by
 * refnum.
 */
package lanvatia;

import go.Seq;

public abstract class Lanvatia {
    static {
        // Seq is touched first so its setup is done before _init runs.
        Seq.touch();
        _init();
    }

    private Lanvatia() {} // uninstantiable

    // touch is called from other bound packages to initialize this package
    public static void touch() {}

    private static native void _init();

    public static native String config(String arg0) throws Exception;

    public static native String version();

    public static native Engine start(String configJSON, int fd, String locale, Platform p) throws Exception;

    public static native int tunnelFD();

    private static final class proxyPlatform implements Seq.Proxy, Platform {
        public final int refnum;

        @Override
        public final int incRefnum() {
            // Records one more reference with Seq before the refnum is handed out.
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        /**
         * Registers this proxy with Seq under refnum as soon as it is built.
         */
        proxyPlatform(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public native String interfaceName();

        @Override public native String interfacesJSON();

        @Override public native boolean protect(int fd);
    }
}
