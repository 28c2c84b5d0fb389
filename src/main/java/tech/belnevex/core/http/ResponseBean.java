/*
 * Result of one HttpRequestTask run: the HTTP code (or the task's own negative error codes), the
 * body as a String, Bitmap or byte[] by the request's returnType, and the failure cause.
 */
package tech.belnevex.core.http;

public class ResponseBean {
    private int code;
    private Object responseBody;
    private Throwable throwable;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(Object responseBody) {
        this.responseBody = responseBody;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
}
