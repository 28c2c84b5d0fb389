package tech.belnevex.core.utils;

import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import tech.belnevex.core.Engine;

import worker.ApiResponse;

public class CusWebViewApiUtil {
    private static final String TAG = "CusWebViewApiUtil";

    public static WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        MADPLogger.d(TAG, "NetWork::shouldInterceptRequest::url = [" + request.getUrl() + "], host = [" + request.getUrl().getHost() + "], userInfo = [" + request.getUrl().getUserInfo() + "], method = [" + request.getMethod() + "], header = [" + request.getRequestHeaders() + "]");

        WebResourceResponse webResponse = null;

        if (!MADConfig.disableLocalIntercept && !TextUtils.isEmpty(request.getUrl().toString()) && !TextUtils.isEmpty(request.getUrl().getHost()) && request.getUrl().getHost().contains("127.0.0.1")) {

            // A missing method is treated as GET. POST and other methods fall through with
            // webResponse still null.
            if (TextUtils.isEmpty(request.getMethod()) || (!TextUtils.isEmpty(request.getMethod()) && request.getMethod().toUpperCase().equals("GET"))) {
                String url = request.getUrl().toString();
                String headers = JSONObject.toJSONString(request.getRequestHeaders());
                ApiResponse response = Engine.resourceApi(url, request.getMethod(), "", headers, false);
                // Defaults to 200 when the engine code is empty or not numeric; for example, "abc"
                // throws NumberFormatException and leaves 200.
                int code = 200;
                try {
                    if (!TextUtils.isEmpty(response.getCode())) {
                        code = Integer.parseInt(response.getCode());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // Integer division groups the 3xx range, for example 302 / 100 == 3. Null hands
                // the request back to the WebView.
                if (code / 100 == 3) { // redirect
                    MADPLogger.d(TAG, "NetWork::shouldInterceptRequest needRedirect::url = [" + request.getUrl() + "] code = [" + code + "]");
                    return null;
                }
                // If header parsing throws, the empty map created here is kept.
                Map<String, String> newHeader = new HashMap<>();
                try {
                    newHeader = JSONObject.parseObject(response.getHeader(), new TypeReference<Map<String, String>>() {
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A null body gives a null stream rather than an empty one.
                InputStream isBody = null;
                if (response.getBody() != null) {
                    isBody = new ByteArrayInputStream(response.getBody());
                }
                String ext = null;
                try {
                    // The extension runs from the last dot to the end of the path and keeps the
                    // dot. "/app/main.js" gives ".js", but "/v1.2/page" gives ".2/page", which
                    // maps to the default text/html. A null path throws, is caught, and leaves ext
                    // null.
                    int i = request.getUrl().getPath().lastIndexOf(".");
                    if (i != -1) {
                        ext = request.getUrl().getPath().substring(i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Charset is fixed to UTF-8 and the reason phrase is always "OK", whatever the
                // code.
                webResponse = new WebResourceResponse(FileUtil.getMimeType(ext), "UTF-8", code, "OK", newHeader, isBody);
            }
        }
        return webResponse;
    }

}
