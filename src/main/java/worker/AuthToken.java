/*
 * Wraps a native auth token object by its reference number and exposes no fields, so equality,
 * hashing and the text form carry no token data.
 */
package worker;

import go.Seq;

import java.util.Arrays;

public final class AuthToken implements Seq.Proxy {
    static { Worker.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    AuthToken(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }
    
    public AuthToken() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof AuthToken)) {
            return false;
        }
        AuthToken that = (AuthToken)o;
        
        // Any two AuthToken instances are equal, since no fields are compared.
        return true;
    }
    
    @Override public int hashCode() {
        // An empty array always hashes to 1, so every token shares that hash, which is consistent
        // with equals.
        return Arrays.hashCode(new Object[] {});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("AuthToken").append("{");
        return b.append("}").toString();
    }
}
