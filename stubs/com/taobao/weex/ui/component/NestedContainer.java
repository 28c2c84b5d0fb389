/*
 * Stand-in for the Weex SDK (0.18.0 API): a component that embeds another page (the stand-in
 * renders none).
 */
package com.taobao.weex.ui.component;

public interface NestedContainer {
}
