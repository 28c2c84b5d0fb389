/*
 * The page's "envcheck" module: tells the page whether it runs in a debug environment, answering
 * the app's debuggable flag and the worker's debug-build flag for the page's context together.
 */
package tech.belnevex.core.weexsupport.module;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import tech.belnevex.core.ContextPool;

public class RunningEnvCheckModule extends WXModule {

    @JSMethod
    public void check(JSCallback callback) {
        Activity activity = (Activity) mWXSDKInstance.getContext();
        JSONObject answer = new JSONObject();
        answer.put("debuggable", (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        answer.put("debugBuild", ContextPool.sharedPool().get(activity).rawContext.isDebugBuild() != 0);
        callback.invoke(answer);
    }
}
