/*
 * Stand-in for the Weex SDK (0.18.0 API): posts work onto the main looper.
 */
package com.taobao.weex;

import android.os.Handler;
import android.os.Looper;

public class WXSDKManager {
    private static volatile WXSDKManager instance;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private WXSDKManager() {
    }

    public static WXSDKManager getInstance() {
        if (instance == null) {
            synchronized (WXSDKManager.class) {
                if (instance == null) {
                    instance = new WXSDKManager();
                }
            }
        }
        return instance;
    }

    public void postOnUiThread(Runnable runnable, long delayMillis) {
        uiHandler.postDelayed(runnable, delayMillis);
    }
}
