/*
 * Holds the package-wide native entry points. Its static initializer loads the shared Seq runtime
 * and then this package's native side. Every other class here calls touch from its own static
 * block, so this setup happens before any of them is used. The static methods include factories
 * that return proxies for Repo, SecureStore, ServiceWorker and other native objects. Others handle
 * asset extraction, zipping, string and byte conversion, and encryption.
 */
package worker;

import go.Seq;

public abstract class Worker {
  /**
   * Two proxy type codes, 0 and 1, kept as plain long constants.
   */
  public static final long ProxyTypeTransactional = 0L;
  
  public static final long ProxyTypeResource = 1L;
  
  static {
    // Seq.touch comes before _init, so the shared runtime is in place before this package's native
    // initialization runs.
    Seq.touch();
    _init();
  }
  
  /**
   * Stands for a CustomEncryptioner that lives on the native side. Calling encryption or
   * decryption on it goes back across the boundary through its reference number.
   */
  private static final class proxyCustomEncryptioner implements Seq.Proxy, CustomEncryptioner {
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    proxyCustomEncryptioner(int refnum) {
      this.refnum = refnum;
      Seq.trackGoRef(refnum, this);
    }
    
    public native byte[] decryption(byte[] bytes);
    
    public native byte[] encryption(byte[] bytes);
  }
  private Worker() {}  // uninstantiable
  
  // touch is called from other bound packages to initialize this package
  public static void touch() {}
  
  private static native void _init();
  
  public static native String aesDecrypt(String ciphertext);
  
  public static native String aesEncrypt(String plaintext);
  
  public static native boolean algSupport(String alg);
  
  /**
   * asset declares Exception for a failed lookup, whereas mustAsset declares no checked exception.
   */
  public static native byte[] asset(String asset) throws Exception;
  
  public static native String byteToStr(byte[] byte_);
  
  public static native byte[] decrypter(String algorithm, String secret, byte[] cipherBytes);
  
  public static native byte[] encrypter(String algorithm, String secret, byte[] clearBytes);
  
  public static native Event eventGet();
  
  public static native long getFreePort();
  
  public static native String getVersionFileName(String packageName);
  
  public static native byte[] mustAsset(String asset);
  
  public static native Central newCentral(String url, ServiceWorker worker);
  
  public static native Cloud newCloud(ServiceWorker worker);
  
  public static native DeviceStore newDeviceStore(ServiceWorker worker);
  
  public static native Environ newEnviron();
  
  public static native OEM newOEM();
  
  public static native Proxy newProxy(String start_port, String end_port, ServiceWorker sw);
  
  public static native Registry newRegistry(ServiceWorker worker);
  
  /**
   * Takes its strings in a different order from the Repo constructor, so arguments must follow
   * this signature.
   */
  public static native Repo newRepo(String path, String repoName, String urls, String url2, String pass, String retryNetwork, String user, ServiceWorker sw);
  
  public static native SecureStore newSecureStore(ServiceWorker worker);
  
  public static native ServiceWorker newServiceWorker(Environ env);
  
  public static native void restoreAsset(String path, String asset) throws Exception;
  
  public static native void restoreAssets(String dir, String prefix) throws Exception;
  
  public static native byte[] strToByte(String str);
  
  public static native void zip(String resource, String dest, String modDir) throws Exception;
}
