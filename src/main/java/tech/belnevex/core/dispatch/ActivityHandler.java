/*
 * Handles the worker's "Finish" events: closes every stage above the one whose name is the event's
 * Tag, and that stage too when the event's IsStageDelete is set.
 */
package tech.belnevex.core.dispatch;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import tech.belnevex.core.AppManagerDelegate;

import worker.Environ;
import worker.Event;
import worker.ServiceWorker;

public class ActivityHandler implements EventHandler {

    @Override
    public boolean accepts(Event event) {
        return "Finish".equals(event.getCommand());
    }

    @Override
    public void handle(Application application, ServiceWorker serviceWorker, Event event, Environ environ) {
        final String tag = event.getTag();
        final boolean isStageDelete = event.getIsStageDelete();
        // Activities are finished on the main thread, in the order the stack gives.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AppManagerDelegate.getInstance().finishToActivity(tag, isStageDelete);
            }
        });
    }
}
