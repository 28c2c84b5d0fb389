/*
 * Drives the device-facing Weex modules and the OkHttp adapter under Robolectric. Each test opens
 * the "home" page from Stages and calls module methods on it by name, most of them with a
 * Stages.Answers callback. The platform's side is played through shadows: granted permissions,
 * started intents, sensor events, dialogs and content streams. Activity results go back through
 * the page's onActivityResult, so a test first reads the intent the module started and only then
 * delivers the result. The MediaBitmaps shadow makes MediaStore bitmaps decode from the content
 * the test registered, which lets photo sizes be checked.
 */
package tech.belnevex.core.weexsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.adapter.IWXHttpAdapter;
import com.taobao.weex.common.WXRequest;
import com.taobao.weex.common.WXResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ly.count.android.sdk.Countly;

import madp.okhttp3.OkHttpClient;

import tech.belnevex.core.Engine;
import tech.belnevex.core.Stages;
import tech.belnevex.core.permission.PermissionActivity;
import tech.belnevex.core.weexsupport.adapter.WeexOkHttpAdapter;

/**
 * Native graphics mode makes bitmaps really encode and decode pixels, so the widths and heights
 * asserted below come from real image data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WeexModulesTest.MediaBitmaps.class)
public class WeexModulesTest {
    /**
     * The camera module's permissions, granted or denied as a set; the denial test answers three
     * results in this order.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * One callback collects every module answer in a test; the assertions read its values, its
     * kept list and last().
     */
    private final Stages.Answers answers = new Stages.Answers();
    private WXSDKInstance page;
    private Activity activity;

    @Before
    public void openPage() {
        // A fresh page for each test; its context is the hosting activity, whose shadow reports
        // started intents.
        page = Stages.page("home");
        activity = (Activity) page.getContext();
    }

    @Test
    public void cameraPhotoAndGalleryPickAreShrunkSavedAndAnswered() throws Exception {
        // Both the camera permissions and mounted external storage are set up, and the saved photo
        // is expected under the public Downloads directory.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        page.callModuleMethod("weex-camera", "startCamera", answers);
        // The camera writes to the capture intent's EXTRA_OUTPUT uri, so the test registers its
        // photo there before answering the result.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        writePhoto((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 2000, 1000);
        // The capture result carries no data intent, so the photo can only be found through the
        // output uri registered above.
        page.onActivityResult(1001, Activity.RESULT_OK, null);
        // Each shrink keeps the aspect ratio: 2000x1000 comes back as 500x250, a quarter per side,
        // and the gallery's 600x1600 as 300x800, a half per side.
        assertShrunkPhoto(answers.last(), 500, 250);

        page.callModuleMethod("weex-camera", "startGallery", answers);
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/picked");
        writePhoto(picked, 600, 1600);
        // The gallery result carries the picked uri as its data, with the request code the module
        // started with.
        page.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        assertShrunkPhoto(answers.last(), 300, 800);
    }

    @Test
    public void cameraDeniedIsAnsweredWithTheReason() {
        // Nothing is granted here, so the call goes through the permission screen instead of
        // starting the camera.
        page.callModuleMethod("weex-camera", "startCamera", answers);
        // AndPermission's screen opens twice: first to see whether to explain, then to ask
        Robolectric.buildActivity(PermissionActivity.class, shadowOf(activity).getNextStartedActivity()).create();
        PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class,
                shadowOf(activity).getNextStartedActivity()).create().get();
        // Every camera permission is flagged for a rationale before the result arrives; the reason
        // asserted below is the one answered under this setup.
        for (String permission : CAMERA) {
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        // All three permissions come back as -1, which is PackageManager.PERMISSION_DENIED.
        asking.onRequestPermissionsResult(1, CAMERA, new int[]{-1, -1, -1});
        // Running the main looper's pending work lets the denial reach the callback before last()
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject answer = JSON.parseObject(answers.last());
        // isSuccess is answered as the string "0", not as a number or a boolean.
        assertEquals("0", answer.get("isSuccess"));
        assertEquals("权限申请过程中用户点击了拒绝", answer.get("error"));
    }

    @Test
    public void pickedContactIsAnsweredWithNameAndPhone() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        // A provider under the contacts authority answers one row whose number is written with
        // spaces.
        new FakeProvider(activity, "com.android.contacts", new String[]{Phone.DISPLAY_NAME, Phone.NUMBER},
                "Li Lei", "138 0013 8000");
        page.callModuleMethod("weex-contacts", "requestContactAuthor", answers);
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The pick intent targets the phone-number table, so the picked row is a phone data row.
        assertEquals(Phone.CONTENT_URI, pick.intent.getData());
        page.onActivityResult(pick.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
        JSONObject contact = JSON.parseObject(answers.last());
        assertEquals("Li Lei", contact.get("name"));
        // Spaces are stripped from the number: "138 0013 8000" is answered as "13800138000".
        assertEquals("13800138000", contact.get("phone"));
    }

    @Test
    public void fingerprintMatchesOrCountsMismatchesDown() {
        // Detected hardware and one enrolled fingerprint are the setup under which identify
        // listens for attempts.
        ShadowFingerprintManager sensor = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        page.callModuleMethod("fingerprint", "identify", answers);
        // Five failed attempts: the first four each report a mismatch into answers.kept, and the
        // fifth ends the attempt with a single message in answers.values.
        for (int i = 0; i < 5; i++) {
            sensor.authenticationFails();
        }
        assertEquals(Arrays.asList("指纹不匹配", "指纹不匹配", "指纹不匹配", "指纹不匹配"), answers.kept);
        assertEquals(Arrays.asList("指纹验证失败，请稍后再试"), answers.values);
        // A new identify call listens again after that message, and a success answers "1".
        page.callModuleMethod("fingerprint", "identify", answers);
        sensor.authenticationSucceeds();
        assertEquals("1", answers.last());
        page.callModuleMethod("fingerprint", "isFingerprintChange", answers);
        sensor.setDefaultFingerprints(2);
        page.callModuleMethod("fingerprint", "isFingerprintChange", answers);
        // isFingerprintChange answers "1" with one enrolled print and "0" once a second is
        // enrolled; values 0 and 1 are the earlier message and the success, so these two sit at
        // indices 2 and 3.
        assertEquals(Arrays.asList("1", "0"), answers.values.subList(2, 4));
    }

    @Test
    public void mapChooserOpensTheInstalledMapAppOrToastsWhenNone() {
        // Coordinates are strings here, and mode "2" is expected to show up as mode=walking in the
        // Baidu URL.
        String route = "{\"origin\":{\"lat\":\"39.9\",\"lon\":\"116.4\",\"name\":\"A\"},"
                + "\"destination\":{\"lat\":\"31.2\",\"lon\":\"121.5\",\"name\":\"B\"},\"mode\":\"2\"}";
        page.callModuleMethod("nav-map", "openMap", route);
        // With neither map package installed, only a toast is shown and no chooser.
        assertEquals("未安装高德地图或者百度地图", ShadowToast.getTextOfLatestToast());
        PackageInfo baidu = new PackageInfo();
        baidu.packageName = "com.baidu.BaiduMap";
        shadowOf(activity.getPackageManager()).installPackage(baidu);
        page.callModuleMethod("nav-map", "openMap", route);
        // Only Baidu's package is installed, so it is the chooser's first item.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(0);
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", directions.getPackage());
        // Each end becomes latlng:LAT,LON|name:NAME in the order the route gives it, and
        // coord_type=gcj02 is appended after the mode.
        assertEquals("baidumap://map/direction?origin=latlng:39.9,116.4|name:A&destination=latlng:31.2,121.5|name:B"
                + "&mode=walking&coord_type=gcj02", directions.getData().toString());
    }

    @Test
    public void shareOpensTheChooserWithTitleAndUrl() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        page.callModuleMethod("system-share", "shareWithCallback",
                "{\"title\":\"Report\",\"url\":\"https://example.com/r\"}", answers);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享到", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("Report", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Reporthttps://example.com/r", send.getStringExtra(Intent.EXTRA_TEXT));
        // Success is answered with an empty string.
        assertEquals("", answers.last());
    }

    @Test
    public void cameraSaveFailsForTextThatIsNotBase64OrAnImageTheStoreRefuses() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // The first call passes a data-URI string that the module cannot save as an image; each of
        // the two calls answers "fail" exactly once.
        page.callModuleMethod("weex-camera", "savePhotoToCamera", "data:image/png;base64,AAA=", answers);
        // Robolectric's resolver has no media provider to write the image into
        page.callModuleMethod("weex-camera", "savePhotoToCamera", pngBase64(), answers);
        assertEquals(Arrays.asList("fail", "fail"), answers.values);
    }

    @Test
    public void fingerprintChangeNoticeKeepsTheCallbackForTheResult() {
        ShadowFingerprintManager sensor = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        // With one enrolled print this answers "1" and becomes the first value.
        page.callModuleMethod("fingerprint", "isFingerprintChange", answers);
        sensor.setDefaultFingerprints(2);
        // After a second print is enrolled, identifyV1 first keeps a change notice in
        // answers.kept, and the same callback still answers "1" when authentication succeeds.
        page.callModuleMethod("fingerprint", "identifyV1", answers);
        sensor.authenticationSucceeds();
        assertEquals(Arrays.asList("指纹库已变更"), answers.kept);
        assertEquals(Arrays.asList("1", "1"), answers.values);
    }

    @Test
    public void mapChoiceThatNoActivityHandlesDoesNotCrash() {
        PackageInfo amap = new PackageInfo();
        amap.packageName = "com.autonavi.minimap";
        shadowOf(activity.getPackageManager()).installPackage(amap);
        // checkActivities makes startActivity throw when no activity resolves the intent, which
        // the chooser click must survive.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Numeric coordinates with no names and no mode.
        page.callModuleMethod("nav-map", "openMap",
                "{\"origin\":{\"lat\":1,\"lon\":2},\"destination\":{\"lat\":3,\"lon\":4}}");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // No activity was recorded as started, and the click threw nothing out of the test.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareFailsOnceForAnUndecodableImageAndStreamsASavedImageAsAFileUri() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // "AAAA" is not an image: the failure is answered once and no chooser is started.
        page.callModuleMethod("system-share", "shareWithCallback", "{\"image\":\"AAAA\"}", answers);
        assertEquals(Arrays.asList("图片解析失败"), answers.values);
        assertNull(shadowOf(activity).getNextStartedActivity());

        page.callModuleMethod("system-share", "shareWithCallback", "{\"image\":\"" + pngBase64() + "\"}", answers);
        // A valid 4x4 PNG is shared as the send intent's EXTRA_STREAM; reading it back through the
        // resolver gives width 4 again.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertEquals(4, BitmapFactory.decodeStream(in).getWidth());
        }
    }

    @Test
    public void deviceInfoAnswersTheDeviceFactsAndOpensLocationSettings() {
        // Every fact is set through a shadow so its answer is known in advance; READ_PHONE_STATE
        // is granted so the IMEI can be read.
        ShadowBuild.setBrand("Acme");
        ShadowBuild.setModel("A1");
        ShadowBuild.setVersionRelease("15");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setImei("860000000000001");
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        for (String fact : new String[]{"getIMEI", "getBrand", "getModel", "getDeviceVersion", "getDeviceType",
                "checkLocationService"}) {
            page.callModuleMethod("device-info", fact, answers);
        }
        // Answers arrive in call order; checkLocationService answers the boolean true from the
        // enabled GPS provider, and getDeviceType answers "Android Phone".
        assertEquals(Arrays.asList("860000000000001", "Acme", "A1", "15", "Android Phone", true), answers.values);
        // This call takes no callback; its only effect checked is the location-source settings
        // screen being started.
        page.callModuleMethod("device-info", "gotoLocServiceSetting");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void streamFetchesALocalFileThroughTheWorker() {
        // The answer arrives on another thread, so the test polls with Stages.await until a value
        // is present.
        page.callModuleMethod("stream", "fetch", "{\"url\":\"" + Engine.getMappedUrl("/home/index.js") + "\"}", answers);
        Stages.await(() -> !answers.values.isEmpty());
        JSONObject answer = (JSONObject) answers.values.get(0);
        // The answer is a JSON object whose status is the integer 200 and whose headers carry the
        // content type.
        assertEquals(200, answer.get("status"));
        assertEquals("application/javascript", answer.getJSONObject("headers").get("content-type"));
        assertTrue(answer.getString("data").contains("Welcome to the example app"));
    }

    @Test
    public void httpAdapterFinishesEachOfMoreSlowRequestsAtOnceThanTwoPerCore() throws Exception {
        Finishes finishes = new Finishes();
        // Two per core plus two: on 4 cores that makes 10 requests, all in flight at once.
        int requests = Runtime.getRuntime().availableProcessors() * 2 + 2;
        // The socket is bound but never read from or answered, so each request gets no response
        // and ends at its 1000 ms timeout; it stays open until every request has finished.
        try (ServerSocket silent = new ServerSocket(0)) {
            WeexOkHttpAdapter adapter = new WeexOkHttpAdapter();
            for (int i = 0; i < requests; i++) {
                WXRequest request = new WXRequest();
                request.url = "http://localhost:" + silent.getLocalPort() + "/slow";
                request.timeoutMs = 1000;
                adapter.sendRequest(request, finishes);
            }
            // The test passes only once every listener is finished, not just the first batch.
            Stages.await(() -> finishes.responses.size() == requests);
        }
        // A timed-out request finishes with status code "-1".
        assertEquals("-1", finishes.responses.get(0).statusCode);
    }

    @Test
    public void httpAdapterFinishesALocalRequestNoWorkerAnswersAsAFailure() {
        // Clearing the static worker field leaves nothing to serve the local URL.
        ReflectionHelpers.setStaticField(Engine.class, "serviceWorker", null);
        Finishes finishes = new Finishes();
        WXRequest request = new WXRequest();
        request.url = "http://127.0.0.1:8080/home/index.js";
        new WeexOkHttpAdapter().sendRequest(request, finishes);
        Stages.await(() -> !finishes.responses.isEmpty());
        // The request still finishes, with error code "-1".
        assertEquals("-1", finishes.responses.get(0).errorCode);
    }

    @Test
    public void httpAdapterKeepsCertificateChecksForAHostThatOnlyContainsTheLoopbackAddress() throws Exception {
        OkHttpClient plain = new OkHttpClient();
        assertSame(plain.hostnameVerifier(), client("https://127.0.0.1.example.com/index.js").hostnameVerifier());
        assertNotSame(plain.hostnameVerifier(), client("https://127.0.0.1:8443/index.js").hostnameVerifier());
    }

    /**
     * Builds the client the adapter would use for url by calling createClientBuilder from inside
     * an anonymous subclass.
     */
    private static OkHttpClient client(String url) throws IOException {
        return new WeexOkHttpAdapter() {
            OkHttpClient client() throws IOException {
                return createClientBuilder(new URL(url)).build();
            }
        }.client();
    }

    /** An http adapter's listener: the responses it was finished with. */
    private static class Finishes implements IWXHttpAdapter.OnHttpListener {
        /**
         * The adapter finishes requests from its own threads while the test thread polls the size,
         * so the list must take concurrent access.
         */
        final List<WXResponse> responses = new CopyOnWriteArrayList<>();

        public void onHttpStart() {
        }

        public void onHeadersReceived(int statusCode, Map<String, List<String>> headers) {
        }

        public void onHttpUploadProgress(int uploadProgress) {
        }

        public void onHttpResponseProgress(int loadedLength) {
        }

        /**
         * Only the finish is recorded; the other callbacks are ignored.
         */
        public void onHttpFinish(WXResponse response) {
            responses.add(response);
        }
    }

    @Test
    public void analyticsRecordsEnterAndQuitWithTheirDuration() throws Exception {
        // Logging is turned on so each recorded event appears in the log under the Countly tag,
        // which is what the assertions read.
        Countly.sharedInstance().init(activity, "http://127.0.0.1:18080", activity.getPackageName(), "client",
                "app", "secret", "device").setLoggingEnabled(true);
        page.callModuleMethod("countly", "enterfunc", "transfer", "menu");
        // With 1100 ms between enter and quit, the quit event is expected to end with dur=1.0.
        Thread.sleep(1100);
        page.callModuleMethod("countly", "quitfunc", "transfer", "menu");
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("Countly");
        // The last two Countly log lines are taken as the enter and then the quit.
        String enter = events.get(events.size() - 2).msg;
        String quit = events.get(events.size() - 1).msg;
        assertTrue(enter, enter.startsWith("event key=enterfunc") && enter.contains("funcname=transfer"));
        assertTrue(quit, quit.startsWith("event key=quitfunc") && quit.contains("functype=menu"));
        assertTrue(quit, quit.endsWith("dur=1.0"));
    }

    /**
     * A 4x4 PNG in Base64 without line breaks, so it fits inside a JSON string as is.
     */
    private static String pngBase64() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Registers a red JPEG of the given size as uri's content, so the module and the MediaBitmaps
     * shadow both read it from the resolver.
     */
    private void writePhoto(Uri uri, int width, int height) {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));
    }

    /**
     * Checks a success answer: the saved file lies under the public Downloads directory and has
     * the given size, and the Base64 copy has the given width.
     */
    private static void assertShrunkPhoto(String json, int width, int height) throws Exception {
        JSONObject answer = JSON.parseObject(json);
        assertEquals("1", answer.get("isSuccess"));
        String path = answer.getString("imgPath");
        assertTrue(path, path.startsWith(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()));
        byte[] file = Files.readAllBytes(new File(path).toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(file, 0, file.length);
        assertEquals(width, saved.getWidth());
        assertEquals(height, saved.getHeight());
        byte[] jpeg = Base64.decode(answer.getString("imgBase64"), Base64.NO_WRAP);
        assertEquals(width, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    /** MediaStore's own getBitmap (Robolectric's answers a fixed-size image): decode the row's stream. */
    @Implements(MediaStore.Images.Media.class)
    public static class MediaBitmaps {
        /**
         * Decodes whatever stream the resolver holds for uri, so the bitmap's size matches the
         * photo writePhoto registered.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws Exception {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }
}
