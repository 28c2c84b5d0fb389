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
        String thisCommand = this.getCommand();
        String thatCommand = that.getCommand();
        if (thisCommand == null) {
            if (thatCommand != null) {
                return false;
            }
        } else if (!thisCommand.equals(thatCommand)) {
            return false;
        }
        String thisID = this.getID();
        String thatID = that.getID();
        if (thisID == null) {
            if (thatID != null) {
                return false;
            }
        } else if (!thisID.equals(thatID)) {
            return false;
        }
        String thisName = this.getName();
        String thatName = that.getName();
        if (thisName == null) {
            if (thatName != null) {
                return false;
            }
        } else if (!thisName.equals(thatName)) {
            return false;
        }
        String thisModule = this.getModule();
        String thatModule = that.getModule();
        if (thisModule == null) {
            if (thatModule != null) {
                return false;
            }
        } else if (!thisModule.equals(thatModule)) {
            return false;
        }
        String thisPath = this.getPath();
        String thatPath = that.getPath();
        if (thisPath == null) {
            if (thatPath != null) {
                return false;
            }
        } else if (!thisPath.equals(thatPath)) {
            return false;
        }
        String thisEventID = this.getEventID();
        String thatEventID = that.getEventID();
        if (thisEventID == null) {
            if (thatEventID != null) {
                return false;
            }
        } else if (!thisEventID.equals(thatEventID)) {
            return false;
        }
        String thisEventData = this.getEventData();
        String thatEventData = that.getEventData();
        if (thisEventData == null) {
            if (thatEventData != null) {
                return false;
            }
        } else if (!thisEventData.equals(thatEventData)) {
            return false;
        }
        String thisTag = this.getTag();
        String thatTag = that.getTag();
        if (thisTag == null) {
            if (thatTag != null) {
                return false;
            }
        } else if (!thisTag.equals(thatTag)) {
            return false;
        }
        // Booleans compare with != directly, since primitives need no null handling.
        boolean thisIsStageDelete = this.getIsStageDelete();
        boolean thatIsStageDelete = that.getIsStageDelete();
        if (thisIsStageDelete != thatIsStageDelete) {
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
