/*
 * Robolectric tests that pull events from a real worker and hand them to EventManagerDelegate,
 * just as the engine's loop does, then check the dialogs or listener calls the handlers produce.
 * Each test registers one set of handlers, prepares the worker's files under madp (deleting,
 * editing or moving them), triggers the worker with refreshCentral, refreshRepo or startup, and
 * then takes events in order with dispatch or nextEvent. Handlers build dialogs off the main
 * thread, so results are polled with waitFor (up to 15 s) or flushed with Stages.idle. Answers to
 * gray prompts are read back from the environment variable worker_userchoice.
 */
package tech.belnevex.core.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static tech.belnevex.core.Stages.idle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Process;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import tech.belnevex.core.AppManagerDelegate;
import tech.belnevex.core.R;
import tech.belnevex.core.Stages;
import tech.belnevex.core.gray.GrayUIListener;
import tech.belnevex.core.gray.GrayUpdateDialog;
import tech.belnevex.core.gray.MADPNumberProgressBar;
import tech.belnevex.core.resindex.ResourcIndexingListener;
import tech.belnevex.core.resindex.ResourceIndexingDialog;

import worker.Environ;
import worker.Event;
import worker.ServiceWorker;
import worker.Worker;

/** Worker events through EventManagerDelegate, as the engine's loop hands them on. */
@RunWith(RobolectricTestRunner.class)
public class WorkerDialogsTest {
    /**
     * The application the delegate dispatches with, and the one whose started activities are read
     * in assertRestarted.
     */
    private Application app;
    /**
     * The screen registered with AppManagerDelegate in setUp; the restart path must finish it.
     */
    private Activity activity;
    /**
     * The worker environment that is shared with the worker; the gray handlers write the user's
     * choice into it.
     */
    private Environ env;
    private ServiceWorker worker;
    /**
     * The worker's data directory, which the tests edit after restoreAssets has filled it.
     */
    private File madp;

    @Before
    public void setUp() throws Exception {
        // A fresh handler registry for each test: the delegate is a process-wide singleton.
        Field instance = EventManagerDelegate.class.getDeclaredField("instance");
        // setAccessible lets the reflective write pass Java's access checks; setting null on a
        // static field needs no instance.
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // A live activity is registered so there is a current screen for dialogs; the indexing
        // test shows dialogs take the most recently added live one as owner.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppManagerDelegate.getInstance().addActivity(activity);
        String dataDir = app.getFilesDir().getPath();
        madp = new File(dataDir, "madp");
        // Assets are restored before the environment and worker are created, so the worker starts
        // with the full madp tree that the tests then alter.
        Worker.restoreAssets(dataDir, "madp");
        env = Worker.newEnviron();
        worker = Stages.worker(env);
    }

