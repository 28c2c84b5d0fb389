/*
 * Wraps a native repository object in a Java proxy. The constructor passes the connection and
 * credential strings and a ServiceWorker to the native side, and keeps the reference number it
 * gets back. Every later native call, such as getRemote or prefetch, is bound to that number.
 */
package worker;

import go.Seq;

import java.util.Arrays;

public final class Repo implements Seq.Proxy {
  static { Worker.touch(); }
  
  private final int refnum;
  
  @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
  }
  
  public Repo(String url, String path, String remote, String branch, String user, String password, String token, ServiceWorker s) {
    this.refnum = __NewRepo(url, path, remote, branch, user, password, token, s);
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __NewRepo(String url, String path, String remote, String branch, String user, String password, String token, ServiceWorker s);
  
  /**
   * Adopts a reference number that already exists instead of creating a new native object. Being
   * package-private, only code in this package can use it.
   */
  Repo(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }
  
  public native void getRemote() throws Exception;
  
  public native void prefetch(boolean check) throws Exception;
  
  /**
   * The refnum is ignored, so any two non-null Repo instances compare equal. This matches the
   * constant hashCode below.
   */
  @Override public boolean equals(Object o) {
      if (o == null || !(o instanceof Repo)) {
          return false;
      }
      Repo that = (Repo)o;
    
      return true;
  }
  
  @Override public int hashCode() {
      return java.util.Arrays.hashCode(new Object[] {});
  }
  
  @Override public String toString() {
      StringBuilder b = new StringBuilder();
      b.append("Repo").append("{");
      return b.append("}").toString();
  }
}
