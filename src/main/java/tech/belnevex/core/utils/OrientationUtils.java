/*
 * Puts a screen back into the orientation it had settled on. The first check for an activity
 * remembers its requested orientation (by then onCreate has applied x-horizontalScreen); a later
 * change of that request makes shouldRestore true, and restore requests the remembered one again.
 * Both accept a null activity.
 */
package tech.belnevex.core.utils;

import android.app.Activity;

import java.util.Map;
import java.util.WeakHashMap;

public class OrientationUtils {

    /**
     * Orientation remembered per activity; weak keys, so a destroyed activity drops out.
     */
    private static final Map<Activity, Integer> settled = new WeakHashMap<>();

    public static synchronized boolean shouldRestore(Activity activity) {
        if (activity == null) {
            return false;
        }
        Integer orientation = settled.get(activity);
        if (orientation == null) {
            settled.put(activity, activity.getRequestedOrientation());
            return false;
        }
        return orientation != activity.getRequestedOrientation();
    }

    public static synchronized void restore(Activity activity) {
        if (activity == null) {
            return;
        }
        Integer orientation = settled.get(activity);
        if (orientation != null && orientation != activity.getRequestedOrientation()) {
            activity.setRequestedOrientation(orientation);
        }
    }
}
