/*
 * Stand-in for the Weex SDK (0.18.0 API): keeps the adapters of the InitConfig and the registered
 * module and component classes by name ("image" is built in). There is no script engine to start, so
 * initialize reports initialized as soon as it has kept the adapters.
 */
package com.taobao.weex;

import android.app.Application;

import com.taobao.weex.adapter.IWXHttpAdapter;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.adapter.IWXJSExceptionAdapter;
import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXImage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WXSDKEngine {
    static final Map<String, Class<? extends WXModule>> modules = new ConcurrentHashMap<>();
    static final Map<String, Class<? extends WXComponent>> components = new ConcurrentHashMap<>();
    private static volatile InitConfig config;

    static {
        components.put("image", WXImage.class);
    }

    public static void initialize(Application application, InitConfig initConfig) {
        config = initConfig;
    }

    public static boolean isInitialized() {
        return config != null;
    }

    public static boolean registerModule(String name, Class<? extends WXModule> moduleClass) throws WXException {
        modules.put(name, moduleClass);
        return true;
    }

    public static boolean registerComponent(String type, Class<? extends WXComponent> componentClass) throws WXException {
        components.put(type, componentClass);
        return true;
    }

    public static IWXHttpAdapter getIWXHttpAdapter() {
        return config == null ? null : config.httpAdapter;
    }

    public static IWXImgLoaderAdapter getIWXImgLoaderAdapter() {
        return config == null ? null : config.imgAdapter;
    }

    static IWXJSExceptionAdapter getIWXJSExceptionAdapter() {
        return config == null ? null : config.jsExceptionAdapter;
    }
}
