package tech.belnevex.core.weexsupport.adapter;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.adapter.IWXHttpAdapter;
import com.taobao.weex.common.WXRequest;
import com.taobao.weex.common.WXResponse;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import madp.okhttp3.Call;
import madp.okhttp3.MediaType;
import madp.okhttp3.OkHttpClient;
import madp.okhttp3.Request;
import madp.okhttp3.RequestBody;
import madp.okhttp3.Response;
import madp.okio.BufferedSink;

import tech.belnevex.core.Engine;
import tech.belnevex.core.utils.MADConfig;
import tech.belnevex.core.utils.MADPLogger;
import tech.belnevex.core.utils.SslUtils;

import worker.ApiResponse;

public class WeexOkHttpAdapter implements IWXHttpAdapter {
    private final static String TAG = "NetWorkOkHttpAdapter";

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Clamps one less than the processor count into the range 2 to 4; e.g. 8 processors give
     * min(7, 4) = 4, and 2 processors give min(1, 4) = 1, which is raised to 2.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    // The SynchronousQueue holds no task, so a bounded pool with all its threads busy would leave
    // the DiscardOldestPolicy nothing to discard; as in OkHttp's own dispatcher, each request in
    // flight gets a thread.
    private static final int MAX_POOL_SIZE = Integer.MAX_VALUE;
    /**
     * Idle threads above the core count end after this many seconds.
     */
    private static final int KEEP_ALIVE_SECONDS = 30;
    /**
     * These executor settings are read only when execute builds the pool on its first call, so
     * changing them afterwards has no effect on the running pool.
     */
    BlockingQueue<Runnable> workQueue = new SynchronousQueue<Runnable>();
    ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "AdvacnedAsyncTask #" + counter.getAndIncrement());
        }
    };

    RejectedExecutionHandler rejectedHandler = new ThreadPoolExecutor.DiscardOldestPolicy();

    private ExecutorService executor;

    /**
     * Builds the pool on first use and keeps it for the adapter's lifetime; the background work of
     * both routes goes through here.
     */
    private void execute(Runnable runnable) {
        if (executor == null) {
            executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                    workQueue, threadFactory, rejectedHandler);
        }
        executor.execute(runnable);
    }

    // the auth token must not reach the log
    private static String maskHeader(String key, String value) {
        // The key match ignores case, so "x-authtoken-local" is masked too; other values pass
        // through unchanged.
        return "X-AuthToken-Local".equalsIgnoreCase(key) ? "***" : value;
    }

    /**
     * Mutates the caller's WXRequest in place before choosing a route: the header map may be
     * created, the token set or removed, and "stage-type" added.
     */
    @Override
    public void sendRequest(final WXRequest request, final OnHttpListener listener) {
        MADPLogger.d(TAG + "::sendRequest拦截 url=" + request.url + " ,method=" + request.method+ " ,body=" + request.body + " ,timeoutMs:" + request.timeoutMs);

        // Later steps, including the JSON serialization on the API route, read and write paramMap,
        // so it must exist.
        if (request.paramMap == null) {
            request.paramMap = new HashMap<String, String>();
        }
        // host stays null for an empty URL or one that Uri.parse cannot handle, and such a request
        // then counts as non-local and goes the direct route.
        String host = null;
        if (!TextUtils.isEmpty(request.url)) {
            try {
                host = Uri.parse(request.url).getHost();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The token is put only for the loopback host; for any other host, a caller-supplied value
        // under this exact key is removed so it is not sent on.
        if ("127.0.0.1".equals(host)) {
            String token = Engine.getAuthToken();
            request.paramMap.put("X-AuthToken-Local", token);
        } else {
            request.paramMap.remove("X-AuthToken-Local");
        }
        // 添加标题
        request.paramMap.put("stage-type", "weex");
        // Only the exact key "User-Agent" is found; its value is copied under "user-agent" as
        // well, so the map then holds both keys.
        String UAstring = null;
        for (Map.Entry<String, String> entry : request.paramMap.entrySet()) {
            MADPLogger.d(TAG + "::header: " + entry.getKey() + ": " + maskHeader(entry.getKey(), entry.getValue()));
            if ("User-Agent".equals(entry.getKey())) {
                UAstring = entry.getValue();
            }
        }

        if (!TextUtils.isEmpty(UAstring)) {
            request.paramMap.put("user-agent", UAstring);
        }

        MADPLogger.d(TAG + "::sendRequest拦截 url=" + request.url + " , host =" + host);

        // The token is added for loopback even with debugging on; in that case the request still
        // travels over OkHttp to 127.0.0.1.
        if (!MADConfig.debugEnabled && !TextUtils.isEmpty(host) && "127.0.0.1".equals(host)) {
            sendRequestByApi(request, listener);
        } else {
            sendRequestDirect(request, listener);
        }
    }

    /**
     * onHttpStart runs on the caller's thread; the worker call and every later callback run on a
     * pool thread.
     */
    private void sendRequestByApi(final WXRequest request, final OnHttpListener listener) {
        MADPLogger.d(TAG, "request by api");
        if (listener != null) {
            listener.onHttpStart();
        }
        execute(new Runnable() {
            @Override
            public void run() {
                // Round-trips the header map through JSON to get a JSONObject whose text,
                // jo.toString(), is passed to the engine as the request headers.
                String requestString = JSONObject.toJSONString(request.paramMap);
                JSONObject jo = JSONObject.parseObject(requestString);
                // The mask goes into a clone so that jo, which is sent, keeps the real token.
                JSONObject logged = (JSONObject) jo.clone();
                if (logged.containsKey("X-AuthToken-Local")) {
                    logged.put("X-AuthToken-Local", "***");
                }
                MADPLogger.d(TAG, "::sendRequest拦截 requestString=" + logged.toString());
                ApiResponse response = Engine.resourceApi(request.url, request.method, request.body, jo.toString(), true);
                if (response != null) {
                    WXResponse wxResponse = new WXResponse();
                    wxResponse.statusCode = response.getCode();
                    wxResponse.originalData = response.getBody();
                    Map<String, List<String>> header = new TreeMap<>();
                    try {
                        // Expects a JSON object whose values are arrays of strings; e.g.
                        // {"Content-Type":["text/html"]} becomes "content-type" -> ["text/html"].
                        // Keys are lowercased and kept sorted by the TreeMap, and null array
                        // elements are skipped.
                        Map<String, Object> headerMap = JSONObject.parseObject(response.getHeader());
                        for (Map.Entry<String, Object> headerInfo : headerMap.entrySet()) {
                            List<String> jsonArrarValue = new ArrayList<>();
                            JSONArray jsonarray = JSONArray.parseArray(headerInfo.getValue().toString());
                            if (jsonarray != null) {
                                for (Object obj : jsonarray) {
                                    if (obj != null) {
                                        jsonArrarValue.add(obj.toString());
                                    }
                                }
                                // An empty array makes getString(0) throw, which the catch below
                                // turns into a failed finish.
                                MADPLogger.d(TAG, "response拦截：url [" + request.url + "],key:: [" + headerInfo.getKey() + "],jsonArrarValue:: [" + jsonarray.getString(0) + "]");
                            }
                            header.put(headerInfo.getKey().toString().toLowerCase(Locale.US), jsonArrarValue);
                            MADPLogger.d(TAG, "response拦截：url " + request.url + "]," + headerInfo.getKey().toString() + " : " + headerInfo.getValue().toString());
                        }
                    } catch (RuntimeException e) {
                        // an unreadable header still finishes the request, as a failure
                        finishWithError(listener, "response header unreadable: " + e);
                        return;
                    }
                    MADPLogger.d(TAG, "response拦截：url [" + request.url + "],statusCode [" + response.getCode() + "],originalData [" + response.getBody() + "],header [" + response.getHeader() + "]");
                    if (listener != null) {
                        // A code that is not a number is passed to onHeadersReceived as 0, while
                        // wxResponse keeps the original string.
                        int statusCode = 0;
                        try {
                            statusCode = Integer.valueOf(response.getCode());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        listener.onHeadersReceived(statusCode, header);
                        listener.onHttpFinish(wxResponse);
                    }
                } else {
                    // no worker to answer: the request still finishes, as a failure
                    finishWithError(listener, "no response from the worker");
                }
            }
        });
    }

    // a failed request finishes as sendRequestDirect's do: status and error code "-1"
    private static void finishWithError(OnHttpListener listener, String message) {
        // With no listener nothing happens. onHeadersReceived is not called here, so the listener
        // sees only the finish.
        if (listener != null) {
            WXResponse response = new WXResponse();
            response.statusCode = "-1";
            response.errorCode = "-1";
            response.errorMsg = message;
            listener.onHttpFinish(response);
        }
    }

    /**
     * On success the header callback and the hook come first, then the body is read. A 2xx body
     * becomes originalData through the hook's stream, and any other body becomes errorMsg, read
     * straight from the response.
     */
    private void sendRequestDirect(final WXRequest request, final OnHttpListener listener) {
        MADPLogger.d(TAG, "request by port");
        if (listener != null) {
            listener.onHttpStart();
        }
        execute(new Runnable() {
            @Override
            public void run() {
                WXResponse response = new WXResponse();
                // One hook is fetched per request and used for its notification, its stream
                // wrapping and its error report.
                final ResponseHook hook = onResponseReceived();
                Call realCall = null;
                Response okResponse = null;
                try {
                    realCall = buildCall(request, listener);
                    okResponse = realCall.execute();
                    final Map<String, List<String>> headers = okResponse.headers().toMultimap();
                    final int statusCode = okResponse.code();
                    if (listener != null) {
                        listener.onHeadersReceived(statusCode, headers);
                    }
                    hook.onResponseReceived();
                    response.statusCode = String.valueOf(statusCode);
                    if (statusCode >= 200 && statusCode <= 299) {
                        InputStream is = hook.wrapStream(okResponse.body().byteStream());
                        response.originalData = readBytes(is, listener);
                    } else {
                        response.errorMsg = readString(okResponse.body().byteStream(), listener);
                    }
                    if (listener != null) {
                        listener.onHttpFinish(response);
                    }

                } catch (IllegalArgumentException | IOException e) {
                    e.printStackTrace();
                    response.statusCode = "-1";
                    response.errorCode = "-1";
                    response.errorMsg = e.getMessage();
                    if (listener != null) {
                        listener.onHttpFinish(response);
                    }
                    if (e instanceof IOException) {
                        hook.onError((IOException) e);
                    }
                    MADPLogger.d(TAG, "executed IOException:" + e);
                } finally {
                    // releases the connection whether or not the body was read to its end
                    if (okResponse != null) {
                        okResponse.close();
                    }
                }
            }
        });


    }

    /**
     * Builds a fresh OkHttpClient for each call, so timeouts and SSL settings apply to this
     * request alone; headers come from paramMap and the body from request.body.
     */
    private Call buildCall(WXRequest request, final OnHttpListener listener) throws IOException {
        URL url = new URL(request.url);
        OkHttpClient.Builder clientBuilder = null;
        clientBuilder = createClientBuilder(url);
        MADPLogger.d(TAG + "::openConnection Proxy Address=" + request.url);
        // A timeout of exactly 3000 ms sets all three timeouts to 0, which OkHttp treats as no
        // timeout; any other value is used as given for connect, read and write.
        if (request.timeoutMs == 3000) {
            clientBuilder.connectTimeout(0, TimeUnit.MILLISECONDS);
            clientBuilder.readTimeout(0, TimeUnit.MILLISECONDS);
            clientBuilder.writeTimeout(0, TimeUnit.MILLISECONDS);
        } else {
            clientBuilder.connectTimeout(request.timeoutMs, TimeUnit.MILLISECONDS);
            clientBuilder.readTimeout(request.timeoutMs, TimeUnit.MILLISECONDS);
            clientBuilder.writeTimeout(request.timeoutMs, TimeUnit.MILLISECONDS);
        }
        OkHttpClient httpClient = clientBuilder.build();

        Request.Builder requestBuilder = new Request.Builder().url(request.url);
        // Default body type, used unless a header key equal to "content-type" (ignoring case)
        // replaces it. MediaType.parse gives null for text it cannot parse, and the body is then
        // created with no type.
        MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded");

        MADPLogger.d(TAG, "mediaTypeJson = [" + mediaType + "]");
        if (request.paramMap != null) {
            Set<String> keySet = request.paramMap.keySet();
            for (String key : keySet) {
                MADPLogger.d(TAG, "request.paramMap." + key + "=[" + maskHeader(key, request.paramMap.get(key)) + "]");
                requestBuilder.addHeader(key, request.paramMap.get(key));
                if (key.toLowerCase().equals("content-type")) {
                    mediaType = MediaType.parse(request.paramMap.get(key));
                    MADPLogger.d(TAG, "mediaTypeJson set value [" + mediaType + "]");
                }
            }
            try {
                // This lookup is case-sensitive, so a caller key "accept" does not stop the
                // default "Accept" header from being added as well.
                if (TextUtils.isEmpty(request.paramMap.get("Accept"))) {
                    requestBuilder.addHeader("Accept", "text/xml,application/json");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        MADPLogger.d(TAG, "mediaTypeJson = [" + mediaType + "]");
        RequestBody body = null;
        if (request.body == null) {
            body = null;
        } else {
            body = RequestBody.create(mediaType, request.body);
        }
        // OkHttp refuses these methods without a body, so an empty one of the chosen type is
        // supplied when request.body is null.
        if ("POST".equals(request.method) || "PUT".equals(request.method) || "PATCH".equals(request.method)) {
            if (body == null) {
                final MediaType finalMediaType = mediaType;
                body = new RequestBody() {
                    @Override
                    public MediaType contentType() {
                        return finalMediaType;
                    }

                    @Override
                    public void writeTo(BufferedSink sink) throws IOException {

                    }
                };
            }
            if (listener != null) {
                listener.onHttpUploadProgress(0);
            }
            requestBuilder.method(request.method, body);
        } else {
            // Other methods keep their body; OkHttp rejects a body on GET or HEAD with
            // IllegalArgumentException, which the caller reports as a -1 failure. An empty method
            // becomes a plain GET.
            if (!TextUtils.isEmpty(request.method)) {
                requestBuilder.method(request.method, body);
            } else {
                requestBuilder.method("GET", null);
            }
        }


        Request newRequest = requestBuilder.build();
        return httpClient.newCall(newRequest);
    }

    /**
     * Copies the stream in 2048-byte chunks and reports the running total after each; e.g. a
     * 5000-byte body reports 2048, 4096 and 5000. A null stream gives null data.
     */
    private byte[] readBytes(InputStream is, OnHttpListener listener) throws IOException {
        if (is == null) {
            return null;
        }
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        int count = 0;
        byte[] buffer = new byte[2048];
        int len = -1;
        while ((len = is.read(buffer, 0, buffer.length)) != -1) {
            outStream.write(buffer, 0, len);
            count += len;
            if (listener != null) {
                listener.onHttpResponseProgress(count);
            }
        }
        outStream.flush();
        return outStream.toByteArray();
    }

    /**
     * Decodes with the platform default charset and reports the number of characters read so far,
     * not bytes; the reader is closed once the stream ends.
     */
    private String readString(InputStream is, OnHttpListener listener) throws IOException {
        if (is == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        char[] buffer = new char[2048];
        int len = -1;
        while ((len = br.read(buffer)) != -1) {
            sb.append(buffer, 0, len);
            if (listener != null) {
                listener.onHttpResponseProgress(sb.length());
            }
        }
        br.close();
        return sb.toString();
    }

    /**
     * Subclasses can override this to configure the client; buildCall still sets the timeouts on
     * whatever builder is returned.
     */
    protected OkHttpClient.Builder createClientBuilder(URL url) throws IOException {
        MADPLogger.d(TAG + "::url:" + url);
        OkHttpClient.Builder clientBuilder = null;
        clientBuilder = new OkHttpClient.Builder();
        // https 可以访问
        if (url.getProtocol().toLowerCase().equals("https")) {
            if (url.getHost() != null && url.getHost().equals("127.0.0.1")) {
                try {
                    SslUtils.ignoreSsl(clientBuilder);
                } catch (Exception e) {
                    throw new IOException(e.getMessage());
                }
            }

        }
        return clientBuilder;
    }

    private static final ResponseHook NO_OP_HOOK = new NoOpResponseHook();

    /**
     * Called once for each direct request; subclasses can return their own hook, while this one
     * hands out a single shared no-op instance.
     */
    @NonNull
    public ResponseHook onResponseReceived() {
        return NO_OP_HOOK;
    }

    /**
     * Has no state, so one instance serves all threads; it passes the stream through unchanged.
     */
    private static class NoOpResponseHook implements ResponseHook {
        @Override
        public void setConnectionOptions(HttpURLConnection connection, @Nullable String method) {
        }

        @Override
        public void onResponseReceived() {
        }

        @Override
        public InputStream wrapStream(@Nullable InputStream is) {
            return is;
        }

        @Override
        public void onError(IOException e) {
        }
    }

    public interface ResponseHook {

            /**
             * Implementations can modify the connection prior to request.
             */
            void setConnectionOptions(HttpURLConnection connection, @Nullable String Method);

            /**
             * Called after a response is received.
             */
            void onResponseReceived();

            /**
             * Implementations may wrap the input stream.
             */
            InputStream wrapStream(@Nullable InputStream is);

            /**
             * Implementations may interact with the IOException encountered
             *
             * @param exception The {@link IOException} encountered
             */
            void onError(IOException exception);
    }
}
