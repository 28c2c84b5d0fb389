/*
 * Screen measures for the keyboard workaround: getScreenHeight is the physical display height in
 * pixels, navigation and status bars included.
 */
package tech.belnevex.core.weexsupport.cache;

import android.app.Activity;
import android.graphics.Point;

public class ScreenHelper {

    public static int getScreenHeight(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size.y;
    }
}
