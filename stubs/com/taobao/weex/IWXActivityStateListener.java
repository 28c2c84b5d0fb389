/*
 * Stand-in for the Weex SDK (0.18.0 API): the activity events a WXSDKInstance hands on to the
 * modules and components it created.
 */
package com.taobao.weex;

public interface IWXActivityStateListener {
    void onActivityResume();

    void onActivityPause();

    void onActivityStop();

    void onActivityDestroy();

    /** Returns true when the back press was handled. */
    boolean onActivityBack();
}
