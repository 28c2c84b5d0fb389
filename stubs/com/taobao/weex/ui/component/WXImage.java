/*
 * Stand-in for the Weex SDK (0.18.0 API): the built-in "image" element. Its src is loaded through
 * the registered IWXImgLoaderAdapter (a relative src against the page's bundle URL), with the
 * "placeholder" attribute as the strategy's placeholder.
 */
package com.taobao.weex.ui.component;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.dom.WXImageQuality;
import com.taobao.weex.ui.view.WXImageView;

import java.net.URI;

public class WXImage extends WXComponent<ImageView> {

    public WXImage(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    @Override
    protected ImageView initComponentHostView(@NonNull Context context) {
        WXImageView view = new WXImageView(context);
        view.holdComponent(this);
        return view;
    }

    @WXComponentProp(name = "src")
    public void setSrc(String src) {
        if (WXSDKEngine.getIWXImgLoaderAdapter() == null) {
            return;
        }
        // A relative src is resolved against the page's bundle URL.
        String bundleUrl = getInstance().getBundleUrl();
        if (src != null && Uri.parse(src).getScheme() == null && bundleUrl != null) {
            src = URI.create(bundleUrl).resolve(src).toString();
        }
        WXImageStrategy strategy = new WXImageStrategy();
        Object placeholder = getDomObject().getAttrs().get("placeholder");
        strategy.placeHolder = placeholder == null ? null : placeholder.toString();
        WXSDKEngine.getIWXImgLoaderAdapter().setImage(src, getHostView(), WXImageQuality.AUTO, strategy);
    }
}
