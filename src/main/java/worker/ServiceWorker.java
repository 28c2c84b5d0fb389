/*
 * Proxies a native service worker built from an Environ. The same object is passed into Repo,
 * SecureStore and the Worker factories. Its native methods cover environment, session and secure
 * string storage, stage routing and finishing, proxy address lookup, repository and central
 * refresh, lifecycle events and custom encryption registration. Several results that look like
 * flags or counts come back as long rather than boolean or int.
 */
package worker;

import go.Seq;

import java.util.Arrays;

public final class ServiceWorker implements Seq.Proxy {
  static { Worker.touch(); }
  
  private final int refnum;
  
  @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
  }
  
  /**
   * Asks the native side to build a worker from the given Environ. It then registers this proxy
   * with Seq under the returned number, which ties the native object's lifetime to this Java
   * object.
   */
  public ServiceWorker(Environ e) {
    this.refnum = __NewServiceWorker(e);
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __NewServiceWorker(Environ e);
  
  /**
   * Wraps a number the native side already holds, with no new native worker created.
   */
  ServiceWorker(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }
  
  public native long cancelCustomEncryption();
  
  public native void deviceRecord();
  
  public native String envGet(String variable);
  
  public native void envSet(String variable, String value);
  
  public native void fatalError(String err, String details);
  
  public native void finish();
  
  public native void finishTo(String route);
  
  public native void finishWithReturnValue(String value);
  
  public native String getAuthToken();
  
  public native String getCentralString(String key);
  
  public native String getDNS(String url);
  
  public native String getMappedUrl(String url);
  
  public native String getReturnValue();
  
  public native void handleGray(String repoName, long refreshType);
  
  public native long isDebugBuild();
  
  public native void launchStage(String route);
  
  public native long navigationGetDepth();
  
  public native String proxyGetAddress();
  
  public native String proxyGetHost();
  
  public native long proxyGetPort();
  
  public native long refreshCentral();
  
  public native long refreshRepo(String route);
  
  /**
   * The encryptioner object is handed to the native side along with a type code. Both this method
   * and cancelCustomEncryption report back a long.
   */
  public native long registryCustomEncryption(CustomEncryptioner encryption, long encryptionType);
  
  public native void reload();
  
  public native void replaceStage(String route);
  
  public native ApiResponse resourceApi(String url, String method, String body, String headerJson, boolean needRedirect);
  
  public native void restartApp();
  
  public native String secureGetString(String key);
  
  public native void secureSetString(String key, String value);
  
  public native String sessionGetString(String key);
  
  public native void sessionSetString(String key, String value);
  
  public native void shutdown();
  
  public native void startup();
  
  public native void willSleep();
  
  public native void willWakeup();
  
  /**
   * All ServiceWorker instances compare equal and share one hash, because refnum takes no part in
   * either.
   */
  @Override public boolean equals(Object o) {
      if (o == null || !(o instanceof ServiceWorker)) {
          return false;
      }
      ServiceWorker that = (ServiceWorker)o;
    
      return true;
  }
  
  @Override public int hashCode() {
      return java.util.Arrays.hashCode(new Object[] {});
  }
  
  @Override public String toString() {
      StringBuilder b = new StringBuilder();
      b.append("ServiceWorker").append("{");
      return b.append("}").toString();
  }
}
