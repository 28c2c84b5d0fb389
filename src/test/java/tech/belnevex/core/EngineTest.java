/*
 * Exercises the engine's behaviour as a page context sees it: the environ values it is given,
 * launching, replacing and finishing stages, reloading, analytics, toasts and logs, storage and
 * tokens, local resource requests, the gray prompt, custom encryption and the crash guard. Each
 * test starts from a fresh engine through startEngine and gets the intents the router starts
 * through Stages. Where the work passes through the worker's event loop on another thread, the
 * test polls with await, which keeps running the main looper so that posted UI work also happens.
 */
package tech.belnevex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import ly.count.android.sdk.Countly;
import tech.belnevex.core.gray.GrayUpdateDialog;
import worker.ApiResponse;
import worker.CustomEncryptioner;
import worker.Worker;

/**
 * The engine as a host app starts it: Engine.initEnvironment (and startup where analytics is
 * needed) over the worker stand-in, with the example stage package; worker events reach their
 * handlers through the engine's own event loop.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    /**
     * Set anew for each test by startEngine.
     */
    private Application app;

    @Before
    public void startEngine() {
        // Clearing the log first means the tests that search ShadowLog see only entries from their
        // own run.
        ShadowLog.clear();
        // A 30-second limit here, above the 10 seconds that Stages uses by default.
        app = Stages.start(30000);
    }

    private static void await(Callable<Boolean> condition) {
        Stages.await(30000, condition);
    }

    private Intent nextStarted() {
        return Stages.nextStarted(30000);
    }

    /** Launches a stage through the engine and gives the page context its screen would get. */
    private ContextPool.MADContext launch(String stage) {
        Engine.launchStage(stage);
        // The page context is looked up by the extras of the started intent, which carry the
        // stage's "__Tag".
        return ContextPool.sharedPool().get(nextStarted().getExtras());
    }

    private static Activity screen(Class<? extends Activity> type, String tag) {
        // A fully set-up screen carrying only a "__Tag" extra, so that finishing by tag and
        // launching stages from it have a screen to act on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("__Tag", tag);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void initEnvironmentFillsTheEnvironAndFallsBackToAStoredDeviceId() {
        ContextPool.MADContext context = launch("home");
        assertEquals(app.getFilesDir().toString(), context.envGet("DataDir"));
        assertEquals(app.getPackageName(), context.envGet("PackageName"));
        assertEquals("async", context.envGet("launchModel"));
        // Robolectric has no ANDROID_ID, so the ID is made once and kept in the secure store.
        String deviceId = context.envGet("DeviceID");
        assertFalse(deviceId.isEmpty());
        // The same generated ID is kept in the secure store under "__DeviceID" and is given both
        // as DeviceID and as UniqueID.
        assertEquals(deviceId, Engine.secureGetString("__DeviceID"));
        assertEquals(deviceId, context.envGet("UniqueID"));
    }

    @Test
    public void launchedStageReachesItsRouteWithItsBundle() {
        Engine.launchStage("home");
        Intent home = nextStarted();
        assertEquals(WeexActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("home", home.getStringExtra("__Tag"));
        assertEquals("Home", home.getStringExtra("__Name"));
        assertTrue(home.getStringExtra("__Path").endsWith("/home/index.js"));
        // A bottom sheet is opened by the translucent screen.
        Engine.launchStage("sheet");
        assertEquals(TranslucentActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void replacedStageFinishesTheOldScreenOnTheNextResume() {
        // replaceStage starts the new screen at once but does not finish the old one right away;
        // the old one finishes only after another screen resumes.
        final Activity old = screen(Activity.class, "home");
        launch("home").replaceStage("web");
        assertEquals(WebActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(old.isFinishing());
        final ActivityController<Activity> next = Robolectric.buildActivity(Activity.class).setup();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll pauses and resumes a second screen until a resume has made the old
                // screen finish.
                next.pause().resume();
                return old.isFinishing();
            }
        });
    }

    @Test
    public void finishEventsCloseStagesDownToTheirTag() {
        final Activity home = screen(Activity.class, "home");
        final Activity list = screen(Activity.class, "list");
        final Activity detail = screen(Activity.class, "detail");
        ContextPool.MADContext context = launch("home");
        // finishTo("home") closes the screens opened after home, here detail and list, and keeps
        // home itself open.
        context.finishTo("home");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.isFinishing() && list.isFinishing();
            }
        });
        assertFalse(home.isFinishing());
        // finish() closes the context's own stage too.
        context.finish();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.isFinishing();
            }
        });
    }

    @Test
    public void reloadRendersTheWeexScreenAgain() {
        final WeexActivity screen = Stages.open("home", WeexActivity.class);
        ContextPool.MADContext context = ContextPool.sharedPool().get(screen.getIntent().getExtras());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // weexInstance is set only once the page has rendered, so the test waits for it
                // before taking the first instance.
                return ReflectionHelpers.getField(screen, "weexInstance") != null;
            }
        });
        final Object first = ReflectionHelpers.getField(screen, "weexInstance");
        context.rawContext.getWorker().reload();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compared by identity: reload must replace the instance with a new object, so the
                // same one kept in place fails.
                return ReflectionHelpers.getField(screen, "weexInstance") != first;
            }
        });
    }

    @Test
    public void recordEventReachesCountlyConfiguredFromAppInfo() {
        // Countly is configured by startup, not by initEnvironment, so this test calls startup and
        // waits for Countly to report that it is initialized.
        Engine.startup();
        ContextPool.MADContext context = ContextPool.sharedPool().get(nextStarted().getExtras());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Countly.sharedInstance().isInitialized();
            }
        });
        context.recordEvent("pay", "{\"amount\":\"12\"}");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                boolean fromAppInfo = false;
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Countly")) {
                    // fromAppInfo becomes true once a Countly log shows the host from the app
                    // info, and only an event log after that counts; the JSON {"amount":"12"} is
                    // logged as segmentation {amount=12} with count=1.
                    fromAppInfo |= item.msg.contains("host:http://127.0.0.1:18080 ");
                    if (fromAppInfo && item.msg.startsWith("event key=pay segmentation={amount=12} count=1")) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void toastAndLogEventsReachTheUser() {
        screen(Activity.class, "home");
        // An unknown stage gives the user a toast naming it; a tagged "home" screen is set up
        // first so the launch has a screen to come from.
        launch("home").launchStage("nowhere");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Stage not available: nowhere".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Worker")) {
            // The worker also logs the launch of home at INFO level under the "Worker" tag.
            logged |= item.type == Log.INFO && item.msg.contains("LaunchStage home");
        }
        assertTrue(logged);
    }

    @Test
    public void storageAndTokenCallsRoundTripThroughTheWorker() {
        // Both writes go through the worker asynchronously, so the reads are polled until they
        // return the new values.
        Engine.secureSetString("pin", "1234");
        Engine.sessionSetString("step", "2");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1234".equals(Engine.secureGetString("pin")) && "2".equals(Engine.sessionGetString("step"));
            }
        });
        assertFalse(Engine.getAuthToken().isEmpty());
    }

    @Test
    public void resourceApiIsAnsweredByTheWorkerWithTheLocalTokenAdded() {
        Map<String, String> headers = new HashMap<>();
        ApiResponse response = Engine.resourceApi("http://127.0.0.1:" + Engine.proxyGetPort() + "/home/index.js",
                "GET", "", headers, false);
        assertEquals("200", response.getCode());
        assertTrue(response.getBody().length > 0);
        assertEquals(Engine.getAuthToken(), headers.get("X-AuthToken-Local"));
        assertEquals("web", headers.get("stage-type"));
        // The token the request carried is not written to the debug log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The log message doubles as the failure text, so a failing assertion shows the line
            // that leaked the token.
            assertFalse(item.msg, item.msg.contains(Engine.getAuthToken()));
        }
    }

    @Test
    public void finishingBeforeAnyScreenWasTrackedStillFinishes() {
        // As in a fresh process: no activity has been added to the manager yet.
        ReflectionHelpers.setField(AppManagerDelegate.getInstance(), "mActivityStack", null);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AppManagerDelegate.getInstance().finishActivity("home");
        AppManagerDelegate.getInstance().finishActivity(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refreshRepoOfAStageWithAGrayEntryShowsTheGrayPrompt() {
        screen(Activity.class, "home");
        // Both refresh calls return 0; the prompt comes later, so the test waits for a showing
        // GrayUpdateDialog whose title is "New version".
        assertEquals(0, Engine.refreshCentral());
        assertEquals(0, Engine.refreshRepo("home"));
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof GrayUpdateDialog && dialog.isShowing()
                    && "New version".equals(((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        });
    }

    @Test
    public void customEncryptionIsUsedByTheWorkerUntilCancelled() {
        // The result under the worker's own scheme, used afterwards to show that the scheme has
        // been restored.
        String aes = Worker.aesEncrypt("pay");
        // The app's scheme here keeps the bytes as they are, so the worker gives plain base64.
        CustomEncryptioner plain = new CustomEncryptioner() {
            public byte[] decryption(byte[] bytes) {
                return bytes;
            }

            public byte[] encryption(byte[] bytes) {
                return bytes;
            }
        };
        String custom = Base64.getEncoder().encodeToString("pay".getBytes());
        // Registration through Engine takes effect asynchronously and is polled; cancelling is
        // checked at once.
        Engine.registryCustomEncryption(plain, 1);
        await(() -> custom.equals(Worker.aesEncrypt("pay")));
        Engine.cancelCustomEncryption();
        assertEquals(aes, Worker.aesEncrypt("pay"));
        // A page registers its own through its context.
        ContextPool.MADContext context = launch("home");
        // Through a page context, registering and cancelling return 0 and both take effect before
        // the call returns.
        assertEquals(0, context.registryCustomEncryption(plain, 1));
        assertEquals(custom, Worker.aesEncrypt("pay"));
        assertEquals(0, context.cancelCustomEncryption());
        assertEquals(aes, Worker.aesEncrypt("pay"));
    }

    @Test
    public void crashGuardKeepsTheAppAliveThroughABackgroundCrash() throws Exception {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("background crash");
            }
        });
        // join waits for the thread, and so for its uncaught-exception handling; the test then
        // needs the engine's handler to have logged "Engine::onUncaughtExceptionHappened" while
        // the test process carries on.
        thread.start();
        thread.join();
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            reported |= "Engine::onUncaughtExceptionHappened".equals(item.msg);
        }
        assertTrue(reported);
    }
}
