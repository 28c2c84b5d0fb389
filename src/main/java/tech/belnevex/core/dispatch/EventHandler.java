/*
 * One handler of worker events: EventManagerDelegate hands an event to the first registered handler
 * that accepts its command. Handlers run on the worker's event loop thread, so UI work moves to the
 * main thread.
 */
package tech.belnevex.core.dispatch;

import android.app.Application;

import worker.Environ;
import worker.Event;
import worker.ServiceWorker;

public interface EventHandler {

    boolean accepts(Event event);

    void handle(Application application, ServiceWorker serviceWorker, Event event, Environ environ);
}
