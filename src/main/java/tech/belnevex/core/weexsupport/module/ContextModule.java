/*
 * The page's "context" module: the JavaScript face of the ContextPool.MADContext that belongs to
 * the activity showing this Weex instance (found by that activity's "__ContextID" extra). Each
 * method forwards to the MADContext of the same name; methods with a result answer it through
 * their callback. getCurrentStageStack answers AppManagerDelegate's stage stack (a JSON array of
 * stage names, oldest first).
 */
package tech.belnevex.core.weexsupport.module;

import android.app.Activity;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import tech.belnevex.core.AppManagerDelegate;
import tech.belnevex.core.ContextPool;

/**
 * None of the methods cache the MADContext: context() looks it up again on every call. So a method
 * always reaches the context of the activity that currently hosts the instance.
 */
public class ContextModule extends WXModule {

    private ContextPool.MADContext context() {
        // This has a precondition: the Weex instance must have been created with an Activity, or
        // the cast throws ClassCastException before ContextPool is consulted.
        return ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext());
    }

    //region navigation
    @JSMethod
    public void launchStage(String url) {
        // Methods without a JSCallback give the page no answer or confirmation. Whatever they
        // cause happens only on the MADContext.
        context().launchStage(url);
    }

    @JSMethod
    public void replaceStage(String path) {
        context().replaceStage(path);
    }

    @JSMethod
    public void next() {
        context().next();
    }

    @JSMethod
    public void finish() {
        context().finish();
    }

    @JSMethod
    public void finishTo(String stageName) {
        context().finishTo(stageName);
    }

    @JSMethod
    public void finishWithReturnValue(String values) {
        // values goes to the MADContext unparsed. getReturnValue is how a stage reads a value set
        // this way.
        context().finishWithReturnValue(values);
    }

    @JSMethod
    public void getReturnValue(JSCallback callback) {
        // The callback is invoked at once with whatever the MADContext returns. If that value is
        // null, the page receives it as it is.
        callback.invoke(context().getReturnValue());
    }

    @JSMethod
    public void getCurrentStageStack(JSCallback callback) {
        // This method uses no activity: the stage stack comes from the AppManagerDelegate
        // singleton and is shared by all stages, so the answer is the same from any page.
        callback.invoke(AppManagerDelegate.getInstance().getCurrentStageStack());
    }

    @JSMethod
    public void isStageAvailable(String stage, JSCallback callback) {
        callback.invoke(context().isStageAvailable(stage));
    }
    //endregion

    //region params and path
    @JSMethod
    public void getParam(String key, JSCallback callback) {
        // A key the context does not hold is answered with whatever MADContext.getParam returns
        // for it; this module adds no default.
        callback.invoke(context().getParam(key));
    }

    @JSMethod
    public void getPath(JSCallback callback) {
        callback.invoke(context().getPath());
    }
    //endregion

    //region session and secure storage
    @JSMethod
    public void sessionGetString(String key, JSCallback callback) {
        callback.invoke(context().sessionGetString(key));
    }

    @JSMethod
    public void sessionSetString(String key, String value) {
        // Session and secure storage each go through their own pair of MADContext methods. A value
        // set with sessionSetString is read back only through sessionGetString, not through
        // secureGetString.
        context().sessionSetString(key, value);
    }

    @JSMethod
    public void secureGetString(String key, JSCallback callback) {
        callback.invoke(context().secureGetString(key));
    }

    @JSMethod
    public void secureSetString(String key, String value) {
        context().secureSetString(key, value);
    }
    //endregion

    //region tokens and claims
    @JSMethod
    public void setToken(String token, JSCallback callback) {
        // Unlike clearToken, setToken has a callback, so the page receives the result
        // MADContext.setToken returns.
        callback.invoke(context().setToken(token));
    }

    @JSMethod
    public void checkToken(JSCallback callback) {
        callback.invoke(context().checkToken());
    }

    @JSMethod
    public void clearToken() {
        context().clearToken();
    }

    @JSMethod
    public void getTokenClaimString(String key, JSCallback callback) {
        callback.invoke(context().getTokenClaimString(key));
    }

    @JSMethod
    public void getTokenClaimKeys(JSCallback callback) {
        callback.invoke(context().getTokenClaimKeys());
    }
    //endregion

    //region timestamp
    @JSMethod
    public void getTimestamp(JSCallback callback) {
        callback.invoke(context().getTimestamp());
    }

    @JSMethod
    public void setTimestamp(String timestamp) {
        context().setTimestamp(timestamp);
    }
    //endregion

    //region env, mapped URLs and app info
    @JSMethod
    public void envGet(String key, JSCallback callback) {
        callback.invoke(context().envGet(key));
    }

    @JSMethod
    public void getEnvKeys(JSCallback callback) {
        callback.invoke(context().getEnvKeys());
    }

    @JSMethod
    public void switchEnv(String envKey) {
        // Switching the environment acts on the MADContext. Later envGet and getEnvKeys calls read
        // from that same context.
        context().switchEnv(envKey);
    }

    @JSMethod
    public void getMappedUrl(String url, JSCallback callback) {
        callback.invoke(context().getMappedUrl(url));
    }

    @JSMethod
    public void getMappedFileUrl(String path, JSCallback callback) {
        callback.invoke(context().getMappedFileUrl(path));
    }

    @JSMethod
    public void getAppInfo(JSCallback callback) {
        callback.invoke(context().getAppInfo());
    }
    //endregion

    //region refresh, gray and events
    @JSMethod
    public void refreshRepo(String repoName, JSCallback callback) {
        // Both refresh calls answer the MADContext's return value straight away. This module does
        // not wait for any refresh to finish.
        callback.invoke(context().refreshRepo(repoName));
    }

    @JSMethod
    public void refreshCentral(JSCallback callback) {
        callback.invoke(context().refreshCentral());
    }

    @JSMethod
    public void handleGray(String grayString, JSCallback callback) {
        callback.invoke(context().handleGray(grayString));
    }

    @JSMethod
    public void recordEvent(String eventName, String param) {
        // The event name and the param string are forwarded unchanged, with no callback.
        context().recordEvent(eventName, param);
    }
    //endregion
}
