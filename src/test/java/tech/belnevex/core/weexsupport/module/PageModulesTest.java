/*
 * The page modules WeexSupportInit registers (and its JS exception adapter), registered as the
 * engine does it and each called through the Weex stand-in's module call from a page whose activity
 * holds a stage context of the worker stand-in, as StageHandler hands it over.
 */
package tech.belnevex.core.weexsupport.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import tech.belnevex.core.AppManagerDelegate;
import tech.belnevex.core.ContextPool;
import tech.belnevex.core.Stages;
import tech.belnevex.core.utils.MADPLogger;
import tech.belnevex.core.weexsupport.WeexSupportInit;
import worker.Event;
import worker.ServiceWorker;
import worker.Worker;

/**
 * Each test calls modules on the page built in openPage and reads the answers from the shared
 * callback or from the worker's events.
 */
@RunWith(RobolectricTestRunner.class)
public class PageModulesTest {
    private final Stages.Answers answers = new Stages.Answers();
    private ServiceWorker worker;
    private Activity activity;
    private WXSDKInstance page;

    /**
     * Writes a stages.json with debug on and two weex stages, home carrying x-color red. It
     * launches home, takes its LaunchStage event and pools its context under the event id, so the
     * activity built with __ContextID and __Tag finds it. Activities left from earlier tests are
     * finished before this one is added, and the modules are registered before the page exists.
     */
    @Before
    public void openPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File madp = new File(app.getFilesDir(), "madp");
        madp.mkdirs();
        Files.write(new File(madp, "stages.json").toPath(), ("{\"debug\":true,\"stages\":{"
                + "\"home\":{\"module\":\"weex\",\"path\":\"home.js\",\"x-color\":\"red\"},"
                + "\"detail\":{\"module\":\"weex\",\"path\":\"detail.js\"}}}").getBytes(StandardCharsets.UTF_8));
        worker = Stages.worker(Worker.newEnviron());
        worker.launchStage("home");
        Event stage = next("LaunchStage");
        ContextPool.sharedPool().put(stage.getID(), stage.contextGet());
        Intent intent = new Intent().putExtra("__ContextID", stage.getID()).putExtra("__Tag", stage.getTag());
        activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        AppManagerDelegate.getInstance().finishAllActivity();
        AppManagerDelegate.getInstance().addActivity(activity);
        WeexSupportInit.getInstance(app).registerAll();
        page = new WXSDKInstance(activity);
    }

    /**
     * Polls the worker's event queue up to 50 times, skipping nulls and other commands, which are
     * lost, and fails if the command never shows up.
     */
    private static Event next(String command) {
        for (int i = 0; i < 50; i++) {
            Event event = Worker.eventGet();
            if (event != null && command.equals(event.getCommand())) {
                return event;
            }
        }
        throw new AssertionError("no " + command + " event");
    }

    @Test
    public void contextModuleReadsAndNavigatesThroughTheWorker() {
        // getParam reads x-color from the home stage in stages.json, and the stage stack is
        // answered as a JSON array string.
        page.callModuleMethod("context", "getParam", "x-color", answers);
        page.callModuleMethod("context", "getCurrentStageStack", answers);
        page.callModuleMethod("context", "sessionSetString", "x-backStageTip", "bye");
        assertEquals(Arrays.asList("red", "[\"home\"]"), answers.values);
        // sessionSetString takes no callback, so its effect is checked in the worker's session.
        assertEquals("bye", worker.sessionGetString("x-backStageTip"));

        page.callModuleMethod("context", "launchStage", "detail");
        // launchStage and finish show up as worker events, tagged with the target stage and the
        // current stage.
        assertEquals("detail", next("LaunchStage").getTag());
        page.callModuleMethod("context", "finish");
        assertEquals("home", next("Finish").getTag());
    }

    @Test
    public void envcheckAnswersTheAppFlagAndTheWorkerBuild() {
        // With the debuggable flag cleared, debuggable is false while debugBuild stays true, so
        // the two are read from different places.
        activity.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        page.callModuleMethod("envcheck", "check", answers);
        JSONObject answer = (JSONObject) answers.values.get(0);
        assertEquals(false, answer.get("debuggable"));
        assertEquals(true, answer.get("debugBuild"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void screenMetricsAnswersTheDisplay() {
        page.callModuleMethod("screen-metrics", "getScreenMetrics", answers);
        JSONObject answer = (JSONObject) answers.values.get(0);
        assertEquals(720, answer.get("width"));
        assertEquals(1280, answer.get("height"));
        assertEquals(2.0f, answer.get("density"));
        // The bar values depend on the display, so only their sign and type are checked.
        assertTrue((Integer) answer.get("statusBarHeight") > 0);
        assertTrue(answer.get("hasNavigationBar") instanceof Boolean);
    }

    @Test
    public void versionAnswersTheAppVersionAndTheBuildNumber() {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "2.1.0";
        page.callModuleMethod("version", "getVersion", answers);
        JSONObject answer = (JSONObject) answers.values.get(0);
        assertEquals("2.1.0", answer.get("versionName"));
        assertEquals("359", answer.get("buildNumber"));
    }

    @Test
    public void modalShowsToastAndAnswersTheButtonAndText() {
        // A toast answers nothing; it is checked through the latest toast.
        page.callModuleMethod("modal", "toast", "{\"message\":\"saved\",\"duration\":1}");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());

        page.callModuleMethod("modal", "alert", "{\"message\":\"hi\",\"okTitle\":\"Got it\"}", answers);
        press(AlertDialog.BUTTON_POSITIVE);
        page.callModuleMethod("modal", "confirm", "{\"message\":\"sure?\"}", answers);
        press(AlertDialog.BUTTON_NEGATIVE);
        page.callModuleMethod("modal", "prompt", "{\"message\":\"age?\",\"okTitle\":\"Send\"}", answers);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("42");
        press(AlertDialog.BUTTON_POSITIVE);

        assertEquals("Got it", answers.values.get(0));
        // Closing confirm with the negative button answers "Cancel" even though no cancel title
        // was passed.
        assertEquals("Cancel", answers.values.get(1));
        // prompt answers an object: result is the pressed button's title and data is the typed
        // text.
        JSONObject prompt = (JSONObject) answers.values.get(2);
        assertEquals("Send", prompt.get("result"));
        assertEquals("42", prompt.get("data"));
    }

    /**
     * Clicks a button of the latest dialog, then runs the main looper so the click's answer
     * reaches the callback before it is read.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void qrCodeScansThroughTheScannerAppAndHandsTheTextToTheWorker() {
        page.callModuleMethod("qr-code", "scan", answers);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());

        // The scanned text "detail" is both answered to the page and handed to the worker, which
        // launches the detail stage.
        page.onActivityResult(scan.requestCode, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "detail"));
        JSONObject answer = (JSONObject) answers.values.get(0);
        assertEquals("detail", answer.get("text"));
        assertEquals(0L, answer.get("result"));
        assertEquals("detail", next("LaunchStage").getTag());
    }

    @Test
    public void jsExceptionAdapterLogsAFailedModuleCall() {
        // Debug logging is turned on so the adapter writes its line; the argument that is not JSON
        // makes the call throw, and the logged failure names the module and the function.
        MADPLogger.setIsDebug(true);
        assertThrows(RuntimeException.class, () -> page.callModuleMethod("modal", "toast", "not json"));
        String logged = ShadowLog.getLogsForTag("JsExceptionAdapter").get(0).msg;
        assertTrue(logged, logged.contains("function=modal.toast"));
    }
}
