/*
 * The steps the tests share: the engine started as a host app starts it, over the worker stand-in
 * with the example stage package; a stage launched through it and the screen the router started for
 * it; waiting on the engine's threads while the main looper runs; a view of a type in a screen; a
 * worker of a test's own; and the answers a Weex page's module callback gets.
 */
package tech.belnevex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.taobao.weex.RenderContainer;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import worker.Environ;
import worker.ServiceWorker;
import worker.Worker;

public final class Stages {
    private static final long WAIT = 10000;

    /**
     * Starts the engine and waits until it has its device ID. Each initEnvironment starts an event
     * loop that, as in the app, never ends; those of earlier tests hand events to the same handlers
     * with the current worker, so they do no harm (each holds one of AsyncTask's pool threads, about
     * 25). But the engine keeps its worker in a static field, and a worker, or a screen to open
     * stages from, left by an earlier test must not stand in for this one's.
     */
    public static Application start(long millis) {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(Engine.class, "serviceWorker", null);
        AppManagerDelegate.getInstance().finishAllActivity();
        Engine.initEnvironment(app, true, null);
        await(millis, () -> Engine.secureGetString("__DeviceID") != null);
        return app;
    }

    public static Application start() {
        return start(WAIT);
    }

    /** Launches a stage through the engine and opens the screen, of this type, the router started for it. */
    public static <T extends Activity> T open(String stage, Class<T> screen) {
        Engine.launchStage(stage);
        Intent started = nextStarted();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Starts the engine and opens a Weex stage; its page once WeexOkHttpAdapter's bundle has rendered. */
    public static WXSDKInstance page(String stage) {
        start();
        final WeexActivity screen = open(stage, WeexActivity.class);
        await(() -> {
            RenderContainer container = find(screen.getWindow().getDecorView(), RenderContainer.class);
            return container != null && container.getChildCount() > 0;
        });
        return ReflectionHelpers.getField(screen, "weexInstance");
    }

    /** Waits for the next screen started from the application. */
    public static Intent nextStarted(long millis) {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] started = new Intent[1];
        await(millis, () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    public static Intent nextStarted() {
        return nextStarted(WAIT);
    }

    /** Waits until the condition holds, running the main looper's tasks meanwhile. */
    public static void await(long millis, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void await(Callable<Boolean> condition) {
        await(WAIT, condition);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the type in the tree under root, root included. */
    public static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            V found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A worker of the test's own over the app's data folder, with the events of earlier tests dropped. */
    public static ServiceWorker worker(Environ env) {
        env.setEnv("DataDir", RuntimeEnvironment.getApplication().getFilesDir().getPath());
        while (Worker.eventGet() != null) {
            // events left by earlier tests
        }
        return Worker.newServiceWorker(env);
    }

    /** A page's module callback: final answers and those sent while keeping it alive. */
    public static class Answers implements JSCallback {
        public final List<Object> values = new ArrayList<>();
        public final List<Object> kept = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            values.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            kept.add(data);
        }

        public String last() {
            return (String) values.get(values.size() - 1);
        }
    }
}
