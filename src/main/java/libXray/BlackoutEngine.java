/*
 * Java handle for a Go-side engine, known only by an integer refnum that is registered with Seq so
 * Go keeps the object alive while this proxy exists. Construction, start, stop and the address
 * queries all run natively on that refnum.
 */
package libXray;

import go.Seq;

import java.util.Arrays;

public final class BlackoutEngine implements Seq.Proxy {
    private final int refnum;

    static {
        // The empty touch() call forces LibXray's static block, Seq.touch() then _init(), to run
        // before any native call here.
        LibXray.touch();
    }

    /**
     * Adds a Go reference for this refnum and returns it for passing across.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Handle to a Go-side engine instance, tracked through its refnum.
     */
    public BlackoutEngine() {
        this.refnum = __NewBlackoutEngine();
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Wraps an existing Go refnum instead of creating a new engine.
     */
    BlackoutEngine(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    private static native int __NewBlackoutEngine();

    public native String packetAddr();

    public native String socksAddr();

    public native void start(String config) throws Exception;

    public native void stop() throws Exception;

    public native String wgConfig();

    public native String wgXrayOutbound() throws Exception;

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof BlackoutEngine)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("BlackoutEngine").append("{");
        return b.append("}").toString();
    }
}
