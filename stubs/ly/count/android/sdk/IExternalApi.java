/*
 * Stand-in for the IExternalApi of the modified Countly client the SDK calls: the hooks an app binds
 * so that the client can encrypt what it reports.
 */
package ly.count.android.sdk;

public interface IExternalApi {

    boolean enableEncryptMode();

    String encrypt(String content);
}
