/*
 * Reports Weex page activity and user details to the Countly analytics SDK. enterfunc and quitfunc
 * record events tagged with the hosting Activity's class name. They share one timestamp field, so
 * quitfunc's duration is the time since the last enterfunc or quitfunc on this module instance.
 * recordUserDetails sends user and custom properties and a login id. Every method only logs and
 * does nothing when Countly is not initialized.
 */
package tech.belnevex.core.weexsupport.module;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

import ly.count.android.sdk.Countly;
import ly.count.android.sdk.UserData;

import tech.belnevex.core.ContextPool;
import tech.belnevex.core.utils.MADPLogger;

public class WXCountlyModule extends WXModule {
    /**
     * Start of the duration window, in epoch milliseconds. enterfunc sets it and quitfunc resets
     * it. It stays 0 until one of them runs, so a quitfunc with no earlier call measures from the
     * epoch.
     */
    private long prevEnterFuncDurationStartTime_;

    /**
     * Records one "enterfunc" event with count 1 and starts the duration clock. The cast requires
     * the instance context to be an Activity.
     */
    @JSMethod
    public void enterfunc(String funcname, String functype){
        if(Countly.sharedInstance().isInitialized()){
            Map<String,String> dataMap = new HashMap<String, String>();
            dataMap.put("name",((Activity)mWXSDKInstance.getContext()).getClass().getSimpleName());
            dataMap.put("visit","1");
            dataMap.put("segment", "Android");
            dataMap.put("funcname",funcname);
            dataMap.put("functype",functype);
            // Set only when Countly is initialized, so an enterfunc made before initialization
            // does not move the window.
            prevEnterFuncDurationStartTime_ = System.currentTimeMillis();
            Countly.sharedInstance().recordEvent("enterfunc",dataMap,1);
        }else{
            MADPLogger.d("Countly","Magician--[WXCountlyModule:enterfunc]--Countly is not initialized , please make sure call Engine.startBurialPointWithHost() after Engine.initEnvironment()");
        }
    }

    /**
     * Records "quitfunc" with count 1, sum 0.0 and the elapsed whole seconds as its duration.
     */
    @JSMethod
    public void quitfunc(String funcname,String functype){
        if(Countly.sharedInstance().isInitialized()){
            Map<String,String> dataMap = new HashMap<String, String>();
            dataMap.put("name",((Activity)mWXSDKInstance.getContext()).getClass().getSimpleName());
            dataMap.put("visit","1");
            dataMap.put("segment", "Android");
            dataMap.put("funcname",funcname);
            dataMap.put("functype",functype);
            // Also restarts the window, so a second quitfunc without an enterfunc measures from
            // the previous quitfunc.
            int durationInteger = roundedSecondsSinceLastEnterFuncDurationUpdate();

            Countly.sharedInstance().recordEvent("quitfunc",dataMap,1,0.0,durationInteger);
        }else{
            MADPLogger.d("Countly","Magician--[WXCountlyModule:quitfunc]--Countly is not initialized , please make sure call Engine.startBurialPointWithHost() after Engine.initEnvironment()");
        }
    }

    /**
     * Both arguments must be non-empty. The keys of the userInfo JSON choose which properties are
     * sent, but each value is read with getTokenClaimString for that key from the context that
     * ContextPool holds for this Activity, not from userInfo.
     */
    @JSMethod
    public void recordUserDetails(final String trsId, final String userInfo){
        // 防御
        MADPLogger.d("Countly","Magician--[WXCountlyModule:recordUserDetails]--trsId:"+trsId+" ,userInfo:"+userInfo);
        if(TextUtils.isEmpty(trsId)){
            MADPLogger.d("Countly","Magician--[WXCountlyModule:recordUserDetails]--trsId不能为空");
            return;
        }

        if(TextUtils.isEmpty(userInfo)){
            MADPLogger.d("Countly","Magician--[WXCountlyModule:recordUserDetails]--userInfo不能为空");
            return;
        }
        // 如果Countly已经初始化
        if(Countly.sharedInstance().isInitialized()){
            try{
                // 将jsonString 转化为Map<String,Object>
                Map<String,Object> jsonMap = JSON.parseObject(userInfo,Map.class);
                // Countly中的userData
                Map<String,String> countlyUserData =  new HashMap<String, String>();
                // Countly中的customData
                Map<String,String> countlyCustomData =  new HashMap<String, String>();
                // 将用户数据分类
                for(Map.Entry<String,Object> entry : jsonMap.entrySet()){
                    // Null and empty keys are skipped.
                    if(entry.getKey() != null && !entry.getKey().equals("")){
                        // 如果是系统的属性则放进countlyUserData，否则放进countlyCustomData
                        if(UserData.MAINKEYS.contains(entry.getKey())){
                            countlyUserData.put(entry.getKey(), ContextPool.sharedPool().get((Activity)mWXSDKInstance.getContext()).getTokenClaimString(entry.getKey()));
                        }else{
                            countlyCustomData.put(entry.getKey(),ContextPool.sharedPool().get((Activity)mWXSDKInstance.getContext()).getTokenClaimString(entry.getKey()));
                        }
                    }
                }
                MADPLogger.d("Countly","Countly::WXCountlyModule::recordUserDetails::countlyUserData:"+countlyUserData);
                MADPLogger.d("Countly","Countly::WXCountlyModule::recordUserDetails::countlyCustomData:"+countlyCustomData);
                // Properties are set before loginSave with trsId. A parse or lookup failure in the
                // try block is caught and logged, so neither step runs.
                Countly.userData.setUserData(countlyUserData, countlyCustomData);
                Countly.sharedInstance().loginSave(trsId);
            }catch (Exception e){
                MADPLogger.d("Countly","Magician--[WXCountlyModule:recordUserDetails]--Countly error:"+e.getMessage());
            }
        }else{
            MADPLogger.d("Countly","Magician--[WXCountlyModule:recordUserDetails]--Countly is not initialized , please make sure call Engine.startBurialPointWithHost() after Engine.initEnvironment()");
        }
    }

    /**
     * Returns the elapsed time in whole seconds and moves the window start to now. The long
     * division truncates before Math.round, so 2999 ms gives 2, not 3.
     */
    private int roundedSecondsSinceLastEnterFuncDurationUpdate() {
        long currentTimestamp = System.currentTimeMillis();
        long lastTimestamp = prevEnterFuncDurationStartTime_;
        long elapsedMillis = (currentTimestamp - lastTimestamp);
        prevEnterFuncDurationStartTime_ = currentTimestamp;
        return Math.round(elapsedMillis / 1000);
    }
}
