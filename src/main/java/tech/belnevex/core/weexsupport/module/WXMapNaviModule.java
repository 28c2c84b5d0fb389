/*
 * Opens turn-by-turn directions in an installed third-party map app for a Weex page. openMap takes
 * a JSON string with origin and destination objects that each carry lat and lon, plus an optional
 * mode. It validates that input, logging a format hint and returning on each missing piece. It
 * then lists which of the two supported map apps are present and shows a chooser dialog. The
 * chosen entry builds an app-specific URI and starts a VIEW intent restricted to that package.
 * convertBaiduMode, isInstallPackage and getAppName are helpers for the list and the URIs.
 */
package tech.belnevex.core.weexsupport.module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import tech.belnevex.core.utils.MADPLogger;

public class WXMapNaviModule extends WXModule {
    /**
     * Holds the chooser dialog most recently shown; each openMap call overwrites it.
     */
    private AlertDialog alertDialog;

    @JSMethod
    public void openMap(String extraParams) {
        // Invalid input never reaches JS as an error. It is only logged, together with the
        // expected format, and the method returns.
        if (TextUtils.isEmpty(extraParams)) {
            MADPLogger.d("准备调起系统已安装的地图应用 参数不能为空,请参考格式：" + "{\n" +
                    "\t\"origin\"： {\n" +
                    "\t\t\"lat\"：\n" +
                    "\t\t\"11\", //纬度(必输)\n" +
                    "\t\t\"lon\"：\n" +
                    "\t\t\"11\", //经度(必输)\n" +
                    "\t\t\"name\"：\n" +
                    "\t\t\"起点名称\" //(可选)\n" +
                    "\t},\n" +
                    "\t\"destination\"： {\n" +
                    "\t\t\"lat\"：\n" +
                    "\t\t\"11\", //纬度(必输)\n" +
                    "\t\t\"lon\"：\n" +
                    "\t\t\"11\", //经度(必输)\n" +
                    "\t\t\"name\"：\n" +
                    "\t\t\"终点名称\" //(可选)\n" +
                    "\t},\n" +
                    "\tmode: \"0\" //可选  0 驾车（默认）1(公交) 2(步行） 3(骑行)\n" +
                    "}");

            return;
        }

        try {
            // Malformed JSON, or an origin or destination that is not a JSON object, makes
            // org.json throw. That exception lands in the catch at the end, which only logs it.
            final JSONObject jsonObject = new JSONObject(extraParams);
            if (!jsonObject.has("origin")) {
                MADPLogger.d("准备调起系统已安装的地图应用 origin参数不能为空,请参考格式：" + "{\n" +
                        "\t\"origin\"： {\n" +
                        "\t\t\"lat\"：\n" +
                        "\t\t\"11\", //纬度(必输)\n" +
                        "\t\t\"lon\"：\n" +
                        "\t\t\"11\", //经度(必输)\n" +
                        "\t\t\"name\"：\n" +
                        "\t\t\"起点名称\" //(可选)\n" +
                        "\t},\n" +
                        "\t\"destination\"： {\n" +
                        "\t\t\"lat\"：\n" +
                        "\t\t\"11\", //纬度(必输)\n" +
                        "\t\t\"lon\"：\n" +
                        "\t\t\"11\", //经度(必输)\n" +
                        "\t\t\"name\"：\n" +
                        "\t\t\"终点名称\" //(可选)\n" +
                        "\t},\n" +
                        "\tmode: \"0\" //可选  0 驾车（默认）1(公交) 2(步行） 3(骑行)\n" +
                        "}");
                return;
            }

            final JSONObject origon = jsonObject.getJSONObject("origin");
            if (origon == null) {
                MADPLogger.d("准备调起系统已安装的地图应用 参数不能为空,请参考格式：" + "{\n" +
                        "\t\"origin\"： {\n" +
                        "\t\t\"lat\"：\n" +
                        "\t\t\"11\", //纬度(必输)\n" +
                        "\t\t\"lon\"：\n" +
                        "\t\t\"11\", //经度(必输)\n" +
                        "\t\t\"name\"：\n" +
                        "\t\t\"起点名称\" //(可选)\n" +
                        "\t},\n" +
                        "\t\"destination\"： {\n" +
                        "\t\t\"lat\"：\n" +
                        "\t\t\"11\", //纬度(必输)\n" +
                        "\t\t\"lon\"：\n" +
                        "\t\t\"11\", //经度(必输)\n" +
                        "\t\t\"name\"：\n" +
                        "\t\t\"终点名称\" //(可选)\n" +
                        "\t},\n" +
                        "\tmode: \"0\" //可选  0 驾车（默认）1(公交) 2(步行） 3(骑行)\n" +
                        "}");
                return;
            }

            // optString yields "" for a missing key and turns numbers into text. So {"lat":11}
            // passes as "11", while {"lat":""} fails. Values are not checked to be numeric or in
            // range.
            if (!origon.has("lat") || TextUtils.isEmpty(origon.optString("lat"))
                    || !origon.has("lon") || TextUtils.isEmpty(origon.optString("lon"))) {
                MADPLogger.d("准备调起系统已安装的地图应用 lat或者lon参数不能为空,请参考格式：" + "{\n" +
                        "\t\"origin\"： {\n" +
                        "\t\t\"lat\"：\n" +
                        "\t\t\"11\", //纬度(必输)\n" +
                        "\t\t\"lon\"：\n" +
                        "\t\t\"11\", //经度(必输)\n" +
                        "\t\t\"name\"：\n" +
                        "\t\t\"起点名称\" //(可选)\n" +
                        "\t},\n" +
                        "\t\"destination\"： {\n" +
                        "\t\t\"lat\"：\n" +
                        "\t\t\"11\", //纬度(必输)\n" +
                        "\t\t\"lon\"：\n" +
                        "\t\t\"11\", //经度(必输)\n" +
                        "\t\t\"name\"：\n" +
                        "\t\t\"终点名称\" //(可选)\n" +
                        "\t},\n" +
                        "\tmode: \"0\" //可选  0 驾车（默认）1(公交) 2(步行） 3(骑行)\n" +
                        "}");
                return;
            }

            // destination is validated with the same rules as origin, after origin has passed.
            if (!jsonObject.has("destination")) {
                MADPLogger.d("准备调起系统已安装的地图应用 destination参数不能为空,请参考格式：" + "{\n" +
                        "\t\"origin\"： {\n" +
                        "\t\t\"lat\"：\n" +
                        "\t\t\"11\", //纬度(必输)\n" +
                        "\t\t\"lon\"：\n" +
                        "\t\t\"11\", //经度(必输)\n" +
                        "\t\t\"name\"：\n" +
                        "\t\t\"起点名称\" //(可选)\n" +
                        "\t},\n" +
                        "\t\"destination\"： {\n" +
                        "\t\t\"lat\"：\n" +
                        "\t\t\"11\", //纬度(必输)\n" +
                        "\t\t\"lon\"：\n" +
                        "\t\t\"11\", //经度(必输)\n" +
                        "\t\t\"name\"：\n" +
                        "\t\t\"终点名称\" //(可选)\n" +
                        "\t},\n" +
                        "\tmode: \"0\" //可选  0 驾车（默认）1(公交) 2(步行） 3(骑行)\n" +
                        "}");
                return;
            }

            final JSONObject destination = jsonObject.getJSONObject("destination");
            if (destination == null) {
                MADPLogger.d("准备调起系统已安装的地图应用 参数不能为空,请参考格式：" + "{\n" +
                        "\t\"origin\"： {\n" +
                        "\t\t\"lat\"：\n" +
                        "\t\t\"11\", //纬度(必输)\n" +
                        "\t\t\"lon\"：\n" +
                        "\t\t\"11\", //经度(必输)\n" +
                        "\t\t\"name\"：\n" +
                        "\t\t\"起点名称\" //(可选)\n" +
                        "\t},\n" +
                        "\t\"destination\"： {\n" +
                        "\t\t\"lat\"：\n" +
                        "\t\t\"11\", //纬度(必输)\n" +
                        "\t\t\"lon\"：\n" +
                        "\t\t\"11\", //经度(必输)\n" +
                        "\t\t\"name\"：\n" +
                        "\t\t\"终点名称\" //(可选)\n" +
                        "\t},\n" +
                        "\tmode: \"0\" //可选  0 驾车（默认）1(公交) 2(步行） 3(骑行)\n" +
                        "}");
                return;
            }

            if (!destination.has("lat") || TextUtils.isEmpty(destination.optString("lat"))
                    || !destination.has("lon") || TextUtils.isEmpty(destination.optString("lon"))) {
                MADPLogger.d("准备调起系统已安装的地图应用 lat或者lon参数不能为空,请参考格式：" + "{\n" +
                        "\t\"origin\"： {\n" +
                        "\t\t\"lat\"：\n" +
                        "\t\t\"11\", //纬度(必输)\n" +
                        "\t\t\"lon\"：\n" +
                        "\t\t\"11\", //经度(必输)\n" +
                        "\t\t\"name\"：\n" +
                        "\t\t\"起点名称\" //(可选)\n" +
                        "\t},\n" +
                        "\t\"destination\"： {\n" +
                        "\t\t\"lat\"：\n" +
                        "\t\t\"11\", //纬度(必输)\n" +
                        "\t\t\"lon\"：\n" +
                        "\t\t\"11\", //经度(必输)\n" +
                        "\t\t\"name\"：\n" +
                        "\t\t\"终点名称\" //(可选)\n" +
                        "\t},\n" +
                        "\tmode: \"0\" //可选  0 驾车（默认）1(公交) 2(步行） 3(骑行)\n" +
                        "}");
                return;
            }

            // The chooser list is built in a fixed order, Baidu first and then Amap. These labels
            // double as keys in the click handler, so they must match the strings compared there.
            List<String> list = new ArrayList<String>();
            if (isInstallPackage("com.baidu.BaiduMap")) {
                list.add("百度地图");
            }

            if (isInstallPackage("com.autonavi.minimap")) {
                list.add("高德地图");
            }

            // With neither app detected, the user sees a toast and no dialog is created.
            if (list.isEmpty()) {
                Toast.makeText(mWXSDKInstance.getContext(), "未安装高德地图或者百度地图", Toast.LENGTH_SHORT).show();
                return;
            }

            // items is final so the click listener can index it with which, the position of the
            // tapped row.
            final String[] items = list.toArray(new String[list.size()]);
            if (items != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mWXSDKInstance.getContext());
                builder.setTitle("请选择地图");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ("百度地图".equals(items[which])) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("baidumap://map/direction?origin=latlng:");
                            sb.append(origon.optString("lat") + ",");
                            sb.append(origon.optString("lon") + "|");
                            sb.append("name:");
                            sb.append(Uri.encode(origon.optString("name", "")));
                            sb.append("&destination=latlng:");
                            sb.append(destination.optString("lat") + ",");
                            sb.append(destination.optString("lon") + "|");
                            sb.append("name:");
                            sb.append(Uri.encode(destination.optString("name", "")));
                            sb.append("&mode=");
                            // Baidu needs a word for the mode, so the numeric code is converted;
                            // an absent mode becomes "" and then driving.
                            sb.append(convertBaiduMode(jsonObject.optString("mode", "")));
                            sb.append("&coord_type=gcj02");
                            Intent intent = new Intent("android.intent.action.VIEW",
                                    android.net.Uri.parse(sb.toString()));
                            intent.setPackage("com.baidu.BaiduMap");
                            try {
                                mWXSDKInstance.getContext().startActivity(intent);
                            } catch (Exception e) {
                                MADPLogger.d("准备调起系统已安装的地图应用 ", e);
                            }
                        } else if ("高德地图".equals(items[which])) {
                            StringBuilder sb = new StringBuilder();
                            // For Amap, the app's own label is placed as a path segment, and mode
                            // is passed through unchanged as t, defaulting to "0". Example: mode
                            // "2" gives Amap t=2, while Baidu would get mode=walking.
                            sb.append("androidamap://route/");
                            sb.append(getAppName(mWXSDKInstance.getContext()));
                            sb.append("/?");
                            sb.append("slat=");
                            sb.append(origon.optString("lat") + "&");
                            sb.append("slon=");
                            sb.append(origon.optString("lon") + "&");
                            sb.append("sname=");
                            sb.append(Uri.encode(origon.optString("name", "")) + "&");
                            sb.append("dlat=");
                            sb.append(destination.optString("lat") + "&");
                            sb.append("dlon=");
                            sb.append(destination.optString("lon") + "&");
                            sb.append("dname=");
                            sb.append(Uri.encode(destination.optString("name", "")) + "&");
                            sb.append("dev=0&");
                            sb.append("t=");
                            sb.append(jsonObject.optString("mode", "0"));
                            Intent intent = new Intent("android.intent.action.VIEW",
                                    android.net.Uri.parse(sb.toString()));
                            intent.setPackage("com.autonavi.minimap");
                            try {
                                mWXSDKInstance.getContext().startActivity(intent);
                            } catch (Exception e) {
                                MADPLogger.d("准备调起系统已安装的地图应用 ", e);
                            }
                        } else {
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                            }
                        }
                    }
                });
                // The dialog is stored in the field so the click handler's last branch can dismiss
                // it.
                alertDialog = builder.create();
                alertDialog.show();
            }
        } catch (Exception e) {
            // This catch covers only parsing and dialog setup. onClick runs later, outside this
            // try, so startActivity there has a catch of its own.
            MADPLogger.d("准备调起系统已安装的地图应用 ", e);
        }
    }

    /**
     * 模式 0 驾车（默认）1(公交) 2(步行） 3(骑行)
     */
    private String convertBaiduMode(String modeContent) {
        // Codes map as follows: "0" or empty to driving, "1" to transit, "2" to walking, "3" to
        // riding.
        if (TextUtils.isEmpty(modeContent)) {
            return "driving";
        }

        if ("0".equals(modeContent)) {
            return "driving";
        } else if ("3".equals(modeContent)) {
            return "riding";
        } else if ("1".equals(modeContent)) {
            return "transit";
        } else if ("2".equals(modeContent)) {
            return "walking";
        }
        // Any other value, such as "5", falls back to driving.
        return "driving";
    }



    private boolean isInstallPackage(String packageName) {
        // A package counts as installed when the package manager knows it, or when a directory
        // named after it exists under /data/data (newer systems hide other apps' folders there).
        try {
            return mWXSDKInstance.getContext().getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return new File("/data/data/" + packageName).exists();
        }
    }

    private String getAppName(Context context) {
        try {
            // The label is read from this app's own package info, whether declared as a resource
            // or as literal text. A missing package throws, which the catch below handles.
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            return pm.getApplicationLabel(pi.applicationInfo).toString();
        } catch (Exception e) {
            MADPLogger.d(WXMapNaviModule.class.getSimpleName(), e);
        }
        // null is returned on any failure, and the Amap URI builder appends that value as it is.
        return null;
    }
}
