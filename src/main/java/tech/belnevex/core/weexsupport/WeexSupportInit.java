/*
 * Initialises the Weex SDK once per process with this package's image, JS-exception and HTTP
 * adapters, and registers the native modules and components that Weex pages reach by name.
 * getInstance creates the single instance, and creating it is what runs SDK initialisation. A
 * caller therefore gets the instance first and then calls registerAll on it, so registration
 * always follows initialisation.
 */
package tech.belnevex.core.weexsupport;

import android.app.Application;

import com.taobao.weex.InitConfig;
import com.taobao.weex.WXSDKEngine;

import tech.belnevex.core.weexsupport.adapter.HttpsImageAdapter;
import tech.belnevex.core.weexsupport.adapter.JsExceptionAdapter;
import tech.belnevex.core.weexsupport.adapter.WeexOkHttpAdapter;
import tech.belnevex.core.weexsupport.component.WXDocumentComponent;
import tech.belnevex.core.weexsupport.component.charts.WXChartLineViewComponent;
import tech.belnevex.core.weexsupport.component.charts.WXChartPieViewComponent;
import tech.belnevex.core.weexsupport.component.lockpattern.WXLockPatternComponent;
import tech.belnevex.core.weexsupport.component.web.WXWeb;
import tech.belnevex.core.weexsupport.module.ContextModule;
import tech.belnevex.core.weexsupport.module.RunningEnvCheckModule;
import tech.belnevex.core.weexsupport.module.VersionModule;
import tech.belnevex.core.weexsupport.module.WXCameraModule;
import tech.belnevex.core.weexsupport.module.WXContactsModule;
import tech.belnevex.core.weexsupport.module.WXCountlyModule;
import tech.belnevex.core.weexsupport.module.WXDeviceInfoModule;
import tech.belnevex.core.weexsupport.module.WXFingerPrintModule;
import tech.belnevex.core.weexsupport.module.WXMapNaviModule;
import tech.belnevex.core.weexsupport.module.WXModalUIModule;
import tech.belnevex.core.weexsupport.module.WXQRModule;
import tech.belnevex.core.weexsupport.module.WXScreenMetricsModule;
import tech.belnevex.core.weexsupport.module.WXSystemShareModule;
import tech.belnevex.core.weexsupport.module.http.WXStreamModule;

/**
 * Weex组件注册
 */

public final class WeexSupportInit {
    /**
     * Volatile so that a thread seeing a non-null reference outside the lock also sees a fully
     * constructed object, which the unlocked first check in getInstance relies on.
     */
    private static volatile WeexSupportInit instance = null;

    /**
     * Private, so the SDK initialisation below runs only through getInstance, at most once per
     * loaded class.
     */
    private WeexSupportInit(Application app) {
        // 初始化Weex SDK
        WXSDKEngine.initialize(app, new InitConfig.Builder()
                .setImgAdapter(new HttpsImageAdapter())
                .setJSExceptionAdapter(new JsExceptionAdapter())
                .setHttpAdapter(new WeexOkHttpAdapter())
                .build());
    }

    /**
     * Only the call that creates the instance uses the Application argument; later calls return
     * the existing instance and ignore it.
     */
    public static WeexSupportInit getInstance(Application app) {
        if (null == instance) {
            synchronized (WeexSupportInit.class) {
                // Checked again under the lock because another thread may have created the
                // instance between the first check and entering the monitor; without this check
                // initialize could run twice.
                if (null == instance) {
                    instance = new WeexSupportInit(app);
                }
            }
        }

        return instance;
    }

    //注册所有Weex模块与组件，新组件须在此处添加注册动作
    public void registerAll() {
        try {
            // The first argument is the name page code uses to reach the module or the component
            // tag, and the second is the native class Weex instantiates for it.
            WXSDKEngine.registerModule("stream", WXStreamModule.class);
            WXSDKEngine.registerModule("context", ContextModule.class);
            WXSDKEngine.registerModule("envcheck", RunningEnvCheckModule.class);
            WXSDKEngine.registerModule("screen-metrics", WXScreenMetricsModule.class);
            WXSDKEngine.registerComponent("web", WXWeb.class);
            WXSDKEngine.registerModule("version", VersionModule.class);
            WXSDKEngine.registerModule("modal", WXModalUIModule.class);
            WXSDKEngine.registerComponent("weex-document", WXDocumentComponent.class);
            WXSDKEngine.registerModule("weex-camera", WXCameraModule.class);
            WXSDKEngine.registerModule("weex-contacts", WXContactsModule.class);
            WXSDKEngine.registerModule("qr-code", WXQRModule.class);
            WXSDKEngine.registerModule("fingerprint", WXFingerPrintModule.class);
            WXSDKEngine.registerComponent("weex-lockview", WXLockPatternComponent.class);
            WXSDKEngine.registerComponent("weex-chart-pie", WXChartPieViewComponent.class);
            WXSDKEngine.registerComponent("weex-chart-line", WXChartLineViewComponent.class);//图表组件
            WXSDKEngine.registerModule("system-share", WXSystemShareModule.class);
            WXSDKEngine.registerModule("nav-map", WXMapNaviModule.class);
            WXSDKEngine.registerModule("countly", WXCountlyModule.class);//countly统计模块
            WXSDKEngine.registerModule("device-info", WXDeviceInfoModule.class);//device info模块
        } catch (Exception e) {
            // One try covers every registration, so if a call throws, the registrations after it
            // in this list are skipped and the failure is only printed, not rethrown.
            e.printStackTrace();
        }
    }

}
