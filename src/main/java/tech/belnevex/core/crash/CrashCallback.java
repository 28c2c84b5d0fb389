/*
 * The hooks through which CrashGuard reports the crashes it survives; the app overrides them.
 */
package tech.belnevex.core.crash;

public abstract class CrashCallback {

    /** An exception killed a thread other than the main one; the app lives on. */
    protected abstract void onUncaughtExceptionHappened(Thread thread, Throwable throwable);

    /** An exception escaped the main thread's message loop, which was started again. */
    protected abstract void onBandageExceptionHappened(Throwable throwable);

    /** Called once, at the first main-thread crash, when the main loop comes under the guard. */
    protected abstract void onEnterSafeMode();

    /**
     * The main thread crashed while an activity was being launched, so its screen may be left
     * blank. Nothing is done unless overridden.
     */
    protected void onMayBeBlackScreen(Throwable e) {
    }
}
