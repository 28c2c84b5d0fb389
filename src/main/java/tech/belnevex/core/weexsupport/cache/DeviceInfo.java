/*
 * Static device facts for the engine's Environ and for Weex pages (WXDeviceInfoModule): IMEI, MAC,
 * SIM operator, brand, model, device type, app and OS version, screen size, network type, location
 * service state and the device's IP address. A fact that is not available or not permitted is "",
 * never an exception.
 */
package tech.belnevex.core.weexsupport.cache;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import tech.belnevex.core.ActivityStateChecker;
import tech.belnevex.core.utils.MADPLogger;

/**
 * Holds only static lookups. The ones that use TelephonyManager, NetworkInterface, WindowManager,
 * ConnectivityManager or LocationManager, or that start an activity, catch any exception, log its
 * message through MADPLogger.d and fall back to "" or false.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    /** Needs READ_PHONE_STATE, and from Android 10 a privileged app; "" otherwise. */
    public static String getImei(Context context) {
        try {
            // The grant is checked before TelephonyManager is touched, so a missing
            // READ_PHONE_STATE returns "" at once instead of reaching a call that throws
            // SecurityException.
            if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getImei exists only from API 26; older releases offer only getDeviceId. Either may
            // give null, which becomes "".
            String imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            MADPLogger.d("DeviceInfo::getImei::" + e.getMessage());
            return "";
        }
    }

    /** The Wi-Fi interface's hardware address as "aa:bb:cc:dd:ee:ff"; "" when hidden or absent. */
    public static String getMac(Context context) {
        try {
            // Only the interface named "wlan0" is used, and the first one found returns. With no
            // such interface the loop ends and the method falls through to "".
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equals(ni.getName())) {
                    continue;
                }
                byte[] mac = ni.getHardwareAddress();
                // A null or empty address means the system withholds it or the interface has none.
                if (mac == null || mac.length == 0) {
                    return "";
                }
                StringBuilder builder = new StringBuilder();
                for (byte b : mac) {
                    // A colon goes before every byte except the first, which is found by the
                    // builder still being empty. %02x prints a negative byte as its unsigned
                    // value, so the bytes {0x02, -1} become "02:ff".
                    builder.append(builder.length() == 0 ? "" : ":").append(String.format("%02x", b));
                }
                return builder.toString();
            }
        } catch (Exception e) {
            MADPLogger.d("DeviceInfo::getMac::" + e.getMessage());
        }
        return "";
    }

    /** The SIM operator's MCC+MNC, such as "46000". */
    public static String getOperatorNumber(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A null TelephonyManager gives "" instead of an exception.
            String operator = tm == null ? null : tm.getSimOperator();
            return operator == null ? "" : operator;
        } catch (Exception e) {
            MADPLogger.d("DeviceInfo::getOperatorNumber::" + e.getMessage());
            return "";
        }
    }

    public static String getBrand() {
        return Build.BRAND == null ? "" : Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    /** "Android PAD" on a large or extra-large screen, else "Android Phone", as the engine's Environ says. */
    public static String getDeviceType() {
        // The mask keeps only the size bits of screenLayout. Size constants rise from SMALL to
        // XLARGE, so ">= LARGE" covers large and extra-large. System resources are used, so no app
        // context is needed.
        int size = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "Android PAD" : "Android Phone";
    }

    public static String getAppVersion(Context context) {
        return ActivityStateChecker.getVersionName(context);
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
    }

    /** The whole display in pixels, as "width*height". */
    public static String getScreenSize(Context context) {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // getRealMetrics counts the whole display, status and navigation bars included, so a
            // 1080 by 2340 panel gives "1080*2340".
            wm.getDefaultDisplay().getRealMetrics(metrics);
            return metrics.widthPixels + "*" + metrics.heightPixels;
        } catch (Exception e) {
            MADPLogger.d("DeviceInfo::getScreenSize::" + e.getMessage());
            return "";
        }
    }

    /** "WIFI", "2G", "3G", "4G", "5G", "ETHERNET", or "" with no connection. */
    public static String getCommType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // A null NetworkInfo means there is no active network. A network that exists but is
            // not connected is treated the same way.
            if (info == null || !info.isConnected()) {
                return "";
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            }
            if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return "ETHERNET";
            }
            // Active types other than Wi-Fi, Ethernet and mobile, such as Bluetooth or VPN, give
            // "".
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                return "";
            }
            // Any mobile subtype not listed falls to "3G". That includes UMTS, HSPA and EVDO, and
            // also NETWORK_TYPE_UNKNOWN.
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_GSM:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                // IWLAN (calls over Wi-Fi) is reported as 4G.
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return "4G";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5G";
                default:
                    return "3G";
            }
        } catch (Exception e) {
            MADPLogger.d("DeviceInfo::getCommType::" + e.getMessage());
            return "";
        }
    }

    public static boolean isLocationServiceOn(Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Either the GPS provider or the network provider is enough. Only when both are off is
            // the answer false.
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            MADPLogger.d("DeviceInfo::isLocationServiceOn::" + e.getMessage());
            return false;
        }
    }

    public static void openLocationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // A context that is not an Activity can start an activity only with
        // FLAG_ACTIVITY_NEW_TASK. Without the flag, startActivity throws.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // The catch covers a device that has no screen for this action
            // (ActivityNotFoundException); such a device only gets a log line.
            context.startActivity(intent);
        } catch (Exception e) {
            MADPLogger.d("DeviceInfo::openLocationSettings::" + e.getMessage());
        }
    }

    /**
     * The first address of an active, non-loopback interface: IPv4 for 0, IPv6 for any other
     * value; "" when there is none.
     */
    public static String getInetAddress(int type) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // type chooses the address family. The first match in enumeration order wins,
                    // across all interfaces.
                    if (type == 0 ? address instanceof Inet4Address : address instanceof Inet6Address) {
                        String host = address.getHostAddress();
                        // IPv6 link-local addresses carry a scope suffix. "fe80::1%wlan0" is cut
                        // at '%' to "fe80::1".
                        int zone = host.indexOf('%');
                        return zone < 0 ? host : host.substring(0, zone);
                    }
                }
            }
        } catch (Exception e) {
            MADPLogger.d("DeviceInfo::getInetAddress::" + e.getMessage());
        }
        return "";
    }
}
