/*
 * Weex component "web": shows the page of its src attribute in a MADWebView, so the page gets the
 * SDK's handling of local 127.0.0.1 requests, the local certificate and the context JavaScript API
 * of the stage showing the Weex page.
 */
package tech.belnevex.core.weexsupport.component.web;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

import tech.belnevex.core.MADWebView;
import tech.belnevex.core.utils.MADPLogger;

public class WXWeb extends WXComponent<MADWebView> {

    public WXWeb(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    @Override
    protected MADWebView initComponentHostView(@NonNull Context context) {
        return new MADWebView(context);
    }

    @WXComponentProp(name = "src")
    public void setUrl(String url) {
        MADPLogger.d("WXWeb::setUrl::" + url);
        if (!TextUtils.isEmpty(url) && getHostView() != null) {
            getHostView().loadUrl(url);
        }
    }

    @Override
    public void destroy() {
        if (getHostView() != null) {
            getHostView().destroyWebView();
        }
        super.destroy();
    }
}
