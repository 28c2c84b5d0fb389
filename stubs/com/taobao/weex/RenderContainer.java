/*
 * Stand-in for the Weex SDK (0.18.0 API): the view a WXSDKInstance renders its page into.
 */
package com.taobao.weex;

import android.content.Context;
import android.widget.FrameLayout;

public class RenderContainer extends FrameLayout {
    public RenderContainer(Context context) {
        super(context);
    }
}
