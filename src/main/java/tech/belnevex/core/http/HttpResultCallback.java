/*
 * Receives a finished request: the body on code 200, otherwise code and Throwable.
 */
package tech.belnevex.core.http;

public interface HttpResultCallback {
    void onResponse(Object result);

    void onException(int code, Throwable throwable);
}
