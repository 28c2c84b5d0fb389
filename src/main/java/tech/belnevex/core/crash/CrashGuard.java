/*
 * Keeps the app alive through uncaught exceptions. A crashed background thread is reported and
 * dies alone. When an exception escapes the main thread's message loop, the guard enters safe mode
 * once, reports the exception and runs the loop again on the same thread, so the app keeps
 * answering; a crash while an activity is being launched is reported as a possible black screen.
 */
package tech.belnevex.core.crash;

import android.content.Context;
import android.os.Looper;

import tech.belnevex.core.utils.MADPLogger;

public final class CrashGuard {

    /** ActivityThread steps that bring an activity on screen. */
    private static final String[] LAUNCH_STEPS = {
            "handleLaunchActivity", "performLaunchActivity", "handleStartActivity",
            "handleResumeActivity", "performResumeActivity"};

    private static CrashCallback callback;
    private static boolean safeMode;

    private CrashGuard() {
    }

    public static synchronized void install(Context context, CrashCallback crashCallback) {
        callback = crashCallback;
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                if (thread != Looper.getMainLooper().getThread()) {
                    callback.onUncaughtExceptionHappened(thread, throwable);
                    return;
                }
                // Runs on the main thread after its loop has ended: the loop is run again here,
                // and every exception that ends it later is reported the same way.
                if (!safeMode) {
                    safeMode = true;
                    callback.onEnterSafeMode();
                }
                while (true) {
                    report(throwable);
                    try {
                        Looper.loop();
                    } catch (Throwable next) {
                        throwable = next;
                    }
                }
            }
        });
        MADPLogger.d("CrashGuard::installed");
    }

    private static void report(Throwable throwable) {
        if (isLaunchCrash(throwable)) {
            callback.onMayBeBlackScreen(throwable);
        } else {
            callback.onBandageExceptionHappened(throwable);
        }
    }

    private static boolean isLaunchCrash(Throwable throwable) {
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            for (StackTraceElement element : t.getStackTrace()) {
                if ("android.app.ActivityThread".equals(element.getClassName())) {
                    for (String step : LAUNCH_STEPS) {
                        if (step.equals(element.getMethodName())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
