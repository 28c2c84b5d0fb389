/*
 * Wraps a native Central object built from a stage name and a ServiceWorker. The public
 * constructor hands both to the native constructor and then registers the wrapper with Seq. The
 * package-private constructor wraps an existing reference number instead.
 */
package worker;

import go.Seq;

import java.util.Arrays;

public final class Central implements Seq.Proxy {
    static { Worker.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public Central(String stage, ServiceWorker worker) {
        this.refnum = __NewCentral(stage, worker);
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __NewCentral(String stage, ServiceWorker worker);
    
    Central(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }
    
    /**
     * Runs natively on the wrapped object and reports failure by throwing Exception.
     */
    public native void getRemote() throws Exception;
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Central)) {
            return false;
        }
        Central that = (Central)o;
        
        return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Central").append("{");
        return b.append("}").toString();
    }
}
