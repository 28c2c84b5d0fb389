/*
 * Runs delayed tasks on the main thread for the screens, such as the one-second retries of a
 * bundle load while the Weex engine starts. The screens post with Handler.postDelayed and clear
 * with cancel, where a null token drops all pending tasks.
 */
package tech.belnevex.core;

import android.os.Handler;
import android.os.Looper;

public class DelayedRunner extends Handler {

    public DelayedRunner() {
        super(Looper.getMainLooper());
    }

    /**
     * Drops the pending tasks posted with this token; null drops every pending task.
     */
    public void cancel(Object token) {
        removeCallbacksAndMessages(token);
    }
}
