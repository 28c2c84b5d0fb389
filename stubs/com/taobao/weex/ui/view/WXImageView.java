/*
 * Stand-in for the Weex SDK (0.18.0 API): the host view of an image element, holding its component.
 */
package com.taobao.weex.ui.view;

import android.content.Context;
import android.widget.ImageView;

import com.taobao.weex.ui.component.WXImage;

public class WXImageView extends ImageView {
    private WXImage component;

    public WXImageView(Context context) {
        super(context);
    }

    public void holdComponent(WXImage component) {
        this.component = component;
    }

    public WXImage getComponent() {
        return component;
    }
}
