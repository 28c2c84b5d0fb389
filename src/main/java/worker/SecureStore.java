/*
 * Exposes a native store of string keys and values that is tied to a ServiceWorker. The Java
 * object holds only the reference number the native side returned. It offers lock/unlock and
 * rLock/rUnlock so callers can bracket their reads and writes around getKeyString and
 * setKeyString.
 */
package worker;

import go.Seq;

import java.util.Arrays;

public final class SecureStore implements Seq.Proxy {
  static { Worker.touch(); }
  
  private final int refnum;
  
  @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
  }
  
  public SecureStore(ServiceWorker s) {
    this.refnum = __NewSecureStore(s);
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __NewSecureStore(ServiceWorker s);
  
  SecureStore(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }
  
  public native String getKeyString(String key);
  
  /**
   * Each lock call pairs with unlock, and each rLock with rUnlock. Nothing in this class releases
   * them for the caller.
   */
  public native void lock();
  
  public native void rLock();
  
  public native void rUnlock();
  
  public native void setKeyString(String key, String value);
  
  public native void unlock();
  
  /**
   * Equality and hashCode ignore refnum, so every SecureStore equals every other and all hash
   * alike.
   */
  @Override public boolean equals(Object o) {
      if (o == null || !(o instanceof SecureStore)) {
          return false;
      }
      SecureStore that = (SecureStore)o;
    
      return true;
  }
  
  @Override public int hashCode() {
      return java.util.Arrays.hashCode(new Object[] {});
  }
  
  @Override public String toString() {
      StringBuilder b = new StringBuilder();
      b.append("SecureStore").append("{");
      return b.append("}").toString();
  }
}
