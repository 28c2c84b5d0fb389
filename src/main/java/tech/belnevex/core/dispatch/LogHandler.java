/*
 * Handles the worker's "Log" events: the event's Name is one log line, written through MADPLogger.
 */
package tech.belnevex.core.dispatch;

import android.app.Application;

import tech.belnevex.core.utils.MADPLogger;

import worker.Environ;
import worker.Event;
import worker.ServiceWorker;

public class LogHandler implements EventHandler {

    @Override
    public boolean accepts(Event event) {
        return "Log".equals(event.getCommand());
    }

    @Override
    public void handle(Application application, ServiceWorker serviceWorker, Event event, Environ environ) {
        MADPLogger.i("Worker", event.getName());
    }
}
