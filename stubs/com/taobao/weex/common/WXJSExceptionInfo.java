/*
 * Stand-in for the Weex SDK (0.18.0 API): one failed script call of a page, handed to the
 * IWXJSExceptionAdapter.
 */
package com.taobao.weex.common;

public class WXJSExceptionInfo {
    private final String bundleUrl;
    private final String function;
    private final String exception;

    public WXJSExceptionInfo(String bundleUrl, String function, String exception) {
        this.bundleUrl = bundleUrl;
        this.function = function;
        this.exception = exception;
    }

    public String getBundleUrl() {
        return bundleUrl;
    }

    public String getFunction() {
        return function;
    }

    public String getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "WXJSExceptionInfo{bundleUrl=" + bundleUrl + ", function=" + function + ", exception=" + exception + "}";
    }
}
