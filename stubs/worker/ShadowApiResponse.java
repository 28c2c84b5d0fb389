/*
 * Stand-in for the native Go side of worker.ApiResponse (part of the worker stand-in described in
 * ShadowServiceWorker): a plain record; strings default to "".
 */
package worker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps the response in Java fields; string setters turn null into "", but the body stays null
 * until setBody is called with a value.
 */
@Implements(ApiResponse.class)
public class ShadowApiResponse {
    private byte[] body;
    private String header = "";
    private String code = "";
    private String contentType = "";

    @Implementation
    protected static int __New() {
        return ShadowWorker.refnum();
    }

    @Implementation
    protected byte[] getBody() {
        return body;
    }

    @Implementation
    protected void setBody(byte[] v) {
        body = v;
    }

    @Implementation
    protected String getHeader() {
        return header;
    }

    @Implementation
    protected void setHeader(String v) {
        header = ShadowServiceWorker.text(v);
    }

    @Implementation
    protected String getCode() {
        return code;
    }

    @Implementation
    protected void setCode(String v) {
        code = ShadowServiceWorker.text(v);
    }

    @Implementation
    protected String getContentType() {
        return contentType;
    }

    @Implementation
    protected void setContentType(String v) {
        contentType = ShadowServiceWorker.text(v);
    }
}
