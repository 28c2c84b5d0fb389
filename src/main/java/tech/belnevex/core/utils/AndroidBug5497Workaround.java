/*
 * install stores extraHeight in a static field and builds an instance that registers a
 * global-layout listener on the first child of the activity's content FrameLayout. The listener
 * keeps the instance reachable. On each layout pass, adjustContentHeight measures the visible
 * window frame, and only when that height has changed does it rewrite the child's layout-params
 * height and request a new layout. Because extraHeight is static, a later install changes it for
 * every earlier instance too.
 */
package tech.belnevex.core.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import tech.belnevex.core.ContextPool;
import tech.belnevex.core.weexsupport.cache.ScreenHelper;

/**
 * Resizes the activity's content view when the visible window area changes,
 * e.g. when the soft keyboard is shown or hidden.
 */
public class AndroidBug5497Workaround {
    /**
     * Shared by all instances; the last install call wins.
     */
    private static int extraHeight;

    private int statusBarHeight;
    private View contentView;
    private int lastUsableHeight;
    private boolean firstLayout = true;
    private int contentHeight;
    private FrameLayout.LayoutParams contentLayoutParams;
    private Activity activity;
    private ContextPool.MADContext madContext;

    public static void install(Activity activity, int extraHeight) {
        AndroidBug5497Workaround.extraHeight = extraHeight;
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        // Reads the platform's status bar height dimension once and uses it for every later height
        // calculation.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        this.activity = activity;
        // Requires the content frame to already have a child view when install runs.
        contentView = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The MADContext's "x-fullscreen" parameter decides whether computeFullHeight subtracts
        // the status bar.
        madContext = ContextPool.sharedPool().get(activity);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (firstLayout) {
                            contentHeight = contentView.getHeight();
                            contentView.getRootView().getHeight();
                            firstLayout = false;
                        }
                        adjustContentHeight();
                    }
                });
        contentLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private void adjustContentHeight() {
        int usableHeightNow = computeUsableHeight();
        MADPLogger.d("AndroidBug5497Workaround usableHeightNow = " + usableHeightNow);
        // lastUsableHeight starts at 0, so the first pass always adjusts. Skipping unchanged
        // heights stops requestLayout from retriggering this listener without end.
        if (usableHeightNow != lastUsableHeight) {
            int rootHeight = contentView.getRootView().getHeight();
            int heightDifference = rootHeight - usableHeightNow;
            // a large difference means the soft keyboard is visible
            if (heightDifference > (rootHeight / 4)) {
                // A keyboard is assumed when it hides more than a quarter of the root. Example:
                // root 2000, visible 1100, difference 900 > 500. On API 19+ the height becomes
                // 1100 + statusBarHeight + extraHeight, so 1160 with a 60 px status bar and
                // extraHeight 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    contentLayoutParams.height = rootHeight - heightDifference + statusBarHeight + extraHeight;
                    MADPLogger.d("AndroidBug5497Workaround frameLayoutParams.height = " + contentLayoutParams.height);
                } else {
                    // Below API 19 the view height is simply the visible height.
                    contentLayoutParams.height = rootHeight - heightDifference;
                    MADPLogger.d("AndroidBug5497Workaround frameLayoutParams.height = " + contentLayoutParams.height);
                }
            } else {
                // No keyboard: restore the full height computed from the screen size.
                MADPLogger.d("AndroidBug5497Workaround realeheight " + computeFullHeight());
                contentLayoutParams.height = computeFullHeight();
                MADPLogger.d("AndroidBug5497Workaround frameLayoutParams.height = " + contentLayoutParams.height);
            }
            contentView.requestLayout();
            lastUsableHeight = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect rVisible = new Rect();
        contentView.getWindowVisibleDisplayFrame(rVisible);

        // Visible frame height, which shrinks by the area the soft keyboard covers.
        return rVisible.bottom - rVisible.top;
    }

    private int computeFullHeight() {
        // Example: screen 2000, navigation bar 120, status bar 60, not fullscreen: 2000 - 120 - 60
        // = 1820. With "x-fullscreen" equal to "yes", the status bar is kept and the result is
        // 1880.
        if(ScreenUtil.hasNavigationBar(activity)){
            int height = ScreenHelper.getScreenHeight(activity) - getNavigationBarHeight(activity);
            if(!"yes".equals(madContext.getParam("x-fullscreen"))){
                height = height - statusBarHeight;
            }
            return height;
        }else{
            if(!"yes".equals(madContext.getParam("x-fullscreen"))) {
                return ScreenHelper.getScreenHeight(activity) - statusBarHeight;
            }
            return ScreenHelper.getScreenHeight(activity);
        }
    }

    /**
     * Checks only that the config_showNavigationBar resource exists, not its value. If it exists,
     * returns the navigation_bar_height dimension; otherwise returns 0.
     */
    private int getNavigationBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier(
                "config_showNavigationBar", "bool", "android");
        if (resourceId != 0) {
            resourceId = context.getResources().getIdentifier(
                    "navigation_bar_height", "dimen", "android");
            return context.getResources().getDimensionPixelSize(
                    resourceId);
        }
        return result;
    }
}
