/*
 * Stand-in for the Weex SDK (0.18.0 API): a native module whose @JSMethod methods pages call.
 * WXSDKInstance.callModuleMethod creates one per name and instance and sets mWXSDKInstance; the
 * instance hands on the activity's events.
 */
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.IWXActivityStateListener;
import com.taobao.weex.WXSDKInstance;

public abstract class WXModule implements IWXActivityStateListener {
    public WXSDKInstance mWXSDKInstance;

    @Override
    public void onActivityResume() {
    }

    @Override
    public void onActivityPause() {
    }

    @Override
    public void onActivityStop() {
    }

    @Override
    public void onActivityDestroy() {
    }

    @Override
    public boolean onActivityBack() {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
