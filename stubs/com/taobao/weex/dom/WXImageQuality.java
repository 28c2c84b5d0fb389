/*
 * Stand-in for the Weex SDK (0.18.0 API): the quality an image element asks for.
 */
package com.taobao.weex.dom;

public enum WXImageQuality {
    ORIGINAL, LOW, NORMAL, HIGH, AUTO
}
