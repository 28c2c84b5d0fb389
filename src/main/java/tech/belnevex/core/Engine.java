/*
 * Sets up the SDK runtime once per main process: initEnvironment records configuration, registers
 * routes and event handlers, fills an Environ with app and device values, then creates the
 * ServiceWorker and starts its event loop on background threads and initializes the X5 web engine.
 * Most other public methods forward to that ServiceWorker. A background task stores it in a static
 * field, so those methods either return a fallback value while it is still null or start a thread
 * that polls until it appears. startup() must follow initEnvironment; it waits for the worker,
 * starts it and configures Countly analytics from the central app_info JSON. All state is static
 * and shared across threads.
 */
package tech.belnevex.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.tencent.smtt.sdk.QbSdk;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import ly.count.android.sdk.Countly;
import ly.count.android.sdk.IExternalApi;

import org.json.JSONException;
import org.json.JSONObject;

import tech.belnevex.core.crash.CrashCallback;
import tech.belnevex.core.crash.CrashGuard;
import tech.belnevex.core.dispatch.EventManagerDelegate;
import tech.belnevex.core.gray.GrayUIListener;
import tech.belnevex.core.resindex.ResourcIndexingListener;
import tech.belnevex.core.utils.Bootstrap;
import tech.belnevex.core.utils.MADConfig;
import tech.belnevex.core.utils.MADPLogger;
import tech.belnevex.core.weexsupport.WeexSupportInit;
import tech.belnevex.core.weexsupport.cache.DeviceInfo;

import worker.ApiResponse;
import worker.CustomEncryptioner;
import worker.Environ;
import worker.Event;
import worker.ServiceWorker;
import worker.Worker;

/**
 * Static-only facade; the private constructor keeps it from being instantiated.
 */
public final class Engine {

    /**
     * Captured in initEnvironment even in non-main processes; used for device lookups and Countly
     * init.
     */
    private static Context context;

    /**
     * Assigned on a background AsyncTask in initWorkerEnv and null until then, which is why
     * accessors either check it or poll for it.
     */
    private static volatile ServiceWorker serviceWorker;

    /**
     * Registered with the Application for activity lifecycle events; it is handed the worker once
     * that is created.
     */
    private final static ActivityLifecycleListener mCallbacks = new ActivityLifecycleListener(null);

    /**
     * Filled on the calling thread in initEnvironment, then passed to the worker and to every
     * dispatched event; DeviceID, IDFA and UniqueID are added later on the background thread.
     */
    private static Environ env;

    private static boolean openLog = false;
    /**
     * True when initEnvironment got a nonzero grayMode, meaning the default gray handlers were
     * skipped and initGrayListener must register them.
     */
    private static boolean mIsGrayCustom = false;
    /**
     * Set by initResIndexListener; when true, SYNC mode does not register the default
     * resource-indexing handler.
     */
    private static boolean mIsResIndexCustom = false;
    /**
     * False starts event processing right after worker creation; true waits for the first
     * Activity.
     */
    private static boolean useSyncLaunchModel = false;
    /**
     * Fallback Countly host set by the one-argument startBurialPointWithHost, used when the host
     * passed in from app_info is empty.
     */
    private static String contlyServer = null;

    private Engine() {
    }

    @Deprecated
    public static void initEnvironment(Application application) {
        // Through the overload chain this means logging on, crash guard on, no proxy, grayMode 0,
        // fullReload false and ASYNC launch.
        Engine.initEnvironment(application, true, null);
    }

    @Deprecated
    public static void initEnvironment(Application application, InitEnvCallback callback) {
        Engine.initEnvironment(application, true, callback);
    }


    public static void initEnvironment(Application application, boolean isOpenLog, final InitEnvCallback callback) {
        // Empty proxy; the chain then adds crash guard on, grayMode 0, fullReload false and ASYNC.
        Engine.initEnvironment(application, isOpenLog, "", callback);
    }

