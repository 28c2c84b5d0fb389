/*
 * Stand-in for the modified Countly analytics client the SDK calls (ly.count.android.sdk). It keeps
 * its initialisation (server, app key and ids, device id), the bound IExternalApi and its settings,
 * and records every session call, event, user-data change and login in order in its queue, logging
 * each one under the tag "Countly" while logging is enabled. Nothing is sent anywhere.
 */
package ly.count.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Countly {

    private static final String TAG = "Countly";

    /** The user's profile; WXCountlyModule sets it through this field. */
    public static final UserData userData = new UserData();

    private static volatile Countly instance;

    private Context context;
    private String serverURL;
    private String packageName;
    private String clientId;
    private String appId;
    private String appSecret;
    private String deviceId;
    private IExternalApi externalApi;
    private boolean loggingEnabled;
    private boolean httpPostForced;
    private boolean disableUpdateSessionRequests;
    private boolean crashReporting;
    private String loginId;

    /** Every recorded call in order, as it would be reported. */
    private final List<String> queue = new ArrayList<>();

    private Countly() {
    }

    public static Countly sharedInstance() {
        if (instance == null) {
            synchronized (Countly.class) {
                if (instance == null) {
                    instance = new Countly();
                }
            }
        }
        return instance;
    }

    /**
     * Keeps the server, ids and device id; a server is required, as the client has nowhere to report
     * to without one.
     */
    public synchronized Countly init(Context context, String serverURL, String packageName, String clientId,
                                     String appId, String appSecret, String deviceId) {
        if (context == null) {
            throw new IllegalArgumentException("valid context is required");
        }
        if (TextUtils.isEmpty(serverURL)) {
            throw new IllegalArgumentException("valid serverURL is required");
        }
        this.context = context.getApplicationContext();
        this.serverURL = serverURL;
        this.packageName = packageName;
        this.clientId = clientId;
        this.appId = appId;
        this.appSecret = appSecret;
        this.deviceId = deviceId;
        record("init", "server=" + serverURL + " package=" + packageName + " clientId=" + clientId
                + " appId=" + appId + " deviceId=" + deviceId);
        return this;
    }

    public synchronized boolean isInitialized() {
        return serverURL != null;
    }

    public synchronized IExternalApi getExternalApi() {
        return externalApi;
    }

    public synchronized void bindExternalApi(IExternalApi externalApi) {
        this.externalApi = externalApi;
    }

    public synchronized Countly setLoggingEnabled(boolean enableLogging) {
        loggingEnabled = enableLogging;
        return this;
    }

    public synchronized Countly setHttpPostForced(boolean isItForced) {
        httpPostForced = isItForced;
        return this;
    }

    public synchronized Countly setDisableUpdateSessionRequests(boolean disable) {
        disableUpdateSessionRequests = disable;
        return this;
    }

    public synchronized Countly enableCrashReporting() {
        crashReporting = true;
        return this;
    }

    /** Called from each screen's onCreate, possibly before init. */
    public static void onCreate(Activity activity) {
        sharedInstance().record("onCreate", activity == null ? "" : activity.getClass().getSimpleName());
    }

    /** The app came to the foreground: a session begins. */
    public void launcheAPP() {
        recordSession("beginSession", "");
    }

    /** The app went to the background: the session ends. */
    public void exitAPP() {
        recordSession("endSession", "");
    }

    /** A screen for the given function started. */
    public void onStart(Activity activity, String name, String funcName, String funcType) {
        recordSession("onStart", "name=" + name + " funcName=" + funcName + " funcType=" + funcType);
    }

    /** The screen for the given function stopped. */
    public void onStop(String name, String funcName, String funcType) {
        recordSession("onStop", "name=" + name + " funcName=" + funcName + " funcType=" + funcType);
    }

    public void recordEvent(String key, Map<String, String> segmentation, int count) {
        recordEvent(key, segmentation, count, 0.0, 0.0);
    }

    public void recordEvent(String key, Map<String, String> segmentation, int count, double sum) {
        recordEvent(key, segmentation, count, sum, 0.0);
    }

    public void recordEvent(String key, Map<String, String> segmentation, int count, double sum, double dur) {
        checkInitialized("recordEvent");
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Valid Countly event key is required");
        }
        if (count < 1) {
            throw new IllegalArgumentException("Countly event count should be greater than zero");
        }
        record("event", "key=" + key + " segmentation=" + segmentation + " count=" + count
                + " sum=" + sum + " dur=" + dur);
    }

    /** Ties the following reports to the logged-in user. */
    public void loginSave(String id) {
        checkInitialized("loginSave");
        synchronized (this) {
            loginId = id;
        }
        record("login", "id=" + id);
    }

    /** Session calls made before init have no session to belong to and are dropped. */
    private void recordSession(String kind, String detail) {
        if (isInitialized()) {
            record(kind, detail);
        }
    }

    private void checkInitialized(String call) {
        if (!isInitialized()) {
            throw new IllegalStateException("Countly.sharedInstance().init must be called before " + call);
        }
    }

    /** Queues one report in order and logs it. */
    synchronized void record(String kind, String detail) {
        String entry = kind + (detail.isEmpty() ? "" : " " + detail);
        queue.add(entry);
        if (loggingEnabled) {
            Log.d(TAG, entry);
        }
    }
}
