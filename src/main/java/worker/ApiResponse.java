/*
 * Holds an API response whose body, header, code and content type live in a native object
 * identified by refnum. Every getter and setter reads or writes that object directly, so the Java
 * side keeps no copy of the fields. Equality, hashing and the text form are all built from the
 * four getters, so wrappers around different native objects compare equal when their current
 * values match.
 */
package worker;

import go.Seq;

import java.util.Arrays;

public final class ApiResponse implements Seq.Proxy {
    static { Worker.touch(); }
    
    /**
     * Handle for the native object, fixed for the wrapper's life and used by every native call on
     * it.
     */
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps an existing native object by its number and registers this wrapper with Seq against
     * it.
     */
    ApiResponse(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }
    
    /**
     * Creates a fresh native object and registers this wrapper against its number.
     */
    public ApiResponse() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    public final native byte[] getBody();
    public final native void setBody(byte[] v);
    public final native String getHeader();
    public final native void setHeader(String v);
    public final native String getCode();
    public final native void setCode(String v);
    public final native String getContentType();
    public final native void setContentType(String v);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ApiResponse)) {
            return false;
        }
        ApiResponse that = (ApiResponse)o;
        
        // Body arrays are compared by content, and a null body matches only another null body.
        byte[] thisBody = this.getBody();
        byte[] thatBody = that.getBody();
        if (thisBody == null) {
            if (thatBody != null)
                return false;
        } else if (!Arrays.equals(thisBody, thatBody))
            return false;
        
        String thisHeader = this.getHeader();
        String thatHeader = that.getHeader();
        if (thisHeader == null) {
            if (thatHeader != null)
                return false;
        } else if (!thisHeader.equals(thatHeader))
            return false;
        
        String thisCode = this.getCode();
        String thatCode = that.getCode();
        if (thisCode == null) {
            if (thatCode != null)
                return false;
        } else if (!thisCode.equals(thatCode))
            return false;
        
        String thisContentType = this.getContentType();
        String thatContentType = that.getContentType();
        if (thisContentType == null) {
            if (thatContentType != null)
                return false;
        } else if (!thisContentType.equals(thatContentType))
            return false;
        
        return true;
    }
    
    @Override public int hashCode() {
        // deepHashCode hashes the body bytes by content, which matches the Arrays.equals check in
        // equals.
        return Arrays.deepHashCode(new Object[] {getBody(), getHeader(), getCode(), getContentType()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ApiResponse").append("{");
        b.append("Body:").append(getBody()).append(",");
        b.append("Header:").append(getHeader()).append(",");
        b.append("Code:").append(getCode()).append(",");
        b.append("ContentType:").append(getContentType()).append(",");
        return b.append("}").toString();
    }
}
