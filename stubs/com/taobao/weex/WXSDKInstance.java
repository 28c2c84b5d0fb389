/*
 * Stand-in for the Weex SDK (0.18.0 API): one page. renderByUrl fetches the bundle through the
 * registered IWXHttpAdapter and, on status "200", builds it on the main looper from its JSON element
 * tree {"type", "attr", "style", "children"}: "div" a vertical LinearLayout, "text" a TextView of
 * attr "value", and every registered component type ("image" built in) created with its
 * (WXSDKInstance, WXDomObject, WXVContainer) constructor and given its attributes; style width and
 * height are pixels. The page goes into the RenderContainer, then the render listener gets
 * onViewCreated and onRenderSuccess, or onException with the failed fetch's status code and message.
 *
 * There is no script engine: callModuleMethod stands in for a page script's module call, and the
 * events components fire are kept in getFiredEvents. The instance hands the activity's events on to
 * the modules and components it created.
 */
package com.taobao.weex;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.adapter.IWXHttpAdapter;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXJSExceptionInfo;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.common.WXRequest;
import com.taobao.weex.common.WXResponse;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.NestedContainer;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WXSDKInstance {
    private static final String TAG = "WXSDKInstance";
    private final Context mContext;
    private RenderContainer mRenderContainer;
    private IWXRenderListener mRenderListener;
    private String mBundleUrl;
    private volatile boolean mDestroyed;
    private final Map<String, WXModule> mModules = new HashMap<>();
    private final List<WXComponent> mComponents = new ArrayList<>();
    private final List<Map.Entry<String, Map<String, Object>>> mFiredEvents = new ArrayList<>();

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setRenderContainer(RenderContainer container) {
        mRenderContainer = container;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        mRenderListener = listener;
    }

    /** The stand-in renders no embedded pages, so the interceptor is never asked. */
    public void setNestedInstanceInterceptor(NestedInstanceInterceptor interceptor) {
    }

    public void setBundleUrl(String url) {
        mBundleUrl = url;
    }

    public String getBundleUrl() {
        return mBundleUrl;
    }

    /** The stand-in keeps no render statistics. */
    public void setTrackComponent(boolean trackComponent) {
    }

    /** The events the page's components fired, oldest first: type and parameters. */
    public List<Map.Entry<String, Map<String, Object>>> getFiredEvents() {
        return mFiredEvents;
    }

    public void renderByUrl(String pageName, String url, Map<String, Object> options, String jsonInitData,
                            WXRenderStrategy flag) {
        mBundleUrl = url;
        WXRequest request = new WXRequest();
        request.url = url;
        request.method = "GET";
        request.paramMap = new HashMap<>();
        WXSDKEngine.getIWXHttpAdapter().sendRequest(request, new IWXHttpAdapter.OnHttpListener() {
            @Override
            public void onHttpStart() {
            }

            @Override
            public void onHeadersReceived(int statusCode, Map<String, List<String>> headers) {
            }

            @Override
            public void onHttpUploadProgress(int uploadProgress) {
            }

            @Override
            public void onHttpResponseProgress(int loadedLength) {
            }

            @Override
            public void onHttpFinish(final WXResponse response) {
                WXSDKManager.getInstance().postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        render(response);
                    }
                }, 0);
            }
        });
    }

    private void render(WXResponse response) {
        if (mDestroyed) {
            return;
        }
        String data = response.data;
        if (data == null && response.originalData != null) {
            data = new String(response.originalData, StandardCharsets.UTF_8);
        }
        if (!"200".equals(response.statusCode) || TextUtils.isEmpty(data)) {
            renderError(response.statusCode, response.errorMsg);
            return;
        }
        View root;
        try {
            WXDomObject dom = new WXDomObject();
            dom.parseFromJson(JSON.parseObject(data));
            root = createView(dom, mRenderContainer);
        } catch (Exception e) {
            renderError("wx_render_error", e.toString());
            return;
        }
        if (WXEnvironment.isOpenDebugLog()) {
            Log.d(TAG, "rendered " + mBundleUrl);
        }
        if (mRenderListener != null) {
            mRenderListener.onViewCreated(this, mRenderContainer != null ? mRenderContainer : root);
        }
        for (WXComponent component : new ArrayList<>(mComponents)) {
            component.onRenderFinish(2);
        }
        if (mRenderListener != null) {
            mRenderListener.onRenderSuccess(this, root.getWidth(), root.getHeight());
        }
    }

    private void renderError(String errCode, String msg) {
        Log.w(TAG, "render of " + mBundleUrl + " failed: " + errCode + " " + msg);
        if (mRenderListener != null) {
            mRenderListener.onException(this, errCode, msg);
        }
    }

    /** Builds one element and its children into parent (none for the root without a container). */
    private View createView(WXDomObject dom, ViewGroup parent) throws Exception {
        String type = dom.getType();
        Class<? extends WXComponent> componentClass = WXSDKEngine.components.get(type);
        WXComponent component = null;
        View view;
        if ("div".equals(type)) {
            LinearLayout layout = new LinearLayout(mContext);
            layout.setOrientation(LinearLayout.VERTICAL);
            view = layout;
        } else if ("text".equals(type)) {
            TextView text = new TextView(mContext);
            Object value = dom.getAttrs().get("value");
            text.setText(value == null ? "" : value.toString());
            view = text;
        } else if (componentClass != null) {
            component = componentClass.getConstructor(WXSDKInstance.class, WXDomObject.class, WXVContainer.class)
                    .newInstance(this, dom, null);
            component.createView();
            mComponents.add(component);
            view = component.getHostView();
        } else {
            throw new IllegalArgumentException("unknown element type: " + type);
        }
        float width = dom.getStyles().getWidth();
        float height = dom.getStyles().getDefaultHeight();
        view.setLayoutParams(new ViewGroup.LayoutParams(width > 0 ? (int) width : ViewGroup.LayoutParams.MATCH_PARENT,
                height > 0 ? (int) height : ViewGroup.LayoutParams.WRAP_CONTENT));
        if (parent != null) {
            parent.addView(view);
        }
        if (component != null) {
            component.updateProperties(dom.getAttrs());
        }
        if ("div".equals(type)) {
            for (int i = 0; i < dom.getChildCount(); i++) {
                createView(dom.getChild(i), (ViewGroup) view);
            }
        }
        return view;
    }

    /**
     * Stands in for a page script calling a module: creates the module registered under that name
     * for this instance (once; its mWXSDKInstance is this instance), calls its @JSMethod of that name
     * (or alias) on the calling thread, with each argument converted to the parameter's type (pass
     * JSCallback objects as they are), and returns the method's result. A failure is reported to the
     * IWXJSExceptionAdapter and then thrown.
     */
    public Object callModuleMethod(String module, String method, Object... args) {
        try {
            WXModule target = mModules.get(module);
            if (target == null) {
                Class<? extends WXModule> moduleClass = WXSDKEngine.modules.get(module);
                if (moduleClass == null) {
                    throw new IllegalArgumentException("module not registered: " + module);
                }
                target = moduleClass.newInstance();
                target.mWXSDKInstance = this;
                mModules.put(module, target);
            }
            for (Method candidate : target.getClass().getMethods()) {
                JSMethod jsMethod = candidate.getAnnotation(JSMethod.class);
                if (jsMethod == null
                        || !method.equals("_".equals(jsMethod.alias()) ? candidate.getName() : jsMethod.alias())) {
                    continue;
                }
                Type[] types = candidate.getGenericParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    Object arg = args != null && i < args.length ? args[i] : null;
                    boolean fits = arg == null || candidate.getParameterTypes()[i].isInstance(arg);
                    values[i] = fits ? arg : TypeUtils.cast(arg, types[i], ParserConfig.getGlobalInstance());
                }
                return candidate.invoke(target, values);
            }
            throw new IllegalArgumentException("no @JSMethod " + method + " in module " + module);
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            if (WXSDKEngine.getIWXJSExceptionAdapter() != null) {
                WXSDKEngine.getIWXJSExceptionAdapter().onJSException(
                        new WXJSExceptionInfo(mBundleUrl, module + "." + method, cause.toString()));
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    private List<IWXActivityStateListener> stateListeners() {
        List<IWXActivityStateListener> listeners = new ArrayList<IWXActivityStateListener>(mModules.values());
        listeners.addAll(mComponents);
        return listeners;
    }

    /** Nothing the stand-in creates listens for the activity's creation. */
    public void onActivityCreate() {
    }

    public void onActivityResume() {
        for (IWXActivityStateListener listener : stateListeners()) {
            listener.onActivityResume();
        }
    }

    public void onActivityPause() {
        for (IWXActivityStateListener listener : stateListeners()) {
            listener.onActivityPause();
        }
    }

    public void onActivityStop() {
        for (IWXActivityStateListener listener : stateListeners()) {
            listener.onActivityStop();
        }
    }

    public void onActivityDestroy() {
        for (IWXActivityStateListener listener : stateListeners()) {
            listener.onActivityDestroy();
        }
    }

    /** Hands the back press to every module and component; true when one of them handled it. */
    public boolean onBackPressed() {
        boolean handled = false;
        for (IWXActivityStateListener listener : stateListeners()) {
            handled |= listener.onActivityBack();
        }
        return handled;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (WXModule module : new ArrayList<>(mModules.values())) {
            module.onActivityResult(requestCode, resultCode, data);
        }
        for (WXComponent component : new ArrayList<>(mComponents)) {
            component.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (WXModule module : new ArrayList<>(mModules.values())) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        for (WXComponent component : new ArrayList<>(mComponents)) {
            component.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** Destroys the components; a fetch that finishes later is not rendered. */
    public void destroy() {
        mDestroyed = true;
        for (WXComponent component : new ArrayList<>(mComponents)) {
            component.destroy();
        }
        mComponents.clear();
        mModules.clear();
    }

    public interface NestedInstanceInterceptor {
        void onCreateNestInstance(WXSDKInstance instance, NestedContainer container);
    }
}
