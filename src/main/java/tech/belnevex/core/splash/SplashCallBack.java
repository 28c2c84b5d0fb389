/*
 * Callback contract for the splash screen; CustomSplashView calls onCloseSplash when its skip view
 * is tapped or its count reaches 100.
 */
package tech.belnevex.core.splash;

import android.content.Context;

import com.taobao.weex.WXSDKInstance;

/**
 * 开机启动页监听事件
 */

public interface SplashCallBack {

    void initSplashView(Context context, String scheme, String entryUrl, String pkgUrl);

    void initSplashView(Context context, WXSDKInstance weexInstance, String scheme, String entryUrl, String pkgUrl);

    void renderBegin(WXSDKInstance instance);

    void onCloseSplash();

}
