// Stand-in for the gomobile runtime (package go) that the lanvatia binding imports; no registry
// serves it. It keeps the Go-side reference counts of the proxies that the binding hands on, with
// no Go program behind them.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    private static final Map<Integer, Integer> goRefs = new HashMap<>();

    private Seq() {}

    public interface Proxy { int incRefnum(); }

    public static void touch() {}

    public static synchronized void incGoRef(int refnum, Proxy proxy) { goRefs.merge(refnum, 1, Integer::sum); }

    public static synchronized void trackGoRef(int refnum, Proxy proxy) { goRefs.putIfAbsent(refnum, 0); }
}
