/*
 * Waits in testExcludes for weexsupport.cache.DeviceInfo (engine issue); passed against its draft.
 */
package tech.belnevex.core.weexsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import tech.belnevex.core.weexsupport.module.WXDeviceInfoModule;

@RunWith(RobolectricTestRunner.class)
public class WeexDeviceInfoTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void deviceInfoAnswersTheDeviceFactsAndOpensLocationSettings() throws Exception {
        ShadowBuild.setBrand("Acme");
        ShadowBuild.setModel("A1");
        ShadowBuild.setVersionRelease("15");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setImei("860000000000001");
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        WXSDKInstance page = Pages.render(activity, "home/index.js");
        WXSDKEngine.registerModule("device-info", WXDeviceInfoModule.class);
        WeexModulesTest.Answers answers = new WeexModulesTest.Answers();
        for (String fact : new String[]{"getIMEI", "getBrand", "getModel", "getDeviceVersion", "getDeviceType",
                "checkLocationService"}) {
            page.callModuleMethod("device-info", fact, answers);
        }
        assertEquals(Arrays.asList("860000000000001", "Acme", "A1", "15", "Android Phone", true), answers.values);
        page.callModuleMethod("device-info", "gotoLocServiceSetting");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
