/*
 * Stand-in for the native Go side of worker.Event (part of the worker stand-in described in
 * ShadowServiceWorker): a plain mutable record; strings default to "", contextGet gives the
 * launched stage's Context.
 */
package worker;

import static worker.ShadowServiceWorker.text;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Only ShadowServiceWorker.open sets the context field, so contextGet gives null on every other
 * event, the Shutdown LaunchStage included; the string setters map null to "", so the string
 * getters never return null.
 */
@Implements(Event.class)
public class ShadowEvent {
    private String command = "";
    private String id = "";
    private String name = "";
    private String module = "";
    private String path = "";
    private String eventId = "";
    private String eventData = "";
    private String tag = "";
    private boolean isStageDelete;
    Context context;

    @Implementation
    protected static int __New() {
        return ShadowWorker.refnum();
    }

    @Implementation
    protected String getCommand() {
        return command;
    }

    @Implementation
    protected void setCommand(String v) {
        command = text(v);
    }

    @Implementation
    protected String getID() {
        return id;
    }

    @Implementation
    protected void setID(String v) {
        id = text(v);
    }

    @Implementation
    protected String getName() {
        return name;
    }

    @Implementation
    protected void setName(String v) {
        name = text(v);
    }

    @Implementation
    protected String getModule() {
        return module;
    }

    @Implementation
    protected void setModule(String v) {
        module = text(v);
    }

    @Implementation
    protected String getPath() {
        return path;
    }

    @Implementation
    protected void setPath(String v) {
        path = text(v);
    }

    @Implementation
    protected String getEventID() {
        return eventId;
    }

    @Implementation
    protected void setEventID(String v) {
        eventId = text(v);
    }

    @Implementation
    protected String getEventData() {
        return eventData;
    }

    @Implementation
    protected void setEventData(String v) {
        eventData = text(v);
    }

    @Implementation
    protected String getTag() {
        return tag;
    }

    @Implementation
    protected void setTag(String v) {
        tag = text(v);
    }

    @Implementation
    protected boolean getIsStageDelete() {
        return isStageDelete;
    }

    @Implementation
    protected void setIsStageDelete(boolean v) {
        isStageDelete = v;
    }

    @Implementation
    protected Context contextGet() {
        return context;
    }
}