    @Test
    public void fatalErrorShowsTheWorkersTextInABlockingDialog() {
        // Deleting the stage table before refreshCentral makes the worker raise FatalError; the
        // event's name carries the error text that the dialog must show.
        EventManagerDelegate.getInstance().registerDefaultHandlers();
        new File(madp, "stages.json").delete();
        worker.refreshCentral();
        Event event = dispatch("FatalError");
        // The dialog appears asynchronously, so it is polled rather than read at once.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(event.getName().startsWith("Cannot read the stage table"));
        assertEquals(event.getName(), shadowOf(dialog).getMessage().toString());
        assertEquals("错误", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void grayReleaseOkAnswersYesAndShowsTheDownloadToHundred() {
        EventManagerDelegate.getInstance().registerGrayHandlers(false, null);
        worker.refreshRepo("home");
        dispatch("GrayRelease");
        // Tapping Update must both answer "yes" to the worker and replace the prompt with a
        // progress dialog, which becomes the latest dialog.
        click(grayDialog("New version"), "Update");
        assertEquals("yes", env.getEnv("worker_userchoice"));
        final GrayUpdateDialog progress = (GrayUpdateDialog) ShadowDialog.getLatestDialog();
        MADPNumberProgressBar bar = progress.findViewById(R.id.progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The progress dialog closes itself when the download completes; by then the bar has
        // reached its maximum of 100 and the zip is on disk.
        waitFor(() -> !progress.isShowing());
        assertEquals(100, bar.getProgress());
        assertTrue(new File(madp, "home/update.zip").isFile());
    }

    @Test
    public void grayReleaseWithoutAlertDownloadsAndEndsItsTask() throws Exception {
        EventManagerDelegate.getInstance().registerGrayHandlers(false, null);
        File table = new File(madp, "stages.json");
        // Rewrites gray.home.GrayRelease.isAlert to false in the stage table before refreshRepo
        // reads it, so the release comes without a prompt.
        JSONObject stages = JSON.parseObject(new String(Files.readAllBytes(table.toPath()), StandardCharsets.UTF_8));
        stages.getJSONObject("gray").getJSONObject("home").getJSONObject("GrayRelease").put("isAlert", false);
        Files.write(table.toPath(), stages.toJSONString().getBytes(StandardCharsets.UTF_8));
        worker.refreshRepo("home");
        dispatch("GrayRelease");
        // Only taken, not dispatched: the download starts without any user answer, and this event
        // shows it ended.
        nextEvent("GrayDownloadFinish");
        assertTrue(new File(madp, "home/update.zip").isFile());
        // The download task stops polling once the download is done.
        waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
    }

    @Test
    public void grayEventsWithANullPayloadAreIgnored() {
        EventManagerDelegate.getInstance().registerGrayHandlers(false, null);
        final List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions from any thread that dies, including handler tasks, instead of
        // letting them go unseen; the old handler is restored in finally, even if the wait below
        // fails.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            for (String command : new String[]{"GrayRelease", "GrayDownloadError", "GrayDownloadFinish"}) {
                Event event = new Event();
                event.setCommand(command);
                // The name carries the payload; the literal "null" is the empty-payload case each
                // of the three handlers must tolerate.
                event.setName("null");
                EventManagerDelegate.getInstance().dispatchEvent(app, worker, event, env);
            }
            // The handlers' tasks run in turn, so the three are done once a real release shows.
            worker.refreshRepo("home");
            dispatch("GrayRelease");
            grayDialog("New version");
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void grayReleaseCancelAnswersNo() {
        EventManagerDelegate.getInstance().registerGrayHandlers(false, null);
        worker.refreshRepo("home");
        dispatch("GrayRelease");
        GrayUpdateDialog prompt = grayDialog("New version");
        // Later answers "no" and closes the prompt without opening anything else: the latest
        // dialog is still the prompt.
        click(prompt, "Later");
        assertEquals("no", env.getEnv("worker_userchoice"));
        assertFalse(prompt.isShowing());
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void downloadErrorRetryDownloadsAgain() {
        EventManagerDelegate.getInstance().registerGrayHandlers(false, null);
        // Moving the served zip out of the way makes the first download fail, so the worker sends
        // GrayDownloadError.
        File served = new File(madp, "gray/home.zip");
        File away = new File(madp, "home.zip.away");
        assertTrue(served.renameTo(away));
        worker.refreshRepo("home");
        dispatch("GrayRelease");
        click(grayDialog("New version"), "Update");
        final Dialog progress = ShadowDialog.getLatestDialog();
        dispatch("GrayDownloadError");
        GrayUpdateDialog error = grayDialog("Download failed");
        // The failed attempt's progress dialog goes, or nothing could be tapped any more.
        waitFor(() -> !progress.isShowing());
        // The zip is put back before Retry, so the second download succeeds and produces
        // GrayDownloadFinish.
        assertTrue(away.renameTo(served));
        click(error, "Retry");
        assertEquals("yes", env.getEnv("worker_userchoice"));
        nextEvent("GrayDownloadFinish");
        assertTrue(new File(madp, "home/update.zip").isFile());
    }

    @Test
    public void downloadFinishOkRestartsTheApp() {
        EventManagerDelegate.getInstance().registerGrayHandlers(false, null);
        worker.refreshRepo("home");
        dispatch("GrayRelease");
        click(grayDialog("New version"), "Update");
        dispatch("GrayDownloadFinish");
        // Restart on the ready dialog takes the restart path checked in assertRestarted.
        click(grayDialog("Update ready"), "Restart");
        assertRestarted();
    }

    @Test
    public void changeListStartShowsAndFinishDismissesTheIndexingDialog() {
        EventManagerDelegate.getInstance().registerResourceIndexingHandler(null);
        // In sync launch mode, startup produces GetChangeList events whose IDs are Start and then
        // Finish.
        env.setEnv("launchModel", "sync");
        worker.startup();
        assertEquals("Start", dispatch("GetChangeList").getID());
        // idle runs the main looper so the dialog work posted by the handler is done before the
        // checks.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ResourceIndexingDialog);
        assertTrue(dialog.isShowing());
        assertEquals("Finish", dispatch("GetChangeList").getID());
        idle();
        assertFalse(dialog.isShowing());

        // A later Start after the screen changed shows on the new screen.
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        AppManagerDelegate.getInstance().addActivity(next);
        activity.finish();
        worker.startup();
        assertEquals("Start", dispatch("GetChangeList").getID());
        idle();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertSame(next, dialog.getOwnerActivity());
    }

    @Test
    public void registeredListenersAreCalledInsteadOfTheDialogs() {
        final List<Object> calls = new ArrayList<>();
        // A one-slot array so the anonymous listener, which may run on another thread, can pass
        // its callback back to the test.
        final GrayUIListener.GrayBtnClickCallBack[] answer = new GrayUIListener.GrayBtnClickCallBack[1];
        // Passing true with a listener routes gray UI to the listener's methods in place of the
        // built-in dialogs.
        EventManagerDelegate.getInstance().registerGrayHandlers(true, new GrayUIListener() {
            public void showDialog(JSONObject json, GrayBtnClickCallBack callBack) {
                calls.add(json.getString("title"));
                answer[0] = callBack;
            }

            public void showDownloadDialog(int max) {
                calls.add("download " + max);
            }

            public void stopDownloadDialog() {
                calls.add("stop");
            }

            public void grayDownLoadFileProgress(int progress) {
                calls.add(progress);
            }
        });
        // With a listener given, indexing reports go to it in place of ResourceIndexingDialog.
        EventManagerDelegate.getInstance().registerResourceIndexingHandler(new ResourcIndexingListener() {
            public void startIndexing(Activity splashActivity) {
                calls.add(splashActivity);
            }

            public void indexProgress(Activity splashActivity, int total) {
            }

            public void finishIndexing(Activity splashActivity) {
                calls.add("finish");
            }
        });
        env.setEnv("launchModel", "sync");
        worker.startup();
        dispatch("GetChangeList");
        dispatch("GetChangeList");
        idle();
        // Start calls startIndexing with the current activity and Finish calls finishIndexing, in
        // that order; indexProgress calls are not recorded.
        assertEquals(activity, calls.get(0));
        assertEquals("finish", calls.get(1));
        calls.clear();

        worker.refreshRepo("home");
        dispatch("GrayRelease");
        waitFor(() -> answer[0] != null);
        assertEquals("New version", calls.get(0));
        // onOkClick(false) is the Update answer; it must record "yes" and open the download UI
        // with a maximum of 100.
        answer[0].onOkClick(false);
        assertEquals("yes", env.getEnv("worker_userchoice"));
        assertEquals("download 100", calls.get(1));
        waitFor(() -> calls.contains("stop"));
        // Progress calls come in as Integers; once stop has been reported, the last recorded value
        // must be 100.
        assertEquals(100, calls.get(calls.size() - 1));
        // Cleared so the next wait only ends when the ready prompt delivers a new callback.
        answer[0] = null;
        dispatch("GrayDownloadFinish");
        waitFor(() -> answer[0] != null);
        assertTrue(calls.contains("Update ready"));
        // onOkClick(true) on the ready prompt restarts the app; no built-in dialog may have been
        // shown at any point in the test.
        answer[0].onOkClick(true);
        assertRestarted();
        assertNull(ShadowDialog.getLatestDialog());

    }

    private void assertRestarted() {
        // A restart must relaunch the package's launch activity in a new task, finish the
        // registered activity and kill this process.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** Takes the worker's next event of this command and dispatches it as the engine's loop does. */
    private Event dispatch(String command) {
        // Dispatching on the test thread mirrors the engine's loop; the event is returned so its
        // name or ID can be checked.
        Event event = nextEvent(command);
        EventManagerDelegate.getInstance().dispatchEvent(app, worker, event, env);
        return event;
    }

    private Event nextEvent(String command) {
        // Polls for up to 15 s, running the main looper each round. Events of other commands taken
        // meanwhile are discarded and not put back, so the order of requests has to match the
        // order in which the worker sends them.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            Event event = Worker.eventGet();
            if (event != null && command.equals(event.getCommand())) {
                return event;
            }
        }
        // fail throws, so the return below is only there to satisfy the compiler.
        fail("no " + command + " event");
        return null;
    }

    /** Waits for the shown gray dialog with this title (the handlers build it off the main thread). */
    private GrayUpdateDialog grayDialog(final String title) {
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Matches only when the latest dialog is a GrayUpdateDialog, is showing and has this
            // title, so a previous gray dialog that is still on record does not count.
            return dialog instanceof GrayUpdateDialog && dialog.isShowing()
                    && title.equals(((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        });
        return (GrayUpdateDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, String label) {
        // Only direct children of the button group are searched, and labels are compared exactly;
        // the first match is clicked.
        LinearLayout buttons = dialog.findViewById(R.id.ll_btn_group);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View child = buttons.getChildAt(i);
            if (child instanceof Button && label.equals(((Button) child).getText().toString())) {
                child.performClick();
                return;
            }
        }
        fail("no button " + label);
    }

    private static void waitFor(Callable<Boolean> condition) {
        // The same 15 s bound as nextEvent, applied through Stages.await.
        Stages.await(15000, condition);
    }
}
