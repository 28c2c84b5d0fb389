package tech.belnevex.core.weexsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.taobao.weex.InitConfig;
import com.taobao.weex.RenderContainer;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.common.WXResponse;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import tech.belnevex.core.weexsupport.component.charts.WXChartLineViewComponent;
import tech.belnevex.core.weexsupport.component.charts.WXChartPieViewComponent;
import tech.belnevex.core.weexsupport.component.lockpattern.WXLockPatternComponent;
import tech.belnevex.core.weexsupport.module.WXCameraModule;
import tech.belnevex.core.weexsupport.module.WXContactsModule;
import tech.belnevex.core.weexsupport.module.WXCountlyModule;
import tech.belnevex.core.weexsupport.module.WXFingerPrintModule;
import tech.belnevex.core.weexsupport.module.WXMapNaviModule;
import tech.belnevex.core.weexsupport.module.WXSystemShareModule;

/** Renders a page of the example stage package in an activity through the Weex stand-in. */
final class Pages {
    static WXSDKInstance render(Activity activity, String path) throws Exception {
        WXSDKEngine.initialize(activity.getApplication(), new InitConfig.Builder().setHttpAdapter((request, listener) -> {
            WXResponse response = new WXResponse();
            try (InputStream in = activity.getAssets().open("madp/" + path)) {
                response.data = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                response.statusCode = "200";
            } catch (Exception e) {
                response.statusCode = "404";
            }
            listener.onHttpFinish(response);
        }).build());
        WXSDKEngine.registerComponent("weex-chart-pie", WXChartPieViewComponent.class);
        WXSDKEngine.registerComponent("weex-chart-line", WXChartLineViewComponent.class);
        WXSDKEngine.registerComponent("weex-lockview", WXLockPatternComponent.class);
        WXSDKEngine.registerModule("weex-camera", WXCameraModule.class);
        WXSDKEngine.registerModule("weex-contacts", WXContactsModule.class);
        WXSDKEngine.registerModule("fingerprint", WXFingerPrintModule.class);
        WXSDKEngine.registerModule("system-share", WXSystemShareModule.class);
        WXSDKEngine.registerModule("nav-map", WXMapNaviModule.class);
        WXSDKEngine.registerModule("countly", WXCountlyModule.class);
        WXSDKInstance instance = new WXSDKInstance(activity);
        RenderContainer container = new RenderContainer(activity);
        activity.setContentView(container);
        instance.setRenderContainer(container);
        instance.renderByUrl(path, "http://127.0.0.1/" + path, null, null, WXRenderStrategy.APPEND_ASYNC);
        shadowOf(Looper.getMainLooper()).idle();
        return instance;
    }
}
