/*
 * Stand-in for gomobile's Java runtime (go.Seq), which each gomobile-bound library ships beside its
 * native code. Only the members the worker bindings call: the reference counting is left to the
 * worker stand-in, which keeps its objects on the Java side.
 */
package go;

public class Seq {
    private Seq() {
    }

    /** Called from the bound packages' static blocks so that this runtime is set up first. */
    public static void touch() {
    }

    public static void incGoRef(int refnum, GoObject ref) {
    }

    public static void trackGoRef(int refnum, GoObject obj) {
    }

    /** An object that lives on the Go side and is known to Java by its reference number. */
    public interface GoObject {
        int incRefnum();
    }

    public interface Proxy extends GoObject {
    }
}
