/*
 * Forwards "RecordEvent" events to Countly. The event data is parsed as a JSON map of strings and
 * recorded under the event ID with count 1 and sum 0.0.
 */
package tech.belnevex.core.dispatch;

import android.app.Application;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.Map;

import ly.count.android.sdk.Countly;

import tech.belnevex.core.utils.MADPLogger;

import worker.Environ;
import worker.Event;
import worker.ServiceWorker;

public class RecordEventHandler implements EventHandler {

    @Override
    public boolean accepts(Event event) {
        return "RecordEvent".equals(event.getCommand());
    }

    @Override
    public void handle(Application application, ServiceWorker serviceWorker, Event event, Environ environ) {
        if (event == null)
            return;
        // Events arriving before Countly is initialised are dropped with a log, not queued.
        if (Countly.sharedInstance().isInitialized()) {
            // An empty event ID is dropped.
            if (TextUtils.isEmpty(event.getEventID()))
                return;
            Map map = JSONObject.parseObject(event.getEventData(), new TypeReference<Map<String, String>>() {
            });
            Countly.sharedInstance().recordEvent(event.getEventID(), map, 1, 0.0);
        } else {
            MADPLogger.d(
                    "Magician--[dealRecordEvent]--Countly is not initialized , please make sure call Engine.startBurialPointWithHost() after Engine.initEnvironment()");
        }
    }
}
