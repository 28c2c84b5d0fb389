/*
 * The page's "version" module: answers the app's version name and code and the SDK build number
 * that res/raw/madpversion holds as "build.number".
 */
package tech.belnevex.core.weexsupport.module;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.IOException;
import java.util.Properties;

import tech.belnevex.core.R;
import tech.belnevex.core.utils.MADPLogger;

public class VersionModule extends WXModule {

    @JSMethod
    public void getVersion(JSCallback callback) {
        Context context = mWXSDKInstance.getContext();
        JSONObject answer = new JSONObject();
        try {
            // Flags 0 ask only for basic package info. If the lookup fails, versionName and
            // versionCode are left out of the answer rather than set empty.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            answer.put("versionName", info.versionName);
            answer.put("versionCode", info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            MADPLogger.d("VersionModule::getVersion " + e.getMessage());
        }
        Properties pro = new Properties();
        try {
            // If the read fails, pro stays empty, so buildNumber falls back to "" below.
            pro.load(context.getResources().openRawResource(R.raw.madpversion));
        } catch (IOException e) {
            MADPLogger.d("VersionModule::getVersion " + e.getMessage());
        }
        answer.put("buildNumber", pro.getProperty("build.number", ""));
        // The answer is sent even when either lookup failed, so the page always gets its callback,
        // with whatever keys were filled in.
        callback.invoke(answer);
    }
}
