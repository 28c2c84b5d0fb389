/*
 * Runs one Request off the main thread and hands the outcome to an HttpResultCallback on the main
 * thread. doInBackground chooses a transport: requestNative passes the call to Engine.resourceApi
 * with the headers serialised as JSON, and requestNetWork uses HttpURLConnection. Both fill a
 * ResponseBean with a code, a body shaped by Request.returnType (String, Bitmap or raw bytes), or
 * a Throwable. Negative codes mark empty params (-90), an exception or a null body (-100) and
 * cancellation (-101). onPostExecute sends code 200 to onResponse and any other code to
 * onException.
 */
package tech.belnevex.core.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import tech.belnevex.core.Engine;
import tech.belnevex.core.utils.MADConfig;
import tech.belnevex.core.utils.MADPLogger;
import tech.belnevex.core.utils.SslUtils;

import worker.ApiResponse;

public class HttpRequestTask extends AsyncTask<Request, Void, ResponseBean> {

    /**
     * May be null, in which case the result is dropped.
     */
    private HttpResultCallback resultCallback;
    private static final String TAG = "MADP HTTP";

    public HttpRequestTask(HttpResultCallback httpResultCallback) {
        this.resultCallback = httpResultCallback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ResponseBean doInBackground(Request... params) {
        // debug is open, call remote api by http method
        Request request = params[0];
        String url = null;
        if (request != null) url = request.url;

        if (MADConfig.debugEnabled || TextUtils.isEmpty(url)
                || (!url.startsWith("https://127.0.0.1") && !url.startsWith("http://127.0.0.1")))
            return requestNetWork(params);
        else
            return requestNative(params);
    }

    private ResponseBean requestNative(Request... params) {
        ResponseBean bean = new ResponseBean();

        if (params == null || params.length == 0) {
            bean.setCode(-90);
            bean.setThrowable(new Throwable("params can not be empty"));
            return bean;
        }
        Request request = params[0];
        String url = request.url;
        MADPLogger.d(TAG, "request by api url = " + url);
        String method = request.method;
        String returnType = request.returnType;

        // Stays empty for a plain Request that is neither a JsonRequest nor a FormRequest.
        String param = "";
        if (request instanceof JsonRequest) {
            // request.headers must be non-null here; the Content-Type and token entries are
            // written into the caller's Request and remain there after the call.
            request.headers.put("Content-Type", "application/json; charset=UTF-8");
            param = ((JsonRequest) request).param;
        } else if (request instanceof FormRequest) {
            request.headers.put("Content-Type", "application/x-www-form-urlencoded");
            Map<String, String> fields = ((FormRequest) request).param;
            if (fields != null)
                param = formBody(fields);
        }

        request.headers.put("X-AuthToken-Local", Engine.getAuthToken());
        // The whole header map, including the local auth token, is passed to resourceApi as one
        // JSON string.
        String headerStr = JSONObject.toJSONString(request.headers);

        try {
            ApiResponse response = Engine.resourceApi(url, method, param, headerStr, true);

            // An empty response code is treated as 200, and a non-numeric one is printed and left
            // at 200; "404" becomes 404 and ends in "network issue".
            int code = 200;
            try {
                if (!TextUtils.isEmpty(response.getCode())) {
                    code = Integer.parseInt(response.getCode());
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            bean.setCode(code);
            if (code == 200) {
                // returnType is compared with fully qualified class names, e.g. java.lang.String.
                if (!TextUtils.isEmpty(returnType) && returnType.equals(String.class.getName())) {
                    if (response.getBody() != null) {
                        String responseString = new String(response.getBody());
                        bean.setResponseBody(responseString);

                        MADPLogger.d(TAG, "request end result ----" + responseString);
                    } else {
                        bean.setCode(-100);
                        bean.setThrowable(new Throwable("body is null"));
                    }
                } else if (!TextUtils.isEmpty(returnType) && returnType.equals(Bitmap.class.getName())) {
                    if (response.getBody() != null) {
                        // decodeByteArray returns null for bytes it cannot decode, leaving code
                        // 200 with a null body.
                        Bitmap res = BitmapFactory.decodeByteArray(response.getBody(), 0, response.getBody().length);
                        bean.setResponseBody(res);

                        MADPLogger.d(TAG, "request end result ----bitmap object:" + res);
                    } else {
                        bean.setCode(-100);
                        bean.setThrowable(new Throwable("body is null"));
                    }
                } else {
                    // Any other or empty returnType gives the raw byte array, which can be null
                    // while the code stays 200.
                    bean.setResponseBody(response.getBody());

                    MADPLogger.d(TAG, "request end result ----bytes object:" + response.getBody() + " length=" + (response.getBody() != null ? response.getBody().length : null));
                }
            } else {
                bean.setThrowable(new Throwable("network issue"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            bean.setCode(-100);
            // Only the exception's cause is kept; when there is none, a generic Throwable replaces
            // the exception itself.
            bean.setThrowable(e.getCause() == null ? new Throwable("unknown network error") : e.getCause());
        }

        // Cancellation overrides any earlier code and body, even a successful one.
        if (this.isCancelled()) {
            bean.setCode(-101);
            bean.setThrowable(new Throwable("task is cancelled"));
        }
        return bean;
    }

    private ResponseBean requestNetWork(Request... params) {
        ResponseBean bean = new ResponseBean();

        if (params == null || params.length == 0) {
            bean.setCode(-90);
            bean.setThrowable(new Throwable("params can not be empty"));
            return bean;
        }
        Request request = params[0];
        String url = request.url;
        MADPLogger.d(TAG, "request by requestNetWork url = " + url);
        String method = request.method;
        String returnType = request.returnType;
        Map<String, String> headers = request.headers;

        HttpURLConnection conn = null;
        try {
            URL requestUrl = new URL(url);
            conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setRequestMethod(method);
            // A GET sends no body: with output enabled the connection would turn it into a POST.
            conn.setDoOutput(!Request.GET.equals(method));
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // Fails after 5 s when no connection can be made, or after 15 s without data while
            // reading.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(15000);

            // Caller headers are applied first, so the Content-Type and token set below replace
            // any value the caller gave under the same names.
            if (headers != null)
                for (Map.Entry<String, String> entry : headers.entrySet())
                    conn.setRequestProperty(entry.getKey(), entry.getValue());

            if ("127.0.0.1".equals(requestUrl.getHost())) {
                try {
                    SslUtils.ignoreSsl(conn);
                    conn.setRequestProperty("X-AuthToken-Local", Engine.getAuthToken());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String param = null;
            if (request instanceof JsonRequest) {
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                param = ((JsonRequest) request).param;
            } else if (request instanceof FormRequest) {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                Map<String, String> fields = ((FormRequest) request).param;
                if (fields != null)
                    param = formBody(fields);
            }

            // A plain Request leaves param null, so no body is written.
            if (!TextUtils.isEmpty(param)) {
                byte[] data = param.getBytes();
                // The byte count, not the character count, goes into Content-Length; getBytes uses
                // the platform default charset.
                conn.setRequestProperty("Content-Length", String.valueOf(data.length));
                OutputStream outputStream = conn.getOutputStream();
                outputStream.write(data);
                outputStream.flush();
                outputStream.close();
            }

            MADPLogger.d(TAG, "request end url ----" + url);
            MADPLogger.d(TAG, "request end method ----" + method);

            // Reading the code sends the request and waits for the status line.
            int code = conn.getResponseCode();
            bean.setCode(code);
            // Only exactly 200 counts as success; 201 or 204 end in onException with "network
            // issue".
            if (code == 200) {
                if (!TextUtils.isEmpty(returnType) && returnType.equals(String.class.getName())) {
                    InputStream inputStream = conn.getInputStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader reader = new BufferedReader(inputStreamReader);
                    StringBuilder sb = new StringBuilder();

                    // The text is read in 2048-char chunks, decoded with the platform default
                    // charset.
                    char[] temp = new char[2048];
                    int read;
                    while ((read = reader.read(temp)) != -1)
                        sb.append(temp, 0, read);

                    reader.close();
                    inputStreamReader.close();
                    inputStream.close();
                    conn.disconnect();
                    bean.setResponseBody(sb.toString());

                    MADPLogger.d(TAG, "request end result ----" + sb.toString());
                } else if (!TextUtils.isEmpty(returnType) && returnType.equals(Bitmap.class.getName())) {
                    InputStream inputStream = conn.getInputStream();
                    // decodeStream returns null when the stream is not a decodable image.
                    Bitmap res = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    conn.disconnect();
                    bean.setResponseBody(res);

                    MADPLogger.d(TAG, "request end result ----bitmap object:" + res);
                } else {
                    InputStream inputStream = conn.getInputStream();
                    byte[] responseByte = readInputStreamAsBytes(inputStream);

                    inputStream.close();
                    conn.disconnect();
                    bean.setResponseBody(responseByte);

                    MADPLogger.d(TAG, "request end result ----bytes object:" + responseByte + " length=" + (responseByte != null ? responseByte.length : null));
                }
            } else {
                bean.setThrowable(new Throwable("network issue"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            bean.setCode(-100);
            bean.setThrowable(e.getCause() == null ? new Throwable("unknown network error") : e.getCause());
        } finally {
            // Releases the connection on every path, including a non-200 code and a failed read.
            if (conn != null)
                conn.disconnect();
        }

        if (this.isCancelled()) {
            bean.setCode(-101);
            bean.setThrowable(new Throwable("task is cancelled"));
        }

        return bean;
    }

    @Override
    protected void onPostExecute(ResponseBean responseBean) {
        super.onPostExecute(responseBean);

        // Code 200 goes to onResponse and every other code to onException; nothing is sent after
        // cancellation.
        int code = responseBean.getCode();
        if (code == 200) {
            if (resultCallback != null && !this.isCancelled()) {
                resultCallback.onResponse(responseBean.getResponseBody());
            }
        } else {
            if (resultCallback != null && !this.isCancelled()) {
                resultCallback.onException(code, responseBean.getThrowable());
            }
        }
    }

    // Form fields as an application/x-www-form-urlencoded body: encoded key=value pairs joined by '&'.
    private static String formBody(Map<String, String> fields) {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (body.length() > 0)
                body.append('&');
            // For example, a map holding a=1 and b=x y gives a=1&b=x%20y; the pair order follows
            // the map's iteration order.
            body.append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(entry.getValue()));
        }
        return body.toString();
    }

    private byte[] readInputStreamAsBytes(InputStream in) throws IOException {
        byte[] data = null;
        // A null stream gives a null result rather than an empty array.
        if (in == null) {
            return data;
        }

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        int total = 0;
        byte[] buffer = new byte[2048];
        int len;

        // Reads in 2048-byte chunks until end of stream and returns everything as one array.
        while ((len = in.read(buffer, 0, buffer.length)) != -1) {
            outStream.write(buffer, 0, len);
            total += len;
        }
        outStream.flush();
        data = outStream.toByteArray();
        return data;
    }
}
