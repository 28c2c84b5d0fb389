/*
 * Stand-in for the Weex SDK (0.18.0 API): how a page is rendered (the stand-in renders every page
 * in one pass).
 */
package com.taobao.weex.common;

public enum WXRenderStrategy {
    APPEND_ASYNC, APPEND_ONCE
}
