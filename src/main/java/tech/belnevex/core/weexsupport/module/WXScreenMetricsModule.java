/*
 * The page's "screen-metrics" module: answers the screen's width and height in pixels, its
 * density, the status bar height and whether a navigation bar is shown.
 */
package tech.belnevex.core.weexsupport.module;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import tech.belnevex.core.rightbar.RightBar;
import tech.belnevex.core.utils.ScreenUtil;

public class WXScreenMetricsModule extends WXModule {

    @JSMethod
    public void getScreenMetrics(JSCallback callback) {
        Activity activity = (Activity) mWXSDKInstance.getContext();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        JSONObject answer = new JSONObject();
        answer.put("width", metrics.widthPixels);
        answer.put("height", metrics.heightPixels);
        answer.put("density", metrics.density);
        answer.put("statusBarHeight", new RightBar(activity).getStatusBarHeight(activity));
        answer.put("hasNavigationBar", ScreenUtil.hasNavigationBar(activity));
        callback.invoke(answer);
    }
}
