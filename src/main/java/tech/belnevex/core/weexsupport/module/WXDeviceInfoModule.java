/*
 * Gives Weex pages device facts through JS callbacks: IMEI, MAC, brand, model, type, app and OS
 * version, screen size, network type, location-service state and an IP address, plus ways to open
 * location settings or another app. Most methods delegate to DeviceInfo and invoke the callback at
 * once. getIMEI first asks for READ_PHONE_STATE and answers "" on any denial. getLocalInetAddress
 * works on a new thread. openThirdApp validates its arguments, checks the package is installed and
 * the activity is exported, then launches it and reports a JSON result code.
 */
package tech.belnevex.core.weexsupport.module;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.ArrayList;
import java.util.List;

import tech.belnevex.core.permission.AlertDialog;
import tech.belnevex.core.permission.AndPermission;
import tech.belnevex.core.permission.PermissionListener;
import tech.belnevex.core.permission.Rationale;
import tech.belnevex.core.permission.RationaleListener;
import tech.belnevex.core.utils.MADPLogger;
import tech.belnevex.core.weexsupport.cache.DeviceInfo;

public class WXDeviceInfoModule extends WXModule {
    /**
     * Permission code 10081 covers only READ_PHONE_STATE. On grant, the IMEI read through
     * DeviceInfo goes to the callback; every denial path invokes it with "".
     */
    @JSMethod
    public void getIMEI(final JSCallback callback) {
        MADPLogger.d("WXDeviceInfoModule::start::人脸识别::开始检查权限");
        AndPermission.with(mWXSDKInstance.getContext())
                .requestCode(10081)
                .permission(Manifest.permission.READ_PHONE_STATE)
                .callback(new PermissionListener() {
                    @Override
                    public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
                        MADPLogger.d("WXDeviceInfoModule::getMAC::获取IMEI::获得权限");

                        String imei = DeviceInfo.getImei(mWXSDKInstance.getContext());
                        MADPLogger.d("WXDeviceInfoModule::getMAC::获取IMEI::"+imei);
                        if (callback != null) {
                            callback.invoke(imei);
                        }
                    }

                    @Override
                    public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                        // A permanent denial shows a dialog that cannot be cancelled, and both of
                        // its buttons answer "". An ordinary denial answers "" straight away.
                        if (AndPermission.hasAlwaysDeniedPermission(mWXSDKInstance.getContext(), deniedPermissions)) {
                            AlertDialog.newBuilder(mWXSDKInstance.getContext())
                                    .setCancelable(false)
                                    .setTitle("权限申请失败")
                                    .setMessage("我们需要的一些权限被您拒绝或者系统发生错误申请失败，请您到设置页面手动授权，否则功能无法正常使用！")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (callback != null) {
                                                MADPLogger.d("WXDeviceInfoModule::onActivityResult::权限过程中用户点击了拒绝");
                                                callback.invoke("");
                                            }
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (callback != null) {
                                                MADPLogger.d("WXDeviceInfoModule::onActivityResult::权限过程中用户点击了拒绝");
                                                callback.invoke("");
                                            }
                                        }
                                    })
                                    .show();
                        } else {
                            if (callback != null) {
                                MADPLogger.d("WXDeviceInfoModule::onActivityResult::权限过程中用户点击了拒绝");
                                callback.invoke("");
                            }
                        }
                    }
                })
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                        // Unlike WXContactsModule, this overrides the rationale's negative button.
                        // Pressing it answers "" and then cancels the rationale so the request
                        // goes no further.
                        AndPermission.rationaleDialog(mWXSDKInstance.getContext(), rationale)
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (callback != null) {
                                            MADPLogger.d("WXDeviceInfoModule::onActivityResult::权限过程中用户点击了拒绝");
                                            callback.invoke("");
                                        }
                                        rationale.cancel();
                                    }
                                }).show();
                    }
                })
                .start();
    }

    /**
     * Passes DeviceInfo.getMac's result unchanged, with no permission step.
     */
    @JSMethod
    public void getMAC(final JSCallback callback) {
        String mac = DeviceInfo.getMac(mWXSDKInstance.getContext());
        if (callback != null) {
            callback.invoke(mac);
        }
    }

    /**
     * The "" starting values are replaced at once by the DeviceInfo results.
     */
    @JSMethod
    public void getBrand(final JSCallback callback) {
        String brand = "";
        brand = DeviceInfo.getBrand();
        if (callback != null) {
            MADPLogger.d("WXDeviceInfoModule::getBrand::获取厂商信息");
            callback.invoke(brand);
        }
    }

    @JSMethod
    public void getModel(final JSCallback callback) {
        String model = "";
        model = DeviceInfo.getModel();
        if (callback != null) {
            MADPLogger.d("WXDeviceInfoModule::getModel::获取设备型号");
            callback.invoke(model);
        }
    }

    @JSMethod
    public void getDeviceType(final JSCallback callback) {
        if (callback != null) {
            MADPLogger.d("WXDeviceInfoModule::getDeviceType::获取设备类型");
            callback.invoke(DeviceInfo.getDeviceType());
        }
    }

    @JSMethod
    public void getClientVersion(final JSCallback callback) {
        if (callback != null) {
            MADPLogger.d("WXDeviceInfoModule::getClientVersion::获取app版本");
            callback.invoke(DeviceInfo.getAppVersion(mWXSDKInstance.getContext()));
        }
    }

    @JSMethod
    public void getDeviceVersion(final JSCallback callback) {
        if (callback != null) {
            callback.invoke(DeviceInfo.getOsVersion());
        }
    }

    @JSMethod
    public void getScreenSize(final JSCallback callback) {
        if (callback != null) {
            callback.invoke(DeviceInfo.getScreenSize(mWXSDKInstance.getContext()));
        }
    }

    @JSMethod
    public void getCommType(final JSCallback callback) {
        if (callback != null) {
            callback.invoke(DeviceInfo.getCommType(mWXSDKInstance.getContext()));
        }
    }

    /**
     * Invokes the callback with a boolean rather than a string.
     */
    @JSMethod
    public void checkLocationService(final JSCallback callback) {
        boolean isGpsEnable = DeviceInfo.isLocationServiceOn(mWXSDKInstance.getContext());
        MADPLogger.d("WXDeviceInfoModule::checkLocationService::定位服务是否开启："+isGpsEnable);
        if (callback != null) {
            callback.invoke(isGpsEnable);
        }
    }

    /**
     * Takes no callback, so JS learns nothing about the outcome.
     */
    @JSMethod
    public void gotoLocServiceSetting() {
        DeviceInfo.openLocationSettings(mWXSDKInstance.getContext());
    }

    /**
     * The lookup runs on a newly started thread and the callback is invoked from that thread, not
     * the caller's. The thread is not kept, so it cannot be cancelled.
     */
    @JSMethod
    public void getLocalInetAddress(final JSCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String ip = DeviceInfo.getInetAddress(0);
                MADPLogger.d("WXDeviceInfoModule::getLocalInetAddress::外网IP"+ip);
                if (callback != null) {
                    callback.invoke(ip);
                }
            }
        }).start();
    }

    /**
     * Checks run in order and the first failure returns: an empty argument gives "001", a package
     * that is not installed gives "002", a missing or non-exported activity gives "001" again.
     * Only a launched activity gives "000". Each result is sent as {"errCode","errMsg"} JSON text.
     */
    @JSMethod
    public void openThirdApp(String packageNmae,String mainClassPath,JSCallback jsCallback){
        MADPLogger.d("packageNmae = ["+packageNmae+"], mainClassPath = ["+mainClassPath+"], jsCallback = ["+jsCallback+"]");

        JSONObject result = new JSONObject();
        if (TextUtils.isEmpty(packageNmae)||TextUtils.isEmpty(mainClassPath)){
            result.put("errCode","001");
            result.put("errMsg","参数错误,请检测方法参数是否正确:packageNmae = ["+packageNmae+"], mainClassPath = ["+mainClassPath+"]");
            if (null!=jsCallback){
                jsCallback.invoke(result.toJSONString());
                MADPLogger.d(result.toJSONString());

            }
            return;
        }
        // Checked before the ComponentName is built, so a missing app reports "002" rather than
        // the "001" that isExportedActivity would produce.
        if (!checkInstallThirdApp(mWXSDKInstance.getContext(),packageNmae)){
            result.put("errCode","002");
            result.put("errMsg","当前设备未安装该应用");
            if (null!=jsCallback){
                jsCallback.invoke(result.toJSONString());
                MADPLogger.d(result.toJSONString());

            }
            return;
        }

        ComponentName componentName = new ComponentName(packageNmae, mainClassPath);
        if (!isExportedActivity(mWXSDKInstance.getContext(), componentName)){
            result.put("errCode","001");
            result.put("errMsg","参数错误,请检测方法参数是否正确:packageNmae = ["+packageNmae+"], mainClassPath = ["+mainClassPath+"]");
            if (null!=jsCallback){
                jsCallback.invoke(result.toJSONString());
                MADPLogger.d(result.toJSONString());

            }
            return;
        }

        // A MAIN/LAUNCHER intent aimed at the exact component. FLAG_ACTIVITY_NEW_TASK is needed
        // because the instance context may not be an Activity.
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setComponent(componentName);
        mWXSDKInstance.getContext().startActivity(intent);
        // Success is reported as soon as startActivity returns. Nothing here checks what the
        // launched app does afterwards.
        result.put("errCode","000");
        result.put("errMsg","成功");
        if (null!=jsCallback){
            jsCallback.invoke(result.toJSONString());
            MADPLogger.d(result.toJSONString());
        }
    }

    /**
     * An activity that does not exist throws NameNotFoundException, which is mapped to false, so
     * unknown and non-exported activities are treated the same.
     */
    private boolean isExportedActivity(Context context, ComponentName componentName){
        try {
            ActivityInfo info = context.getPackageManager().getActivityInfo(componentName, 0);
            return info != null && info.exported;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Copies every installed package name into a list, then checks for an exact match. A null
     * package list leaves the list empty, so the result is false.
     */
    private boolean checkInstallThirdApp(Context context,String packageName){
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
        List<String> list = new ArrayList<>();
        if (packageInfoList != null){
            for(int i=0;i<packageInfoList.size();i++) {
                list.add(packageInfoList.get(i).packageName);
            }
        }
        if(list.contains(packageName)){
            return true;
        }else {
            return false;
        }
    }

}
