/*
 * Wraps a native context object that holds a ServiceWorker and an extra string, and exposes a wide
 * set of native operations on it. These cover navigation between stages, token and encryption
 * handling, environment and proxy details, registry, session and secure storage lookups, and event
 * recording. Every call goes through the reference number in refnum, so all state lives in the
 * native object and the Java wrapper only forwards calls. Equality, hashing and the text form use
 * just the worker and extra fields, read fresh on each call.
 */
package worker;

import go.Seq;

import java.util.Arrays;

public final class Context implements Seq.Proxy {
    static { Worker.touch(); }
    
    /**
     * Number of the native object. incRefnum raises its count before the number is handed across,
     * and both constructors register the wrapper with Seq under it.
     */
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    Context(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }
    
    public Context() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    public final native ServiceWorker getWorker();
    public final native void setWorker(ServiceWorker v);
    public final native String getExtra();
    public final native void setExtra(String v);
    
    /**
     * Many operations return long rather than boolean or void; their meaning is set natively and
     * is not interpreted here.
     */
    public native long cancelCustomEncryption();
    public native long checkToken();
    public native void clearToken();
    public native String deviceSignature();
    public native String envGet(String key);
    public native void finish();
    public native void finishTo(String stage);
    public native void finishWithReturnValue(String value);
    public native String getAppInfo();
    public native String getDNS(String cloudSite);
    public native String getEnvKeys();
    public native String getMappedFileUrl(String file);
    public native String getMappedUrl(String apiPath);
    public native String getParam(String key);
    public native String getRegistryString(String key);
    public native String getReturnValue();
    public native String getTimestamp();
    public native String getTokenClaimKeys();
    public native String getTokenClaimString(String key);
    public native long handleGray(String stage);
    public native long handleQRCode(String rawData);
    public native String hashSHA256(String message);
    public native long isDebugBuild();
    public native long isStageAvailable(String stage);
    public native void launchStage(String stage);
    public native String navigationGetCurrent();
    public native void next();
    public native String proxyGetAddress();
    public native String proxyGetHost();
    public native long proxyGetPort();
    public native void recordEvent(String key, String data);
    public native long refreshCentral();
    public native long refreshRepo(String repoName);
    /**
     * Takes a CustomEncryptioner implementation together with a long, and passes both to the
     * native side.
     */
    public native long registryCustomEncryption(CustomEncryptioner impl, long enc);
    public native void reload();
    public native void replaceStage(String newStage);
    public native String secureGetString(String key);
    public native void secureSetString(String key, String value);
    public native String sessionGetString(String key);
    public native void sessionSetString(String key, String value);
    public native void setTimestamp(String timestamp);
    public native long setToken(String token);
    public native void shutdown();
    public native void switchEnv(String env);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Context)) {
            return false;
        }
        Context that = (Context)o;
        
        // Workers are compared with ServiceWorker.equals, and null matches only null; the same
        // rule applies to extra.
        ServiceWorker thisWorker = this.getWorker();
        ServiceWorker thatWorker = that.getWorker();
        if (thisWorker == null) {
            if (thatWorker != null)
                return false;
        } else if (!thisWorker.equals(thatWorker))
            return false;
        
        String thisExtra = this.getExtra();
        String thatExtra = that.getExtra();
        if (thisExtra == null) {
            if (thatExtra != null)
                return false;
        } else if (!thisExtra.equals(thatExtra))
            return false;
        
        return true;
    }
    
    @Override public int hashCode() {
        // Arrays.hashCode counts a null element as 0, so with both fields null the result is 31 *
        // (31 * 1 + 0) + 0 = 961.
        return Arrays.hashCode(new Object[] {getWorker(), getExtra()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Context").append("{");
        b.append("Worker:").append(getWorker()).append(",");
        b.append("Extra:").append(getExtra()).append(",");
        return b.append("}").toString();
    }
}
