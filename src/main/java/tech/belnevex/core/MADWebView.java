/*
 * The SDK's web view, shown by WebActivity, the Weex "web" component and the document preview.
 * Its WebViewClient answers 127.0.0.1 requests from the worker (CusWebViewApiUtil), accepts the
 * pinned certificate of the local service (SslUtils) and reports page start, finish and errors to
 * a WebViewListener; its WebChromeClient reports progress, answers geolocation prompts and opens
 * the file chooser, whose activity result comes back through handleActivityResult. Each finished
 * page gets the "context" JavaScript API: a ContextBridge forwarding to the stage's
 * ContextPool.MADContext, wrapped in a window.context object that also carries the eventAppear,
 * eventDisappear and eventBack events the screen dispatches; the listener then hears
 * onJSAPIInjected(true).
 */
package tech.belnevex.core;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;

import tech.belnevex.core.utils.CusWebViewApiUtil;
import tech.belnevex.core.utils.MADPLogger;
import tech.belnevex.core.utils.SslUtils;

/**
 * The constructor wires JavaScript, DOM storage, the bridge, both clients and the download
 * listener. A screen then calls setCallbacks to hear events, passes on its activity results and
 * back key, and calls destroyWebView when done; after that the view must not be used.
 */
public class MADWebView extends WebView {
    private static final String TAG = "MADWebView";
    /**
     * Name of the Java bridge object in the page; the injected script wraps it as window.context.
     */
    public static final String BRIDGE_NAME = "__contextJS";
    /**
     * Request code of the file chooser started for an <input type="file"> of the page.
     */
    public static final int FILE_CHOOSER_REQUEST = 10002;

    /**
     * Starts the file chooser, and is the key the bridge uses to look up a stage context. It is
     * null until known and null again after destroyWebView.
     */
    private Activity activity;
    /**
     * Every callback checks it for null, because destroyWebView clears it while client events may
     * still arrive.
     */
    private WebViewListener listener;
    private boolean geolocationEnabled;
    /**
     * The pending chooser callback of the page. There is at most one at a time, and it must
     * receive exactly one value, either a result or null.
     */
    private ValueCallback<Uri[]> filePathCallback;

