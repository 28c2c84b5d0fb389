/*
 * Stand-in for the Weex SDK (0.18.0 API): receives the exceptions of a page's script calls.
 */
package com.taobao.weex.adapter;

import com.taobao.weex.common.WXJSExceptionInfo;

public interface IWXJSExceptionAdapter {
    void onJSException(WXJSExceptionInfo exception);
}
