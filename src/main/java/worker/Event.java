/*
 * Wraps a Go-side event record with eight string fields, an IsStageDelete flag and a contextGet
 * call that returns a Context. Accessors are native and addressed through refnum, so values live
 * only on the Go side. equals, hashCode and toString read the nine fields in one order through the
 * getters; contextGet is left out of all three.
 */
package worker;

import go.Seq;

import java.util.Arrays;

public final class Event implements Seq.Proxy {
    static { Worker.touch(); }
    
    /**
     * Sole Java-side state; wrappers sharing a number share the Go record.
     */
    private final int refnum;
    
    /**
     * Registers one more Go-side use of refnum with Seq before returning it for the bridge.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps an existing Go event; the public constructor below creates a new one through __New and
     * registers it the same way.
     */
    Event(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    public Event() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    public final native String getCommand();
    public final native void setCommand(String v);
    
    /**
     * ID and EventID are separate fields: each is read and compared on its own.
     */
    public final native String getID();
    public final native void setID(String v);
    
    public final native String getName();
    public final native void setName(String v);
    
    public final native String getModule();
    public final native void setModule(String v);
    
    public final native String getPath();
    public final native void setPath(String v);
    
    public final native String getEventID();
    public final native void setEventID(String v);
    
    public final native String getEventData();
    public final native void setEventData(String v);
    
    public final native String getTag();
    public final native void setTag(String v);
    
    /**
     * A primitive boolean, so unlike the string getters it can never yield null.
     */
    public final native boolean getIsStageDelete();
    public final native void setIsStageDelete(boolean v);
    
    /**
     * Returns a Context from Go on each call; it has no setter and takes no part in equality.
     */
    public native Context contextGet();

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Event)) {
            return false;
        }
        Event that = (Event)o;
        // String fields use the null-safe check: both null is a match, one null is a mismatch,
        // otherwise String.equals decides.
        String b_Command = this.getCommand();
        String that_b_Command = that.getCommand();
        if (b_Command == null) {
            if (that_b_Command != null) {
                return false;
            }
        } else if (!b_Command.equals(that_b_Command)) {
            return false;
        }
        String b_ID = this.getID();
        String that_b_ID = that.getID();
        if (b_ID == null) {
            if (that_b_ID != null) {
                return false;
            }
        } else if (!b_ID.equals(that_b_ID)) {
            return false;
        }
        String b_Name = this.getName();
        String that_b_Name = that.getName();
        if (b_Name == null) {
            if (that_b_Name != null) {
                return false;
            }
        } else if (!b_Name.equals(that_b_Name)) {
            return false;
        }
        String b_Module = this.getModule();
        String that_b_Module = that.getModule();
        if (b_Module == null) {
            if (that_b_Module != null) {
                return false;
            }
        } else if (!b_Module.equals(that_b_Module)) {
            return false;
        }
        String b_Path = this.getPath();
        String that_b_Path = that.getPath();
        if (b_Path == null) {
            if (that_b_Path != null) {
                return false;
            }
        } else if (!b_Path.equals(that_b_Path)) {
            return false;
        }
        String b_EventID = this.getEventID();
        String that_b_EventID = that.getEventID();
        if (b_EventID == null) {
            if (that_b_EventID != null) {
                return false;
            }
        } else if (!b_EventID.equals(that_b_EventID)) {
            return false;
        }
        String b_EventData = this.getEventData();
        String that_b_EventData = that.getEventData();
        if (b_EventData == null) {
            if (that_b_EventData != null) {
                return false;
            }
        } else if (!b_EventData.equals(that_b_EventData)) {
            return false;
        }
        String b_Tag = this.getTag();
        String that_b_Tag = that.getTag();
        if (b_Tag == null) {
            if (that_b_Tag != null) {
                return false;
            }
        } else if (!b_Tag.equals(that_b_Tag)) {
            return false;
        }
        // Booleans compare with != directly, since primitives need no null handling.
        boolean b_IsStageDelete = this.getIsStageDelete();
        boolean that_b_IsStageDelete = that.getIsStageDelete();
        if (b_IsStageDelete != that_b_IsStageDelete) {
            return false;
        }
        // Reached only if all nine fields matched.
        return true;
    }
    
    @Override public int hashCode() {
        // The flag is boxed to Boolean, whose hash is 1231 for true and 1237 for false; as the
        // last element it is multiplied by 1, so two events differing only there hash differently.
        return Arrays.hashCode(new Object[] { getCommand(), getID(), getName(), getModule(), getPath(), getEventID(), getEventData(), getTag(), getIsStageDelete() });
    }

    @Override public String toString() {
        // Produces Event{Command:c,...,IsStageDelete:false,}, with the flag printed as true or
        // false and a trailing comma before the brace.
        StringBuilder b = new StringBuilder();
        b.append("Event").append("{");
        b.append("Command:").append(getCommand()).append(",");
        b.append("ID:").append(getID()).append(",");
        b.append("Name:").append(getName()).append(",");
        b.append("Module:").append(getModule()).append(",");
        b.append("Path:").append(getPath()).append(",");
        b.append("EventID:").append(getEventID()).append(",");
        b.append("EventData:").append(getEventData()).append(",");
        b.append("Tag:").append(getTag()).append(",");
        b.append("IsStageDelete:").append(getIsStageDelete()).append(",");
        return b.append("}").toString();
    }
}
