/*
 * Screen helpers for activities. hasNavigationBar infers a navigation bar by comparing the
 * physical display size from getRealSize with the laid-out area; AndroidBug5497Workaround uses it
 * when computing full height. setImmersiveMode hides the status and navigation bars.
 */
package tech.belnevex.core.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.View;

public class ScreenUtil {
    public static boolean hasNavigationBar(Activity activity) {
        Point realSize = new Point();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getRealSize(realSize);

        View decorView = activity.getWindow().getDecorView();
        boolean hasNavigationBar = false;
        // In landscape the bar sits at the side, so a content width below the real width counts.
        // For example, 2214 against 2340 gives true.
        if (Configuration.ORIENTATION_LANDSCAPE == activity.getResources().getConfiguration().orientation) {
            View contentView = decorView.findViewById(android.R.id.content);
            hasNavigationBar = (realSize.x != contentView.getWidth());
        } else {
            // In portrait the bar sits at the bottom, so a visible-frame bottom differing from the
            // real height counts as a bar.
            Rect rect = new Rect();
            decorView.getWindowVisibleDisplayFrame(rect);
            hasNavigationBar = rect.bottom != realSize.y;
        }
        return hasNavigationBar;
    }

    public static void setImmersiveMode(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // Visibility is reset first, then the combined flags are applied. Sticky immersive lets a
        // swipe show the bars briefly before they hide again.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        int newUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(newUiVisibility);
    }
}