    /**
     * 1. 初始化 Worker 的环境变量，初始化路由等
     * 2. 启动 ServiceWorker，生成 DeviceID
     * 3. 开启一个线程循环获取 ServiceWorker 返回的事件
     * 4. 启动 X5 浏览器引擎
     *
     * @param application Application 对象
     * @param isOpenLog   是否启用日志
     * @param httpProxy   需要注入到WebView的HTTP_PROXY参数
     */
    public static void initEnvironment(Application application, boolean isOpenLog, String httpProxy, final InitEnvCallback callback) {
        // Crash guard is always enabled and grayMode is 0 on this path.
        Engine.initEnvironment(application, isOpenLog, true, httpProxy, 0,  callback);
    }

    public static void initEnvironment(Application application, boolean isOpenLog, boolean isOpenCockroach, final InitEnvCallback callback) {
        Engine.initEnvironment(application, isOpenLog, isOpenCockroach, "", 0, callback);
    }
    public static void initEnvironment(Application application, boolean isOpenLog, boolean isOpenCockroach, MADConfig.LaunchModel launchModel, final InitEnvCallback callback) {
        // fullReload false, no proxy and grayMode 0, with the caller's launch model.
        Engine.initEnvironment(application, isOpenLog, isOpenCockroach, false, launchModel, "", 0, callback);
    }

    public static void initEnvironment(Application application, boolean isOpenLog, boolean isOpenCockroach, boolean fullReload, final InitEnvCallback callback) {

        // ASYNC launch, no proxy, grayMode 0.
        Engine.initEnvironment(application, isOpenLog, isOpenCockroach, fullReload, MADConfig.LaunchModel.ASYNC, "", 0,  callback);
    }

    public static void initEnvironment(Application application, boolean isOpenLog, int grayMode, final InitEnvCallback callback) {
        // Crash guard on and no proxy; only grayMode varies.
        Engine.initEnvironment(application, isOpenLog, true, "", grayMode, callback);
    }

    public static void initEnvironment(Application application, boolean isOpenLog, boolean isOpenCockroach, String httpProxy, int grayMode, final InitEnvCallback callback) {
        // fullReload false and ASYNC; every overload ends in the method below.
        Engine.initEnvironment(application, isOpenLog, isOpenCockroach, false, MADConfig.LaunchModel.ASYNC, httpProxy, grayMode, callback);
    }

    public static void initEnvironment(Application application, boolean isOpenLog, boolean isOpenCockroach, boolean fullReload, MADConfig.LaunchModel launchModel, String httpProxy, int grayMode, final InitEnvCallback callback) {

        System.out.println("Engine::getPackageName:" + application.getPackageName());
        // Name of the current process by pid, compared with the package name below to stop early
        // in secondary processes.
        final String clientProcessName = ActivityStateChecker.getProcessName(application, android.os.Process.myPid());
        System.out.println("Engine::clientProcessName:" + clientProcessName);

        // fullReload also turns off local interception on API 21 and above, while below 21 it is
        // always off; for example API 19 with fullReload false still gets true. The result is
        // exported later as usePortService.
        MADConfig.fullReload = fullReload;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MADConfig.disableLocalIntercept = true;
        } else {
            MADConfig.disableLocalIntercept = fullReload;
        }

        final Application app = application;

        // Context and log flag are stored before the process check, so secondary processes keep
        // them but never get a worker; there, worker-backed getters return fallbacks and the
        // polling threads never stop waiting.
        Engine.context = application.getApplicationContext();
        Engine.openLog = isOpenLog;

        // 只在主进程中初始化
        if (!application.getPackageName().equals(clientProcessName)) {
            return;
        }

        MADPLogger.setIsDebug(isOpenLog);

        getSDKBuildVersion(application);

        // 路由
        Router.sharedRouter().setContext(application.getApplicationContext());
        // Lifecycle callbacks are registered before the worker exists; the listener receives it
        // later in initWorkerEnv.
        application.registerActivityLifecycleCallbacks(Engine.mCallbacks);

        // A null launch model is treated as ASYNC.
        if (launchModel == null) {
            launchModel = MADConfig.LaunchModel.ASYNC;
        }
        // True only when the model is SYNC.
        useSyncLaunchModel = launchModel.SYNC.equals(launchModel);

        EventManagerDelegate.getInstance().registerDefaultHandlers();

