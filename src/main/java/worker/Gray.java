/*
 * Wraps a Go-side Gray value that exposes nothing but its reference number; it can be created new
 * or around an existing number, and passed to Go.
 */
package worker;

import go.Seq;

import java.util.Arrays;

public final class Gray implements Seq.Proxy {
    static { Worker.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    Gray(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    public Gray() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    /**
     * With no fields to compare, any two Gray objects are equal and hashCode is always 1.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Gray)) {
            return false;
        }
        Gray that = (Gray)o;
        return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {  });
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Gray").append("{");
        return b.append("}").toString();
    }
}
