/*
 * Checks the web screen that the engine opens for a web stage: the URL it loads, how its client
 * answers local requests and redirects, the bridge calls that reach the worker, the appear and
 * back events, the placeholder on reload, downloads, and the web component of a Weex page. Each
 * test starts the engine, opens the stage with Stages.open, and then reaches the MADWebView, its
 * client and its bridge through Robolectric's web view shadow.
 */
package tech.belnevex.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.belnevex.core.Stages.await;
import static tech.belnevex.core.Stages.open;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import tech.belnevex.core.reload.Reloadable;

/**
 * The web screen as the engine opens it: a "web" stage launched through the worker stand-in. No page
 * script runs here, so the bridge is called as the web view would call it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    /**
     * The last script a page sees once its context API has been injected and the delay after
     * injection has passed.
     */
    private static final String APPEAR = "window.dispatchEvent(context.eventAppear)";

    private Application app;

    @Before
    public void startEngine() {
        app = Stages.start();
    }

    private static MADWebView webView(Activity activity) {
        return Stages.find(activity.getWindow().getDecorView(), MADWebView.class);
    }

    private static MADWebView.ContextBridge bridge(MADWebView webView) {
        // The bridge is the Java object the web view exposes under BRIDGE_NAME, so calling it here
        // is the same call the page's script would make.
        return (MADWebView.ContextBridge) shadowOf(webView).getJavascriptInterface(MADWebView.BRIDGE_NAME);
    }

    /** The page has loaded: the web view reports it to its client, which injects the context API. */
    private static void pageLoaded(MADWebView webView) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        // The appear event is dispatched after a delay, so the main looper is moved 300 ms ahead
        // to let it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * A minimal main-frame GET with no headers, the kind of request the web view hands to
     * shouldInterceptRequest.
     */
    private static WebResourceRequest get(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
    }

    @Test
    public void webStageLoadsItsMappedUrl() {
        Activity activity = open("web", WebActivity.class);
        assertEquals(Engine.getMappedUrl("/web/index.html"), shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void localRequestIsAnsweredByTheWorkerAndARedirectIsLeftToTheWebView() throws Exception {
        MADWebView webView = webView(open("web", WebActivity.class));
        String page = Engine.getMappedUrl("/web/index.html");
        WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, get(page));
        assertEquals("text/html", response.getMimeType());
        assertEquals(200, response.getStatusCode());
        // The served body must match the packaged asset madp/web/index.html byte for byte.
        try (InputStream served = response.getData(); InputStream file = app.getAssets().open("madp/web/index.html")) {
            assertArrayEquals(file.readAllBytes(), served.readAllBytes());
        }
        // The folder without its slash is redirected by the worker; the web view follows it itself.
        assertNull(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, get(Engine.getMappedUrl("/web"))));
    }

    @Test
    public void bridgeLaunchSessionAndFinishReachTheWorker() {
        Activity activity = open("web", WebActivity.class);
        MADWebView.ContextBridge bridge = bridge(webView(activity));
        // The session value set through the bridge can be read back through Engine straight away.
        bridge.sessionSetString("greeting", "hello");
        assertEquals("hello", Engine.sessionGetString("greeting"));
        bridge.launchStage("home");
        assertEquals("home", Stages.nextStarted().getStringExtra("__Tag"));
        bridge.finish();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    @Test
    public void appearWaitsForTheInjectedContext() {
        MADWebView webView = webView(open("web", WebActivity.class));
        // Before the page finishes loading, no appear event has been dispatched.
        assertNotEquals(APPEAR, shadowOf(webView).getLastEvaluatedJavascript());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        String injected = shadowOf(webView).getLastEvaluatedJavascript();
        // Injection comes first: the injected script defines the bridge methods and c.eventAppear,
        // and only 300 ms later does the appear dispatch follow.
        assertTrue(injected, injected.contains("'sessionSetString'") && injected.contains("c.eventAppear="));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(APPEAR, shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void reloadBeforeThePageFinishesShowsOnePlaceholder() {
        // The stage carries x-placeholderImageName; reloading before the page finishes must not
        // leave a placeholder ImageView behind once the page has loaded.
        Activity activity = open("web?x-placeholderImageName=madp/home/logo.png", WebActivity.class);
        ((Reloadable) activity).reload();
        pageLoaded(webView(activity));
        assertNull(Stages.find(activity.findViewById(android.R.id.content), android.widget.ImageView.class));
    }

    @Test
    public void backGoesToThePageThatHandlesIt() {
        Activity activity = open("web", WebActivity.class);
        MADWebView webView = webView(activity);
        pageLoaded(webView);
        // With "__handleBackEvent" set to "yes", the back key dispatches eventBack to the page
        // instead of going back or finishing.
        bridge(webView).sessionSetString("__handleBackEvent", "yes");
        activity.onBackPressed();
        assertEquals("window.dispatchEvent(context.eventBack)", shadowOf(webView).getLastEvaluatedJavascript());
        // Neither the page history nor the stage's finish took the key.
        assertEquals("web", bridge(webView).navigationGetCurrent());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void downloadStartsOnceStorageIsGranted() {
        // Storage permissions are granted first; the listener is then given the URL, a user agent,
        // an empty content disposition, a MIME type and a length of 10, and exactly one request
        // must reach the DownloadManager.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MADWebView webView = webView(open("web", WebActivity.class));
        String url = Engine.getMappedUrl("/web/index.html");
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "", "text/html", 10);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void weexWebComponentShowsItsSrc() {
        Activity activity = open("webpart", WeexActivity.class);
        // The Weex page renders asynchronously, so the test polls until its web component has
        // added a MADWebView.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return webView(activity) != null;
            }
        });
        assertEquals(Engine.getMappedUrl("/web/index.html"), shadowOf(webView(activity)).getLastLoadedUrl());
    }
}
