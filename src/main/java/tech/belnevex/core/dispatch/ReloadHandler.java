/*
 * Handles "Reload" by calling reload() on the current activity's UI thread when it implements
 * tech.belnevex.core.reload.Reloadable. With no activity, or another activity type, nothing happens.
 */
package tech.belnevex.core.dispatch;

import android.app.Activity;
import android.app.Application;

import tech.belnevex.core.AppManagerDelegate;

import worker.Environ;
import worker.Event;
import worker.ServiceWorker;

public class ReloadHandler implements EventHandler {

    @Override
    public boolean accepts(Event event) {
        return "Reload".equals(event.getCommand());
    }

    @Override
    public void handle(Application application, ServiceWorker serviceWorker, Event event, Environ environ) {
        final Activity activity = AppManagerDelegate.getInstance().currentActivity();
        if (activity == null)
            return;
        if (activity instanceof tech.belnevex.core.reload.Reloadable) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((tech.belnevex.core.reload.Reloadable) activity).reload();
                }
            });
        }
    }
}
