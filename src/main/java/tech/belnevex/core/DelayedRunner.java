/*
 * Runs delayed tasks on the main thread for the screens, such as the one-second retries of a
 * bundle load while the Weex engine starts. The screens post and clear under several names; every
 * post name goes to Handler.postDelayed and every clear name to removeTasks, where a null token
 * drops all pending tasks.
 */
package tech.belnevex.core;

import android.os.Handler;
import android.os.Looper;

public class DelayedRunner extends Handler {

    public DelayedRunner() {
        super(Looper.getMainLooper());
    }

    public void postDelayedTask(Runnable task, long delayMillis) {
        postDelayed(task, delayMillis);
    }

    public void runDelayed(Runnable task, long delayMillis) {
        postDelayed(task, delayMillis);
    }

    /**
     * Drops the pending tasks posted with this token; null drops every pending task.
     */
    public void removeTasks(Object token) {
        removeCallbacksAndMessages(token);
    }

    public void cancel(Object token) {
        removeTasks(token);
    }

    public void removeAll(Object token) {
        removeTasks(token);
    }
}
