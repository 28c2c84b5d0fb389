/*
 * Wraps a Go-side record of thirteen string fields that is reached through go.Seq by an integer
 * reference number. Every getter and setter is native, so the values live on the Go side and each
 * accessor call crosses the language boundary; the Java object holds only that number. equals,
 * hashCode and toString read all thirteen fields through those getters in one fixed order. Their
 * results therefore reflect the Go values at the moment of the call, and a setter call from
 * elsewhere changes them.
 */
package worker;

import go.Seq;

import java.util.Arrays;

/**
 * Being final, no subclass can change how equality or hashing works; as a Seq.Proxy, the bridge
 * passes it to Go by the number incRefnum returns.
 */
public final class Data implements Seq.Proxy {
    static { Worker.touch(); }
    
    /**
     * The sole Java-side state, set once in a constructor; two wrappers holding the same number
     * read and write the same Go fields.
     */
    private final int refnum;
    
    /**
     * Tells Seq that Go is taking one more reference to refnum before handing the number back, so
     * the Go value is counted as in use on that side.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Package-private: wraps a Go value that already exists under refnum and registers this
     * wrapper with Seq via trackGoRef.
     */
    Data(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    /**
     * Public path: __New makes a new Go value and returns its number, which is registered the same
     * way before any accessor is called.
     */
    public Data() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    /**
     * Each get/set pair maps to one Go field; a getter can return null, and equals, hashCode and
     * toString all handle that case.
     */
    public final native String getInst_verify();
    public final native void setInst_verify(String v);
    
    public final native String getF();
    public final native void setF(String v);
    
    public final native String getFoo();
    public final native void setFoo(String v);
    
    public final native String getSession_provider();
    public final native void setSession_provider(String v);
    
    public final native String getEnc_code();
    public final native void setEnc_code(String v);
    
    public final native String getSession_token();
    public final native void setSession_token(String v);
    
    public final native String getReq_id();
    public final native void setReq_id(String v);
    
    public final native String getEnc_data();
    public final native void setEnc_data(String v);
    
    public final native String getInst_no();
    public final native void setInst_no(String v);
    
    public final native String getInst_id();
    public final native void setInst_id(String v);
    
    public final native String getEnc_type();
    public final native void setEnc_type(String v);
    
    public final native String getReq_type();
    public final native void setReq_type(String v);
    
    public final native String getEnc();
    public final native void setEnc(String v);

    /**
     * Compares fields in declaration order and returns false at the first mismatch, so a
     * difference in Inst_verify ends after two native calls while a full match costs twenty-six.
     */
    @Override public boolean equals(Object o) {
        // instanceof already yields false for null, so the null test only short-circuits to the
        // same outcome.
        if (o == null || !(o instanceof Data)) {
            return false;
        }
        Data that = (Data)o;
        String thisInst_verify = this.getInst_verify();
        String thatInst_verify = that.getInst_verify();
        // Null-safe pattern used for every field below: both null counts as equal, exactly one
        // null is a mismatch, and otherwise String.equals decides.
        if (thisInst_verify == null) {
            if (thatInst_verify != null) {
                return false;
            }
        } else if (!thisInst_verify.equals(thatInst_verify)) {
            return false;
        }
        String thisF = this.getF();
        String thatF = that.getF();
        if (thisF == null) {
            if (thatF != null) {
                return false;
            }
        } else if (!thisF.equals(thatF)) {
            return false;
        }
        String thisFoo = this.getFoo();
        String thatFoo = that.getFoo();
        if (thisFoo == null) {
            if (thatFoo != null) {
                return false;
            }
        } else if (!thisFoo.equals(thatFoo)) {
            return false;
        }
        String thisSession_provider = this.getSession_provider();
        String thatSession_provider = that.getSession_provider();
        if (thisSession_provider == null) {
            if (thatSession_provider != null) {
                return false;
            }
        } else if (!thisSession_provider.equals(thatSession_provider)) {
            return false;
        }
        String thisEnc_code = this.getEnc_code();
        String thatEnc_code = that.getEnc_code();
        if (thisEnc_code == null) {
            if (thatEnc_code != null) {
                return false;
            }
        } else if (!thisEnc_code.equals(thatEnc_code)) {
            return false;
        }
        String thisSession_token = this.getSession_token();
        String thatSession_token = that.getSession_token();
        if (thisSession_token == null) {
            if (thatSession_token != null) {
                return false;
            }
        } else if (!thisSession_token.equals(thatSession_token)) {
            return false;
        }
        String thisReq_id = this.getReq_id();
        String thatReq_id = that.getReq_id();
        if (thisReq_id == null) {
            if (thatReq_id != null) {
                return false;
            }
        } else if (!thisReq_id.equals(thatReq_id)) {
            return false;
        }
        String thisEnc_data = this.getEnc_data();
        String thatEnc_data = that.getEnc_data();
        if (thisEnc_data == null) {
            if (thatEnc_data != null) {
                return false;
            }
        } else if (!thisEnc_data.equals(thatEnc_data)) {
            return false;
        }
        String thisInst_no = this.getInst_no();
        String thatInst_no = that.getInst_no();
        if (thisInst_no == null) {
            if (thatInst_no != null) {
                return false;
            }
        } else if (!thisInst_no.equals(thatInst_no)) {
            return false;
        }
        String thisInst_id = this.getInst_id();
        String thatInst_id = that.getInst_id();
        if (thisInst_id == null) {
            if (thatInst_id != null) {
                return false;
            }
        } else if (!thisInst_id.equals(thatInst_id)) {
            return false;
        }
        String thisEnc_type = this.getEnc_type();
        String thatEnc_type = that.getEnc_type();
        if (thisEnc_type == null) {
            if (thatEnc_type != null) {
                return false;
            }
        } else if (!thisEnc_type.equals(thatEnc_type)) {
            return false;
        }
        String thisReq_type = this.getReq_type();
        String thatReq_type = that.getReq_type();
        if (thisReq_type == null) {
            if (thatReq_type != null) {
                return false;
            }
        } else if (!thisReq_type.equals(thatReq_type)) {
            return false;
        }
        String thisEnc = this.getEnc();
        String thatEnc = that.getEnc();
        if (thisEnc == null) {
            if (thatEnc != null) {
                return false;
            }
        } else if (!thisEnc.equals(thatEnc)) {
            return false;
        }
        // Reached only when all thirteen fields matched, including pairs that were both null.
        return true;
    }
    
    @Override public int hashCode() {
        // Hashes the same thirteen fields that equals compares, so equal objects hash alike;
        // Arrays.hashCode counts a null entry as 0, so an all-null record still hashes without
        // error.
        return Arrays.hashCode(new Object[] { getInst_verify(), getF(), getFoo(), getSession_provider(), getEnc_code(), getSession_token(), getReq_id(), getEnc_data(), getInst_no(), getInst_id(), getEnc_type(), getReq_type(), getEnc() });
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        // Output looks like Data{Inst_verify:a,F:b,...,Enc:m,}; a null field prints as the text
        // null, and the final field keeps its trailing comma before the brace.
        b.append("Data").append("{");
        b.append("Inst_verify:").append(getInst_verify()).append(",");
        b.append("F:").append(getF()).append(",");
        b.append("Foo:").append(getFoo()).append(",");
        b.append("Session_provider:").append(getSession_provider()).append(",");
        b.append("Enc_code:").append(getEnc_code()).append(",");
        b.append("Session_token:").append(getSession_token()).append(",");
        b.append("Req_id:").append(getReq_id()).append(",");
        b.append("Enc_data:").append(getEnc_data()).append(",");
        b.append("Inst_no:").append(getInst_no()).append(",");
        b.append("Inst_id:").append(getInst_id()).append(",");
        b.append("Enc_type:").append(getEnc_type()).append(",");
        b.append("Req_type:").append(getReq_type()).append(",");
        b.append("Enc:").append(getEnc()).append(",");
        return b.append("}").toString();
    }
}