    public MADWebView(Context context) {
        super(context);
        // With a non-Activity context, activity stays null until setCallbacks. Until then the
        // chooser refuses to open and bridge calls find no context.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // A JavaScript interface takes effect from the next page load, so it is added here, before
        // any load.
        addJavascriptInterface(new ContextBridge(), BRIDGE_NAME);
        setWebViewClient(new MADWebViewClient());
        setWebChromeClient(new MADWebChromeClient());
        // Only reports the download with a guessed file name; nothing is saved unless the listener
        // acts, for example through startDownload.
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (listener != null) {
                    // The listener takes contentLength before mimetype, the reverse of the
                    // platform callback's order.
                    listener.onDownloadStart(url, userAgent, contentDisposition, contentLength, mimetype,
                            URLUtil.guessFileName(url, contentDisposition, mimetype));
                }
            }
        });
    }

    /**
     * The activity given here replaces the constructor's one for both the chooser and the bridge
     * lookup.
     */
    public void setCallbacks(Activity activity, WebViewListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void setGeolocationEnabled(boolean enabled) {
        geolocationEnabled = enabled;
        // The field and the setting change together: the setting lets pages ask, and the field
        // decides the answer in onGeolocationPermissionsShowPrompt.
        getSettings().setGeolocationEnabled(enabled);
    }

    /**
     * Hands the file chooser's result to the page that asked for it.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes pass through untouched. parseResult turns a cancelled or empty
        // result into null, which tells the page that no file was chosen.
        if (requestCode == FILE_CHOOSER_REQUEST && filePathCallback != null) {
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            // Cleared so a later result or destroyWebView cannot answer the same callback twice.
            filePathCallback = null;
        }
    }

    /**
     * Goes back in the page history and returns false when there is one; true tells the caller
     * that the back key is still unhandled.
     */
    public boolean handleBackKey() {
        if (canGoBack()) {
            goBack();
            return false;
        }
        return true;
    }

    public void destroyWebView() {
        // A still-open chooser is answered with null so the page does not wait forever.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        // Cleared first, so events fired while loading stops reach no listener and the bridge
        // finds no activity.
        listener = null;
        activity = null;
        // A WebView must be out of the view hierarchy before destroy.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        stopLoading();
        removeJavascriptInterface(BRIDGE_NAME);
        clearHistory();
        removeAllViews();
        // Last step; after destroy the view must not be touched.
        destroy();
    }

    /**
     * Saves url into the public Downloads folder through the system DownloadManager.
     */
    public static void startDownload(Activity activity, String url, String userAgent) {
        // Without a content disposition or mime type, the name comes from the URL alone; for
        // example, a URL ending in report.pdf gives report.pdf.
        String fileName = URLUtil.guessFileName(url, null, null);
        MADPLogger.d(TAG, "startDownload::url:" + url + " ,file:" + fileName);
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // The page's user agent is sent, so the server sees the same client as the page.
            request.addRequestHeader("User-Agent", userAgent);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        } catch (Exception e) {
            // Failures, including a missing download service or a request the manager rejects, are
            // only logged; the caller is not told.
            MADPLogger.e(TAG, "startDownload::failed:" + e);
        }
    }

    /**
     * Builds window.context from the bridge: one function for each bridge method, plus the three
     * events the screen dispatches on window.
     */
    static String contextScript() {
        // Collects the quoted names of annotated methods, separated by commas; the private
        // context() helper has no annotation and is left out. With only getPath and next
        // annotated, names would be 'getPath','next'.
        StringBuilder names = new StringBuilder();
        // getDeclaredMethods returns no fixed order, which does not matter because each function
        // is looked up by name.
        for (Method method : ContextBridge.class.getDeclaredMethods()) {
            if (method.isAnnotationPresent(JavascriptInterface.class)) {
                names.append(names.length() == 0 ? "'" : ",'").append(method.getName()).append("'");
            }
        }
        // apply(b, arguments) keeps the bridge as this and passes any number of arguments. The
        // three Event objects are made once each time the script runs, so every finished page gets
        // a fresh window.context.
        return "(function(){var b=window." + BRIDGE_NAME + ",c={};"
                + "[" + names + "].forEach(function(n){c[n]=function(){return b[n].apply(b,arguments);};});"
                + "c.eventAppear=new Event('appear');c.eventDisappear=new Event('disappear');c.eventBack=new Event('back');"
                + "window.context=c;})();";
    }

    private class MADWebViewClient extends WebViewClient {
        /**
         * Called off the main thread for every resource request of the page, including
         * subresources.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // null (not local, not GET, or a redirect) leaves the request to the web view
            return CusWebViewApiUtil.shouldInterceptRequest(request);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (error.getUrl().contains("127.0.0.1") && SslUtils.handleSslError(handler, error)) {
                return;
            }
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Reports every page start, including redirects and frames the platform reports here.
            if (listener != null) {
                listener.onPageStarted(url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Scripts run in the order they are posted, so the API is in place before any event
            // the listener dispatches after this call.
            view.evaluateJavascript(contextScript(), null);
            // Always true, sent right after posting the script, without waiting for its result.
            // onPageFinished comes after it, so a listener can rely on the API during that call.
            if (listener != null) {
                listener.onJSAPIInjected(true);
                listener.onPageFinished(url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only this four-argument form is overridden; on newer platforms the web view calls it
            // just for main-frame errors.
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (listener != null) {
                listener.onReceivedError(errorCode, description, failingUrl);
            }
        }
    }

    private class MADWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Both fire on every progress step. The url and favicon can be null early in a load.
            if (listener != null) {
                listener.onPageProgress(view.getUrl(), view.getFavicon());
                listener.onProgressChanged(newProgress);
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The answer is not retained (last argument false), so the page is asked again each
            // time and always follows the current geolocationEnabled.
            callback.invoke(origin, geolocationEnabled, false);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // Returning false lets the web view apply its default handling, with this callback
            // never stored.
            if (activity == null) {
                return false;
            }
            // Only one chooser can be open at a time, so an older pending one is answered with
            // null before being replaced.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = callback;
            try {
                // The result returns through the activity's onActivityResult, which must pass it
                // on to handleActivityResult.
                activity.startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
            } catch (ActivityNotFoundException e) {
                // No activity can pick files; clearing the field keeps the callback from being
                // answered later by a result or by destroyWebView.
                filePathCallback = null;
                return false;
            }
            return true;
        }
    }

    /**
     * The page's calls, each forwarded to the stage context of the activity showing this view.
     * They arrive on the web view's bridge thread; a call without a stage context throws, which
     * the page sees as a JavaScript exception.
     */
    public class ContextBridge {
        /**
         * Reads the activity field at call time, so a call after destroyWebView, or before any
         * Activity is known, throws.
         */
        private ContextPool.MADContext context() {
            ContextPool.MADContext context = ContextPool.sharedPool().getRefrenceContext(activity);
            if (context == null) {
                throw new IllegalStateException("no stage context for " + activity);
            }
            return context;
        }

        @JavascriptInterface
        public String getPath() {
            return context().getPath();
        }

        @JavascriptInterface
        public String getParam(String key) {
            return context().getParam(key);
        }

        @JavascriptInterface
        public String getExtra() {
            return context().getExtra();
        }

        @JavascriptInterface
        public void next() {
            context().next();
        }

        @JavascriptInterface
        public void finish() {
            context().finish();
        }

        @JavascriptInterface
        public void finishTo(String stageName) {
            context().finishTo(stageName);
        }

        @JavascriptInterface
        public void finishWithReturnValue(String values) {
            context().finishWithReturnValue(values);
        }

        @JavascriptInterface
        public String getReturnValue() {
            return context().getReturnValue();
        }

        @JavascriptInterface
        public void launchStage(String url) {
            context().launchStage(url);
        }

        @JavascriptInterface
        public void replaceStage(String path) {
            context().replaceStage(path);
        }

        @JavascriptInterface
        public String navigationGetCurrent() {
            return context().navigationGetCurrent();
        }

        /**
         * The long result reaches the page as a JavaScript number.
         */
        @JavascriptInterface
        public long isStageAvailable(String url) {
            return context().isStageAvailable(url);
        }

        @JavascriptInterface
        public void shutdown() {
            context().shutdown();
        }

        @JavascriptInterface
        public String secureGetString(String key) {
            return context().secureGetString(key);
        }

        @JavascriptInterface
        public void secureSetString(String key, String value) {
            context().secureSetString(key, value);
        }

        @JavascriptInterface
        public String sessionGetString(String key) {
            return context().sessionGetString(key);
        }

        @JavascriptInterface
        public void sessionSetString(String key, String value) {
            context().sessionSetString(key, value);
        }

        /**
         * Returns the context's long result unchanged; the bridge does not check it.
         */
        @JavascriptInterface
        public long setToken(String token) {
            return context().setToken(token);
        }

        @JavascriptInterface
        public void clearToken() {
            context().clearToken();
        }

        @JavascriptInterface
        public long checkToken() {
            return context().checkToken();
        }

        @JavascriptInterface
        public String getTokenClaimString(String key) {
            return context().getTokenClaimString(key);
        }

        @JavascriptInterface
        public String getTokenClaimKeys() {
            return context().getTokenClaimKeys();
        }

        @JavascriptInterface
        public String getTimestamp() {
            return context().getTimestamp();
        }

        @JavascriptInterface
        public void setTimestamp(String timestamp) {
            context().setTimestamp(timestamp);
        }

        @JavascriptInterface
        public String envGet(String key) {
            return context().envGet(key);
        }

        @JavascriptInterface
        public String getEnvKeys() {
            return context().getEnvKeys();
        }

        /**
         * A void method, so the page gets undefined back.
         */
        @JavascriptInterface
        public void switchEnv(String envKey) {
            context().switchEnv(envKey);
        }

        @JavascriptInterface
        public String hashSHA256(String data) {
            return context().hashSHA256(data);
        }

        @JavascriptInterface
        public String deviceSignature() {
            return context().deviceSignature();
        }

        @JavascriptInterface
        public String getMappedUrl(String url) {
            return context().getMappedUrl(url);
        }

        @JavascriptInterface
        public String getMappedFileUrl(String path) {
            return context().getMappedFileUrl(path);
        }

        @JavascriptInterface
        public String getRegistryString(String name) {
            return context().getRegistryString(name);
        }

        @JavascriptInterface
        public String proxyGetAddress() {
            return context().proxyGetAddress();
        }

        @JavascriptInterface
        public String proxyGetHost() {
            return context().proxyGetHost();
        }

        @JavascriptInterface
        public long proxyGetPort() {
            return context().proxyGetPort();
        }

        @JavascriptInterface
        public long refreshRepo(String repoName) {
            return context().refreshRepo(repoName);
        }

        @JavascriptInterface
        public long refreshCentral() {
            return context().refreshCentral();
        }

        @JavascriptInterface
        public long handleGray(String gray) {
            return context().handleGray(gray);
        }

        @JavascriptInterface
        public long handleQRCode(String url) {
            return context().handleQRCode(url);
        }

        @JavascriptInterface
        public void recordEvent(String eventName, String param) {
            context().recordEvent(eventName, param);
        }

        /**
         * The last bridge method; like the others it runs on the bridge thread, not the main
         * thread.
         */
        @JavascriptInterface
        public String getAppInfo() {
            return context().getAppInfo();
        }
    }

    /**
     * What the screen showing the view hears about its page.
     */
    public interface WebViewListener {
        /**
         * Called with true after the script is posted on each finished page; the code here never
         * passes false.
         */
        void onJSAPIInjected(boolean status);

        void onPageStarted(String url);

        /**
         * Called before onProgressChanged on every progress step.
         */
        void onPageProgress(String url, Bitmap favicon);

        void onProgressChanged(int progress);

        void onPageFinished(String url);

        /**
         * Only errors the four-argument client callback receives are reported.
         */
        void onReceivedError(int errorCode, String description, String failingUrl);

        /**
         * The filename is what URLUtil.guessFileName derived from the url, content disposition and
         * mime type.
         */
        void onDownloadStart(String url, String userAgent, String contentDisposition, long contentLength, String mimetype, String filename);
    }
}
