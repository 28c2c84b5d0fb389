/*
 * Stand-in for the Weex SDK (0.18.0 API): a request for the IWXHttpAdapter; paramMap holds the
 * headers.
 */
package com.taobao.weex.common;

import java.util.Map;

public class WXRequest {
    public Map<String, String> paramMap;
    public String url;
    public String method;
    public String body;
    /** 3000 is the default: no timeout was asked for. */
    public int timeoutMs = 3000;
}
