/*
 * Wraps a Go-side Proxy built from two strings and a ServiceWorker; start and the read and write
 * lock methods are native calls on that object through refnum. It exposes no fields, so equals
 * holds for any two instances and hashCode is always 1.
 */
package worker;

import go.Seq;

import java.util.Arrays;

public final class Proxy implements Seq.Proxy {
    static { Worker.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public Proxy(String startPort, String endPort, ServiceWorker worker) {
        this.refnum = __NewProxy(startPort, endPort, worker);
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __NewProxy(String startPort, String endPort, ServiceWorker worker);
    Proxy(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    /**
     * No lock state is held in Java; pairing each lock with unlock and rLock with rUnlock is up to
     * callers.
     */
    public native void lock();
    
    public native void rLock();
    
    public native void rUnlock();
    
    public native void start();
    
    public native void unlock();

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Proxy)) {
            return false;
        }
        Proxy that = (Proxy)o;
        return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {  });
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Proxy").append("{");
        return b.append("}").toString();
    }
}
