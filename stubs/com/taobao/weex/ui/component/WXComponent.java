/*
 * Stand-in for the Weex SDK (0.18.0 API): a native element of a page. WXSDKInstance creates it with
 * the (WXSDKInstance, WXDomObject, WXVContainer) constructor, calls createView, places the host view
 * and hands it the element's attributes through its @WXComponentProp setters (updateProperties).
 * fireEvent records the event on the instance (WXSDKInstance.getFiredEvents) in place of sending it
 * to the page's script.
 */
package com.taobao.weex.ui.component;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.IWXActivityStateListener;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.ImmutableDomObject;
import com.taobao.weex.dom.WXDomObject;

import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.Map;

public abstract class WXComponent<T extends View> implements IWXActivityStateListener {
    private final WXSDKInstance mInstance;
    private final WXDomObject mDomObj;
    private T mHost;

    public WXComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        mInstance = instance;
        mDomObj = dom;
    }

    protected abstract T initComponentHostView(@NonNull Context context);

    /** Creates the host view, then calls onCreate. */
    public final void createView() {
        mHost = initComponentHostView(getContext());
        onCreate();
    }

    /** Calls the @WXComponentProp setter of each attribute, converting the value to its parameter type. */
    public void updateProperties(Map<String, Object> props) {
        for (Method method : getClass().getMethods()) {
            WXComponentProp prop = method.getAnnotation(WXComponentProp.class);
            if (prop == null || !props.containsKey(prop.name()) || method.getParameterTypes().length != 1) {
                continue;
            }
            try {
                Object value = TypeUtils.cast(props.get(prop.name()), method.getGenericParameterTypes()[0],
                        ParserConfig.getGlobalInstance());
                method.invoke(this, value);
            } catch (Exception e) {
                Log.w("WXComponent", "setting " + prop.name() + " failed", e);
            }
        }
    }

    public T getHostView() {
        return mHost;
    }

    public Context getContext() {
        return mInstance.getContext();
    }

    public WXSDKInstance getInstance() {
        return mInstance;
    }

    public ImmutableDomObject getDomObject() {
        return mDomObj;
    }

    /** Records the event on the instance, where a test reads it. */
    public void fireEvent(String type, Map<String, Object> params) {
        mInstance.getFiredEvents().add(new AbstractMap.SimpleEntry<String, Map<String, Object>>(type, params));
    }

    protected void onCreate() {
    }

    public void destroy() {
    }

    public void onRenderFinish(int state) {
    }

    public void updateAttrs(WXComponent component) {
        updateProperties(component.getDomObject().getAttrs());
    }

    /** Hands the host view out and forgets it. */
    public View detachViewAndClearPreInfo() {
        View host = mHost;
        mHost = null;
        return host;
    }

    @Override
    public void onActivityResume() {
    }

    @Override
    public void onActivityPause() {
    }

    @Override
    public void onActivityStop() {
    }

    @Override
    public void onActivityDestroy() {
    }

    @Override
    public boolean onActivityBack() {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