        // grayMode 0 registers the default gray handlers now with no listener; any other value
        // defers registration to initGrayListener.
        if (0 == grayMode) {
            mIsGrayCustom = false;
            EventManagerDelegate.getInstance().registerGrayHandlers(false, null);
        }
        else {
            mIsGrayCustom = true;
        }

        // Only in SYNC mode, and only if initResIndexListener was not called earlier, a handler
        // with a null listener is registered; ASYNC registers no default here.
        if(useSyncLaunchModel && !mIsResIndexCustom){
            EventManagerDelegate.getInstance().registerResourceIndexingHandler(null);
        }

        WeexSupportInit.getInstance(application).registerAll();

        Router.sharedRouter().map("weex", WeexActivity.class);
        Router.sharedRouter().map("translucent", TranslucentActivity.class);
        Router.sharedRouter().map("heightScale", TranslucentWithHeightActivity.class);
        Router.sharedRouter().map("web", WebActivity.class);

        // The callback runs synchronously before the Environ is filled and before the worker
        // exists, so worker-backed calls made inside it see null.
        if (callback != null) {
            callback.doInitFinish();
        }

        String dataDir = app.getApplicationContext().getFilesDir().toString();
        String cacheDir = app.getApplicationContext().getCacheDir().toString();
        // TmpDir is given the same cache directory path as CacheDir.
        String tmpDir = app.getApplicationContext().getCacheDir().toString();

        Engine.env = Worker.newEnviron();
        Engine.env.setEnv("DataDir", dataDir);
        Engine.env.setEnv("CacheDir", cacheDir);
        Engine.env.setEnv("TmpDir", tmpDir);

        // For example ASYNC becomes "async".
        Engine.env.setEnv("launchModel", launchModel.toString().toLowerCase());

        Engine.env.setEnv("versionName", ActivityStateChecker.getVersionName(context));
        Engine.env.setEnv("versionCode", ActivityStateChecker.getVersionCode(context));
        Engine.env.setEnv("OSType", "android");
        Engine.env.setEnv("Brand", android.os.Build.BRAND);
        Engine.env.setEnv("OSVersion", Build.VERSION.RELEASE);
        Engine.env.setEnv("OSVersionCode", Build.VERSION.SDK);
        Engine.env.setEnv("DeviceModel", Build.MODEL);

        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // Keeps only the size bits: SMALL or NORMAL stays "Android Phone", while LARGE and XLARGE,
        // whose values are higher, become "Android PAD".
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
        // 设备类型(Android phone|PAD)
        String deviceType = "Android Phone";
        if (screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            deviceType = "Android PAD";
        }

        Engine.env.setEnv("DeviceType", deviceType);


        Engine.env.setEnv("IMEI1", DeviceInfo.getImei(context));
        Engine.env.setEnv("MAC1", DeviceInfo.getMac(context));
        Engine.env.setEnv("OperatorNumber", DeviceInfo.getOperatorNumber(context));

        Engine.env.setEnv("OpenLog", isOpenLog ? "true" : "false");
        Engine.env.setEnv("ApplicationID", app.getApplicationContext().getPackageName());
        Engine.env.setEnv("PackageName", app.getApplicationContext().getPackageName());
        Engine.env.setEnv("httpProxy", httpProxy == null ? "" : httpProxy);

        // String form of the disableLocalIntercept value chosen above.
        Engine.env.setEnv("usePortService", MADConfig.disableLocalIntercept ? "true" : "false");

        // 比启动 工作线程 先执行
        if (isOpenCockroach) {
            initCockroach(application);
        }

        Bootstrap.start(application);

