/*
 * Wraps a Go-side environment object with one string field, Dummy, key-based string get and set,
 * and native read and write lock methods, all addressed by refnum.
 */
package worker;

import go.Seq;

import java.util.Arrays;

public final class Environ implements Seq.Proxy {
    static { Worker.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * The package-private constructor wraps an existing Go value; the public one makes a new one
     * through __NewEnviron.
     */
    Environ(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    private static native int __NewEnviron();
    public Environ() { this.refnum = __NewEnviron(); Seq.trackGoRef(refnum, this); }
    
    public final native String getDummy();
    public final native void setDummy(String v);
    
    public native String getEnv(String key);
    
    /**
     * The Java side keeps no lock state; matching lock with unlock and rLock with rUnlock is left
     * to callers.
     */
    public native void lock();
    
    public native void rLock();
    
    public native void rUnlock();
    
    public native void setEnv(String key, String value);
    
    public native void unlock();

    /**
     * Only Dummy is compared, so entries stored with setEnv never affect equals or hashCode.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Environ)) {
            return false;
        }
        Environ that = (Environ)o;
        String thisDummy = this.getDummy();
        String thatDummy = that.getDummy();
        if (thisDummy == null) {
            if (thatDummy != null) {
                return false;
            }
        } else if (!thisDummy.equals(thatDummy)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] { getDummy() });
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Environ").append("{");
        // Produces Environ{Dummy:x,}, with null shown as the word null.
        b.append("Dummy:").append(getDummy()).append(",");
        return b.append("}").toString();
    }
}
