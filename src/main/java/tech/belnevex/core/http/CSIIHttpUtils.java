/*
 * Starts the screens' HTTP fetches. requestGetByte runs a GET in an HttpRequestTask that answers
 * the callback with the body as a byte[], sends the stage-type header ("weex" unless the caller
 * names another), and returns the running task so the caller can cancel it.
 */
package tech.belnevex.core.http;

import java.util.HashMap;

public class CSIIHttpUtils {

    private static volatile CSIIHttpUtils instance;

    private CSIIHttpUtils() {
    }

    public static CSIIHttpUtils getInstance() {
        if (instance == null) {
            synchronized (CSIIHttpUtils.class) {
                if (instance == null) {
                    instance = new CSIIHttpUtils();
                }
            }
        }
        return instance;
    }

    public HttpRequestTask requestGetByte(String url, HttpResultCallback callback) {
        return requestGetByte(url, "weex", callback);
    }

    public HttpRequestTask requestGetByte(String url, String stageType, HttpResultCallback callback) {
        Request request = new Request();
        request.url = url;
        request.method = Request.GET;
        request.headers = new HashMap<>();
        request.headers.put("stage-type", stageType);
        // Any type other than String or Bitmap makes the task hand back the raw bytes.
        request.returnType = byte[].class.getName();
        HttpRequestTask task = new HttpRequestTask(callback);
        task.execute(request);
        return task;
    }
}