        // Runs on the shared AsyncTask pool. It creates the worker and device ID; in ASYNC mode it
        // then enters the endless event loop, so this task never finishes and occupies one pool
        // thread.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                MADPLogger.d("Engine::AsyncTask::initWorkerEnv::params = [" + params + "]");
                Engine.initWorkerEnv(Engine.env, app, isOpenLog);
                // In SYNC mode the second task below starts the loop instead.
                if (!useSyncLaunchModel) {
                    MADPLogger.d("Engine::AsyncTask::loopeWorkerEvent::" + "async model");
                    Engine.loopeWorkerEvent(app);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if (useSyncLaunchModel) {
            // Polls every 20 ms until AppManagerDelegate reports a current Activity, then runs the
            // endless event loop on this thread.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {

                    MADPLogger.d("Engine::AsyncTask::loopeWorkerEvent::" + "sync model");
                    // 等待有 Activity 后再开始处理事件
                    while (true) {

                        Activity activity = AppManagerDelegate.getInstance().currentActivity();
                        MADPLogger.d("Engine", "syncStart wait activity=" + activity);
                        if (activity != null) {
                            Engine.loopeWorkerEvent(app);
                            return null;
                        }

                        try {
                            // An interruption is only printed; polling continues.
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // X5 init starts last, on the calling thread, after both tasks have been submitted.
        Engine.initX5Environment(application);
    }


    /**
     * Has an effect only when initEnvironment ran with a nonzero grayMode; mIsGrayCustom is false
     * until then, so call this afterwards.
     */
    public static void initGrayListener(GrayUIListener listener) {
        if(mIsGrayCustom) {
            EventManagerDelegate.getInstance().registerGrayHandlers(true, listener);
        }
    }

    /**
     * Registers at once and marks indexing as custom; calling it before a SYNC initEnvironment
     * keeps the default null-listener handler from also being registered.
     */
    public static void initResIndexListener(ResourcIndexingListener listener){
        EventManagerDelegate.getInstance().registerResourceIndexingHandler(listener);
        mIsResIndexCustom = true;
    }

    /**
     * Loads R.raw.madpversion as properties and prints build.number if present; any failure, such
     * as a missing resource, is only logged, so init continues.
     */
    private static void getSDKBuildVersion(Application application) {
        Properties pro = new Properties();
        try (InputStream in = application.getResources().openRawResource(R.raw.madpversion)) {
            pro.load(in);
            if (pro.containsKey("build.number")) {
                System.out.println("SDK Build Number: " + pro.getProperty("build.number"));
            } else {
                MADPLogger.d("Engine::BuildVersion::" + "无版本标识(版本号自359开始添加)");
            }
        } catch (Exception ex) {
            MADPLogger.d("Engine::BuildVersion::" + "异常(版本号自359开始添加)::" + "ex:" + ex.getMessage());
        }
        MADPLogger.d("请注意：为保证SDK清单文件中权限最小化输出，除了基础权限外，其他权限均需要应用层手动添加到对应清单文件（AndroidManifest.xml）中，具体请参阅SDK中的清单文件！");
    }

    /**
     * 循环获取 ServiceWorker 的 Event
     *
     * @param app Application 对象
     */
    private static void loopeWorkerEvent(Application app) {
        // Never returns. A null event is skipped and polling resumes immediately; exceptions from
        // fetching or dispatching are printed so one bad event does not end the loop.
        while (true) {
            try {
                Event evt = Worker.eventGet();
                if (evt != null) {
                    // The dispatcher's state counter goes up by one for each event received,
                    // before dispatch.
                    EventManagerDelegate.getInstance().setState(EventManagerDelegate.getInstance().getState() + 1);
                    MADPLogger.i("New Event: ", evt.getCommand());
                    MADPLogger.i("Command Module: ", evt.getModule());
                    MADPLogger.i("Command Name: ", evt.getName());
                    MADPLogger.i("Command Path: ", evt.getPath());
                    MADPLogger.i("Command Tag: ", evt.getTag());
                    // Every handler receives the same shared worker and Environ.
                    EventManagerDelegate.getInstance().dispatchEvent(app, serviceWorker, evt, env);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }

    /**
     * 初始化 Worker 环境，其中包括
     * 1. 创建一个 Service Worker
     * 2. 生成 DeviceID
     *
     * @param env       ServiceWorker 的环境变量
     * @param app       Application 对象
     * @param isOpenLog 是否启用日志
     */
    private static void initWorkerEnv(Environ env, Application app, boolean isOpenLog) {
        // Storing the worker in the static field releases every thread polling for it; the
        // lifecycle listener gets the same instance.
        serviceWorker = Worker.newServiceWorker(env);
        mCallbacks.setServiceWorker(serviceWorker);
        String IDFA = Settings.Secure.getString(app.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID is used unless it is null, shorter than 15 characters or equal to the fixed
        // rejected value; then the ID stored in the worker's secure storage is tried, and failing
        // that a new one is made.
        if (IDFA == null || IDFA.equals("9774d56d682e549c") || IDFA.length() < 15) {
            IDFA = serviceWorker.secureGetString("__DeviceID");
            if (IDFA == null || IDFA.length() < 15) {
                // New ID: 64 bits from SecureRandom written as 16 lowercase hex digits, padded
                // with zeros (48879 would give "000000000000beef"). It is saved under __DeviceID
                // so later launches reuse it.
                SecureRandom secureRandom = new SecureRandom();
                BigInteger bigInteger = new BigInteger(64, secureRandom);
                IDFA = String.format("%016x", bigInteger);
                serviceWorker.secureSetString("__DeviceID", IDFA);
            }
        }

        // The same value is published under three keys.
        env.setEnv("DeviceID", IDFA);
        env.setEnv("IDFA", IDFA);
        env.setEnv("UniqueID", IDFA);
    }

    /**
     * Call after initEnvironment. A new thread checks every 500 ms for the worker, starts it,
     * configures analytics once and exits; in a process where initEnvironment returned early the
     * thread keeps waiting.
     */
    public static void startup() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    if (serviceWorker != null) {

                        serviceWorker.startup();
                        String appInfo = serviceWorker.getCentralString("app_info");

                        // Missing fields become empty strings or false through optString and
                        // optBoolean. Malformed JSON is printed and analytics is not configured at
                        // all, unlike the empty case below.
                        if (!TextUtils.isEmpty(appInfo)) {
                            MADPLogger.d("central appInfo =  " + serviceWorker.getCentralString("app_info"));
                            try {
                                JSONObject json = new JSONObject(appInfo);
                                String clientId = json.optString("client_id");
                                String appId = json.optString("app_id");
                                String url = json.optString("behavior_url");
                                boolean behaviorEncryptMode = json.optBoolean("behavior_encryptmode");
                                String appSecret = json.optString("app_secretkey");
                                startBurialPointWithHost(url, clientId, appId, appSecret, behaviorEncryptMode);
                                MADPLogger.d("url = " + url + " appid = " + appId + " clientId = " + clientId
                                        + " behaviorEncryptMode = " + behaviorEncryptMode);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            MADPLogger.e("central appInfo is null");
                            // Empty arguments make startBurialPointWithHost fall back to the host
                            // stored by the one-argument overload.
                            startBurialPointWithHost("", "", "", "", false);
                        }
                        return;
                    }

                    try {
                        MADPLogger.d("Engine::startup::waiting ServiceWorker newServiceWorker");
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        MADPLogger.d("Engine::startup::error:" + ex.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * 设置 Countly 的服务端地址
     *
     * @param host Countly 的服务端地址
     */
    public static void startBurialPointWithHost(String host) {
        // Only stores the host; nothing is initialized. To act as the fallback it must be set
        // before startup's thread reaches the five-argument overload.
        Engine.contlyServer = host;
        MADPLogger.d("Magician--[Engine:startBurialPointWithHost]--host: = " + host);
    }

    /**
     * Binds Countly encryption callbacks unless some are already bound, then initializes Countly
     * with the given host, or with the stored host when that is empty. With both empty Countly
     * stays uninitialized. It reads DeviceID from the worker, so the worker must already exist.
     */
    public static void startBurialPointWithHost(String contlyServer, final String clientId, final String appId, final String appSecret, final boolean behaviorEncrupt) {

        // 使用外部自定义加密方式
        if (Countly.sharedInstance().getExternalApi() == null) {
            // The encrypt-mode flag is fixed at first binding; a binding made earlier by the app
            // is kept and this one is skipped.
            Countly.sharedInstance().bindExternalApi(new IExternalApi() {
                @Override
                public boolean enableEncryptMode() {
                    return behaviorEncrupt;
                }

                @Override
                public String encrypt(String content) {
                    try {
                        // Content is encrypted by the worker's AES routine; any failure returns
                        // null.
                        return worker.Worker.aesEncrypt(content);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return null;
                }
            });
        } else {
            MADPLogger.d("Countly", "应用层自定义加密配置");
        }

        // This contlyServer is the parameter, which shadows the field; the next branch reads the
        // field explicitly through Engine.contlyServer.
        if (!TextUtils.isEmpty(contlyServer)) {
            MADPLogger.d("Countly", "Magician--[Engine:startBurialPointWithHost]--host:" + contlyServer + " ,isOpenLog:" + Engine.openLog);
            try {
                Countly.sharedInstance().init(Engine.context, contlyServer, Engine.context.getPackageName(), clientId, appId, appSecret, serviceWorker.envGet("DeviceID"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Logging follows the initEnvironment flag; POST is forced, session update requests
            // are disabled and crash reporting is enabled.
            Countly.sharedInstance().setLoggingEnabled(Engine.openLog);
            Countly.sharedInstance().setHttpPostForced(true);
            Countly.sharedInstance().setDisableUpdateSessionRequests(true);
            Countly.sharedInstance().enableCrashReporting();
        } else if (!TextUtils.isEmpty(Engine.contlyServer)) {
            // Same setup with the stored host.
            Countly.sharedInstance().init(Engine.context, Engine.contlyServer, Engine.context.getPackageName(), clientId, appId, appSecret, serviceWorker.envGet("DeviceID"));
            Countly.sharedInstance().setLoggingEnabled(Engine.openLog);
            Countly.sharedInstance().setHttpPostForced(true);
            Countly.sharedInstance().setDisableUpdateSessionRequests(true);
            Countly.sharedInstance().enableCrashReporting();
        }
    }

    public static void initCQBConfig(Application application, String clientId, String appId) {
        // 空实现
    }

    /**
     * 初始化异常捕获 Cockroach配置
     *
     * @param application Application
     */
    private static void initCockroach(Application application) {
        MADPLogger.d("Engine::initCockroach");
        // Captured before CrashGuard installs so onMayBeBlackScreen can pass its report to the
        // handler that was the default beforehand.
        final Thread.UncaughtExceptionHandler sysExcepHandler = Thread.getDefaultUncaughtExceptionHandler();
        CrashGuard.install(application.getApplicationContext(), new CrashCallback() {
            @Override
            protected void onUncaughtExceptionHappened(Thread thread, Throwable throwable) {
                // Both exception callbacks only log and print the stack trace.
                MADPLogger.e("Engine::onUncaughtExceptionHappened");
                throwable.printStackTrace();
            }

            @Override
            protected void onBandageExceptionHappened(Throwable throwable) {
                MADPLogger.e("Engine::onBandageExceptionHappened");
                throwable.printStackTrace();
            }

            @Override
            protected void onEnterSafeMode() {

            }

            @Override
            protected void onMayBeBlackScreen(Throwable e) {
                MADPLogger.d("Engine::onMayBeBlackScreen");

                // Reports a synthetic "black screen" exception, attributed to the main thread, to
                // the earlier default handler.
                Thread thread = Looper.getMainLooper().getThread();

                sysExcepHandler.uncaughtException(thread, new RuntimeException("black screen"));
            }
        });
    }

    public static String proxyGetAddress() {
        // These three proxy getters read the worker directly, so call them only after the
        // background init has created it.
        return serviceWorker.proxyGetAddress();
    }

    public static String proxyGetHost() {
        return serviceWorker.proxyGetHost();
    }

    public static int proxyGetPort() {
        // The worker returns the port as a long, which is narrowed to int here.
        return (int) serviceWorker.proxyGetPort();
    }

    /**
     * 获取加密的字符串
     */
    public static String secureGetString(String key) {
        // Returns null until the worker exists instead of waiting for it.
        if (serviceWorker != null) {
            return serviceWorker.secureGetString(key);
        } else {
            return null;
        }
    }

    public static void secureSetString(final String key, final String value) {
        // The write is deferred: each call starts its own thread that polls every 50 ms. The
        // method returns before the value is stored, so a secureGetString made right after may
        // miss it, and calls made close together may land in either order.
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    if (serviceWorker != null) {
                        serviceWorker.secureSetString(key, value);
                        break;
                    }
                    try {
                        MADPLogger.d("Engine::secureSetString::waiting ServiceWorker newServiceWorker");
                        Thread.sleep(50);
                    } catch (Exception ex) {
                        MADPLogger.d("Engine::secureSetString::error:" + ex.getMessage());
                    }
                }
            }

        }).start();
    }

    public static String sessionGetString(String key) {
        // Same null-until-ready behaviour as secureGetString, for session storage.
        if (serviceWorker != null) {
            return serviceWorker.sessionGetString(key);
        } else {
            return null;
        }
    }

    public static void sessionSetString(final String key, final String value) {
        // Same deferred, per-call-thread pattern as secureSetString.
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    if (serviceWorker != null) {
                        serviceWorker.sessionSetString(key, value);
                        break;
                    }
                    try {
                        MADPLogger.d("Engine::sessionSetString::waiting ServiceWorker newServiceWorker");
                        Thread.sleep(50);
                    } catch (Exception ex) {
                        MADPLogger.d("Engine::sessionSetString::error:" + ex.getMessage());
                    }
                }
            }

        }).start();
    }

    /**
     * Gives an empty string, not null, when no worker exists; only whether a token is present is
     * logged, never the token itself.
     */
    public static String getAuthToken() {
        String authToken = "";
        if (serviceWorker != null) {
            authToken = serviceWorker.getAuthToken();
        }
        MADPLogger.d("Engine::authToken present=" + !TextUtils.isEmpty(authToken));
        return authToken;
    }

    /**
     * 映射模块
     *
     * @param key   Key
     * @param clazz Value
     */
    public static void registerModule(String key, Class<? extends Activity> clazz) {
        // Adds an entry to the shared router, like the built-in weex and web routes added in
        // initEnvironment.
        Router.sharedRouter().map(key, clazz);
    }

    /***
     * 映射模块
     * @param key
     * @param callback
     */
    public static void registerModule(String key, Router.RouterCallback callback) {
        Router.sharedRouter().map(key, callback);
    }

    private static Bundle mBundle = null;

    /**
     * Plain static holder; getBundle returns whatever was last set, or null.
     */
    public static void setBundle(Bundle bundle) {
        Engine.mBundle = bundle;
    }

    public static Bundle getBundle() {
        if (Engine.mBundle != null) {
            return Engine.mBundle;
        }

        return null;
    }

    /**
     * Invoked once from initEnvironment on its calling thread, before the worker exists.
     */
    public interface InitEnvCallback {

        void doInitFinish();
    }

    /**
     * Returns 1 when no worker exists, otherwise the worker's own result.
     */
    public static long refreshCentral() {
        long ret = 1;

        if (serviceWorker != null) {
            ret = serviceWorker.refreshCentral();
        }

        return ret;
    }

    public static long refreshRepo(String name) {
        long ret = 1;

        if (serviceWorker != null) {

            // A null name is sent as an empty string; with no worker the name is ignored and 1 is
            // returned.
            if (name == null) {
                name = "";
            }

            ret = serviceWorker.refreshRepo(name);
        }

        return ret;
    }

    public static void launchStage(final String stageid) {
        // Deferred like the other setters, polling every 500 ms until the worker exists.
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    if (serviceWorker != null) {
                        serviceWorker.launchStage(stageid);
                        break;
                    }
                    try {
                        MADPLogger.d("Engine::launchStage::waiting ServiceWorker newServiceWorker");
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        MADPLogger.d("Engine::launchStage::error:" + ex.getMessage());
                    }
                }
            }

        }).start();
    }

    /**
     * 与 serviceWorker 进行通信的
     *
     * @param url         请求 URL
     * @param method      请求方法
     * @param body        请求内容
     * @param headers     请求的头部信息
     * @param needRedhect 是否需要重定向
     */
    public static ApiResponse resourceApi(final String url, final String method, final String body,
                                          final Map<String, String> headers, boolean needRedhect) {
        MADPLogger.d("NetWork::resourceApi::url = [" + url + "], method = [" + method + "], body = [" + body + "], header = [" + headers + "], needRedirect = [" + needRedhect + "]");
        // Adds two headers unless present: X-AuthToken-Local from getAuthToken, which is empty
        // without a worker, and stage-type=web. A non-null map passed in is modified in place; a
        // null map yields a new one holding just these two keys.
        Map<String, String> newHeaders = headers;
        if (newHeaders == null) {
            newHeaders = new HashMap<>();
        }
        if (!newHeaders.containsKey("X-AuthToken-Local")) {
            String authToken = getAuthToken();
            newHeaders.put("X-AuthToken-Local", authToken);
        }
        if (!newHeaders.containsKey("stage-type")) {
            newHeaders.put("stage-type", "web");
        }
        // The map is serialized to a JSON string with fastjson and passed to the string overload.
        String headerJson = com.alibaba.fastjson.JSONObject.toJSONString(newHeaders);
        return resourceApi(url, method, body, headerJson, needRedhect);
    }

    public static ApiResponse resourceApi(final String url, final String method, final String body,
                                          final String header, boolean needRedirect) {
        // The auth token in the header JSON is masked in the log.
        MADPLogger.d("NetWork::resourceApi::url = [" + url + "], method = [" + method + "], body = [" + body + "], header = [" + String.valueOf(header).replaceAll("(\"X-AuthToken-Local\":\")[^\"]*", "$1***") + "], needRedirect = [" + needRedirect + "]");
        // Returns null when there is no worker. An empty response header is replaced with "{}" so
        // callers can always parse it as JSON.
        if (serviceWorker != null) {
            ApiResponse response = serviceWorker.resourceApi(url, method, body, header, needRedirect);

            if (TextUtils.isEmpty(response.getHeader())) {
                response.setHeader(new JSONObject(new HashMap<>()).toString());
                MADPLogger.d("NetWork::resourceApi::response::" + " headers is null");
            }

            MADPLogger.d("NetWork::resourceApi::response::url = [" + url + "], stateCode = [" + response.getCode()
                    + "], conntentType = [" + response.getContentType() + "], header = [" + response.getHeader()
                    + "], body = [" + response.getBody() + "]");

            return response;
        } else {
            return null;
        }
    }

    /**
     * 返回一个被映射的 URL
     *
     * @param url 原始 URL
     */
    public static String getMappedUrl(String url) {
        // Returns an empty string, not the input URL, when no worker exists.
        if (serviceWorker != null) {
            return serviceWorker.getMappedUrl(url);
        } else {
            MADPLogger.e("ServiceWorker is null");
        }
        return "";
    }

    /**
     * 通过 ServiceWorker 进行 DNS 解析
     *
     * @param dns 待解析的内容
     */
    public static String getDNS(String dns) {
        if (serviceWorker != null) {
            return serviceWorker.getDNS(dns);
        }

        // Fixed fallback address returned when no worker exists.
        return "0.0.0.0";
    }


    /**
     * 注入自定义加密器
     *
     * @param encryptioner   自定义加密器
     * @param encryptionType 加密类型
     */
    public static void registryCustomEncryption(final CustomEncryptioner encryptioner, final int encryptionType) {
        // Registration is deferred to a new thread that polls every 500 ms until the worker
        // exists.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    if (serviceWorker != null) {
                        serviceWorker.registryCustomEncryption(encryptioner, encryptionType);
                        break;
                    }
                    try {
                        MADPLogger.d("Engine::registryCustomEncryption::waiting ServiceWorker newServiceWorker");
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        MADPLogger.d("Engine::registryCustomEncryption::error:" + ex.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * 注销自定义加密器
     */
    public static void cancelCustomEncryption() {
        // Does not wait for the worker. Called before it exists, nothing is cancelled, and a
        // registration still pending in registryCustomEncryption's thread is applied later.
        if (serviceWorker != null) {
            MADPLogger.d("Engine::cancelCustomEncryption");
            serviceWorker.cancelCustomEncryption();
        } else {
            MADPLogger.d("Engine::cancelCustomEncryption::worker is null");
        }
    }

    /**
     * 配置 X5 环境变量
     *
     * @param application
     */
    private static void initX5Environment(Application application) {
        // Both callbacks only log; initEnvironment does not wait for X5 to finish.
        QbSdk.initX5Environment(application, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                MADPLogger.d("x5 onCoreInitFinished");
            }

            @Override
            public void onViewInitFinished(boolean b) {
                MADPLogger.d("x5 onViewInitFinished");
            }
        });
    }
}
