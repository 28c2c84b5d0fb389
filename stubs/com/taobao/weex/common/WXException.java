/*
 * Stand-in for the Weex SDK (0.18.0 API): the checked exception of module and component
 * registration.
 */
package com.taobao.weex.common;

public class WXException extends Exception {
    public WXException(String message) {
        super(message);
    }
}
