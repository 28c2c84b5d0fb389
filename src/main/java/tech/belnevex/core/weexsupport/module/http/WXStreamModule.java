/*
 * The page's "stream" module. fetch sends the request described by its options (url, method,
 * headers, body, timeout, type) through the http adapter registered with Weex, WeexOkHttpAdapter,
 * so a 127.0.0.1 URL reaches the worker, and answers the callback with status, ok, data (parsed
 * JSON when type is json or jsonp) and the response headers.
 */
package tech.belnevex.core.weexsupport.module.http;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.adapter.IWXHttpAdapter;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.common.WXRequest;
import com.taobao.weex.common.WXResponse;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tech.belnevex.core.utils.MADPLogger;

/**
 * Requests and their answers cross the Weex bridge as JSON; fetch converts the options to a
 * WXRequest and the adapter's listener converts the WXResponse back.
 */
public class WXStreamModule extends WXModule {

    /**
     * With uiThread = false, Weex does not post fetch to the UI thread; the callback is answered
     * later, from onHttpFinish, on whatever thread the adapter finishes on.
     */
    @JSMethod(uiThread = false)
    public void fetch(String options, final JSCallback callback) {
        JSONObject option = JSON.parseObject(options);
        final String type = option.getString("type");
        WXRequest request = new WXRequest();
        request.url = option.getString("url");
        // An absent or empty method becomes GET; any other is upper-cased with Locale.US, so
        // "post" becomes "POST" whatever the device locale is.
        request.method = TextUtils.isEmpty(option.getString("method")) ? "GET" : option.getString("method").toUpperCase(Locale.US);
        request.body = option.getString("body");
        // Without a "timeout" key the request keeps WXRequest's own timeout; with one, a value
        // fastjson cannot read as an int becomes 0.
        if (option.containsKey("timeout")) {
            request.timeoutMs = option.getIntValue("timeout");
        }
        // Request headers travel in paramMap, and each value is read with getString, so a numeric
        // header value of 5 is sent as "5".
        request.paramMap = new HashMap<String, String>();
        JSONObject headers = option.getJSONObject("headers");
        if (headers != null) {
            for (String key : headers.keySet()) {
                request.paramMap.put(key, headers.getString(key));
            }
        }
        MADPLogger.d("WXStreamModule::fetch url=" + request.url + " ,method=" + request.method);
        WXSDKEngine.getIWXHttpAdapter().sendRequest(request, new IWXHttpAdapter.OnHttpListener() {
            // One header object per request: onHeadersReceived fills it, and onHttpFinish places
            // this same object in the answer.
            private final JSONObject responseHeaders = new JSONObject();

            @Override
            public void onHttpStart() {
            }

            @Override
            public void onHeadersReceived(int statusCode, Map<String, List<String>> headers) {
                if (headers != null) {
                    for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                        if (entry.getKey() != null && entry.getValue() != null) {
                            // A header with several values becomes one comma-joined string, so
                            // ["a", "b"] becomes "a,b"; entries with a null key or value list are
                            // skipped.
                            responseHeaders.put(entry.getKey(), TextUtils.join(",", entry.getValue()));
                        }
                    }
                }
            }

            @Override
            public void onHttpUploadProgress(int uploadProgress) {
            }

            @Override
            public void onHttpResponseProgress(int loadedLength) {
            }

            @Override
            public void onHttpFinish(WXResponse response) {
                // A status code that is not a number leaves -1, which makes ok false and skips
                // JSON parsing.
                int status = -1;
                try {
                    status = Integer.parseInt(response.statusCode);
                } catch (NumberFormatException e) {
                    MADPLogger.d("WXStreamModule::fetch bad status " + response.statusCode);
                }
                // A 2xx body arrives as originalData; an error body or an IO error text as errorMsg.
                String body = response.originalData != null
                        ? new String(response.originalData, Charset.forName("UTF-8"))
                        : (response.errorMsg == null ? "" : response.errorMsg);
                JSONObject answer = new JSONObject();
                answer.put("status", status);
                // The 2xx range is inclusive at both ends: 200 and 299 give true, while 199 and
                // 304 give false.
                answer.put("ok", status >= 200 && status <= 299);
                answer.put("headers", responseHeaders);
                // data starts as the raw text and is only replaced for json or jsonp with a 2xx
                // status; when parsing throws, the text stays.
                answer.put("data", body);
                if (("json".equals(type) || "jsonp".equals(type)) && status >= 200 && status <= 299) {
                    try {
                        answer.put("data", JSON.parse(body));
                    } catch (Exception e) {
                        MADPLogger.d("WXStreamModule::fetch data is not JSON: " + e.getMessage());
                    }
                }
                if (callback != null) {
                    callback.invoke(answer);
                }
            }
        });
    }
}
