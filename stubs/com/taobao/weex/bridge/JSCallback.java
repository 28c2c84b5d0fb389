/*
 * Stand-in for the Weex SDK (0.18.0 API): a page's callback handed to a module method.
 */
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
