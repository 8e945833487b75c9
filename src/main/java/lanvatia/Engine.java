package lanvatia;

import go.Seq;

import java.util.Arrays;

// Java class lanvatia.Engine is a proxy for talking to a Go program.
public final class Engine implements Seq.Proxy {
    static {
        // Loading Lanvatia first runs its native init, so the Go side is ready before any Engine
        // call.
        Lanvatia.touch();
    }

    @Override public final int incRefnum() {
        // Each hand-off of this proxy to Go adds a Go-side reference to the same refnum.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    Engine(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public Engine() {
        // The Go object is created first; tracking then keeps it alive while this proxy is
        // reachable.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Engine)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Engine").append("{");
        return b.append("}").toString();
    }

    public native void close();

    public final int refnum;
}
