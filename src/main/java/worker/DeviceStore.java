/*
 * Wraps a Go-side store created from a ServiceWorker, offering RSA key generation and string reads
 * and writes by key through native calls tied to refnum. No fields are readable from Java, so
 * equals holds for any two instances and hashCode is always 1, the hash of an empty array.
 */
package worker;

import go.Seq;

import java.util.Arrays;

public final class DeviceStore implements Seq.Proxy {
    static { Worker.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public DeviceStore(ServiceWorker worker) {
        this.refnum = __NewDeviceStore(worker);
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __NewDeviceStore(ServiceWorker worker);
    DeviceStore(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    /**
     * Declares Exception, so every caller must catch or rethrow it.
     */
    public native void genRsaKeys(long bits) throws Exception;
    public native String getKeyString(String key);
    public native void setKeyString(String key, String value);

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof DeviceStore)) {
            return false;
        }
        DeviceStore that = (DeviceStore)o;
        return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {  });
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DeviceStore").append("{");
        return b.append("}").toString();
    }
}
