/*
 * Handles the worker's "Toast" events: the event's Name is shown as a short Toast on the current
 * activity, on the main thread. With no activity nothing is shown.
 */
package tech.belnevex.core.dispatch;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import tech.belnevex.core.AppManagerDelegate;

import worker.Environ;
import worker.Event;
import worker.ServiceWorker;

public class ToastHandler implements EventHandler {

    @Override
    public boolean accepts(Event event) {
        return "Toast".equals(event.getCommand());
    }

    @Override
    public void handle(Application application, ServiceWorker serviceWorker, Event event, Environ environ) {
        final String text = event.getName();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity activity = AppManagerDelegate.getInstance().currentActivity();
                if (activity != null) {
                    Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
