/*
 * Weex component "web": shows the page of its src attribute in a MADWebView, so the page gets the
 * SDK's handling of local 127.0.0.1 requests, the local certificate and the context JavaScript API
 * of the stage showing the Weex page. A relative src is resolved against the Weex page's URL.
 */
package tech.belnevex.core.weexsupport.component.web;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

import java.net.MalformedURLException;
import java.net.URL;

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
        if (TextUtils.isEmpty(url) || getHostView() == null) {
            return;
        }
        try {
            url = new URL(new URL(getInstance().getBundleUrl()), url).toString();
        } catch (MalformedURLException e) {
            MADPLogger.d("WXWeb::setUrl::not relative to the page:" + url);
        }
        getHostView().loadUrl(url);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (getHostView() != null) {
            getHostView().handleActivityResult(requestCode, resultCode, data);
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
