/*
 * Stand-in for the Weex SDK (0.18.0 API): the answer of the IWXHttpAdapter.
 */
package com.taobao.weex.common;

public class WXResponse {
    public String statusCode;
    public String data;
    public byte[] originalData;
    public String errorCode;
    public String errorMsg;
}
