/*
 * Wraps a Go-side Registry created from a ServiceWorker, or around an existing reference number;
 * it offers no methods beyond handing that number to Go.
 */
package worker;

import go.Seq;

import java.util.Arrays;

public final class Registry implements Seq.Proxy {
    static { Worker.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public Registry(ServiceWorker worker) {
        this.refnum = __NewRegistry(worker);
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __NewRegistry(ServiceWorker worker);
    Registry(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    

    /**
     * No fields are readable, so every pair of Registry objects is equal and hashCode always
     * returns 1.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Registry)) {
            return false;
        }
        Registry that = (Registry)o;
        return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {  });
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Registry").append("{");
        return b.append("}").toString();
    }
}
