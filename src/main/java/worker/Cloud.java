/*
 * Wraps a native Cloud object created from a ServiceWorker. The wrapper holds only the reference
 * number, so any two Cloud instances are equal and the hash is the constant of an empty array.
 */
package worker;

import go.Seq;

import java.util.Arrays;

public final class Cloud implements Seq.Proxy {
    static { Worker.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * The worker is passed straight to the native constructor, and Seq then tracks this wrapper
     * under the returned number.
     */
    public Cloud(ServiceWorker worker) {
        this.refnum = __NewCloud(worker);
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __NewCloud(ServiceWorker worker);
    
    Cloud(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Cloud)) {
            return false;
        }
        Cloud that = (Cloud)o;
        
        return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Cloud").append("{");
        return b.append("}").toString();
    }
}
