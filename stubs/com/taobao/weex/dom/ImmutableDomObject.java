/*
 * Stand-in for the Weex SDK (0.18.0 API): the read-only view of a page element that components get.
 */
package com.taobao.weex.dom;

import java.util.Map;

public interface ImmutableDomObject {
    WXStyle getStyles();

    Map<String, Object> getAttrs();
}
