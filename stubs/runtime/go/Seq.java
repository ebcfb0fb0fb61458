/*
 * Stand-in for gomobile's runtime class go.Seq, which ships only inside the native Go bindings'
 * AAR. The libXray bindings compile against it; with no Go side behind them, the reference
 * calls have nothing to hand on.
 */
package go;

public final class Seq {
    /** A Java handle of an object that lives on the Go side. */
    public interface Proxy {
        int incRefnum();
    }

    private Seq() {}

    public static void touch() {}

    public static void incGoRef(int refnum, Proxy proxy) {}

    public static void trackGoRef(int refnum, Proxy proxy) {}
}
