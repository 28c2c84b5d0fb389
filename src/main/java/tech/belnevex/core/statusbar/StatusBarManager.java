/*
 * Styles one activity's status and navigation bars. Each activity has one manager, reached through
 * with. Nothing changes until apply, which first keeps the window's own bar state; destroy puts
 * that state back and forgets the activity. Colours are "#rrggbb" strings; a missing or unreadable
 * colour leaves that bar's colour as it was.
 */
package tech.belnevex.core.statusbar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public class StatusBarManager {

    private static final Map<Activity, StatusBarManager> managers = new WeakHashMap<>();

    /**
     * Window flags that apply sets or clears, and so destroy puts back.
     */
    private static final int WINDOW_FLAGS = WindowManager.LayoutParams.FLAG_FULLSCREEN
            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            | WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;

    private final WeakReference<Activity> activityRef;

    private boolean navigationBarEnabled;
    private String navigationBarColor;
    private float navigationBarAlpha;
    private boolean statusBarEnabled;
    /** The content draws under the status bar. */
    private boolean translucent;
    /** The status bar is transparent and the content draws under it. */
    private boolean transparent;
    /** Null leaves the content's fitsSystemWindows alone. */
    private Boolean fitsSystemWindows;
    private boolean statusBarVisible;
    private String statusBarColor;
    private boolean darkFont;
    /** How far the status bar colour is darkened where the system cannot draw dark icons. */
    private float darkFontAlpha;

    /** The window's own state, kept by the first apply. */
    private boolean saved;
    private int savedFlags;
    private int savedUiVisibility;
    private int savedStatusBarColor;
    private int savedNavigationBarColor;
    private View fittedView;
    private boolean savedFits;

    private StatusBarManager(Activity activity) {
        activityRef = new WeakReference<>(activity);
        init();
    }

    public static StatusBarManager with(Activity activity) {
        synchronized (managers) {
            StatusBarManager manager = managers.get(activity);
            if (manager == null) {
                manager = new StatusBarManager(activity);
                managers.put(activity, manager);
            }
            return manager;
        }
    }

    /**
     * Starts a fresh configuration: a visible, enabled status bar in the window's colour, with
     * light icons, and an unstyled navigation bar.
     */
    public StatusBarManager init() {
        navigationBarEnabled = false;
        navigationBarColor = null;
        navigationBarAlpha = 0f;
        statusBarEnabled = true;
        translucent = false;
        transparent = false;
        fitsSystemWindows = null;
        statusBarVisible = true;
        statusBarColor = null;
        darkFont = false;
        darkFontAlpha = 0f;
        return this;
    }

    public StatusBarManager navigationBarEnable(boolean enable) {
        navigationBarEnabled = enable;
        return this;
    }

    public StatusBarManager navigationBarColor(String color) {
        navigationBarColor = color;
        return this;
    }

    /**
     * 0 keeps the navigation bar colour, 1 makes it black.
     */
    public StatusBarManager navigationBarAlpha(float alpha) {
        navigationBarAlpha = alpha;
        return this;
    }

    public StatusBarManager statusBarEnable(boolean enable) {
        statusBarEnabled = enable;
        return this;
    }

    public StatusBarManager setStatusBarTranslucent(boolean translucent) {
        this.translucent = translucent;
        return this;
    }

    public StatusBarManager transparentStatusBar() {
        transparent = true;
        return this;
    }

    public StatusBarManager fitsSystemWindows(boolean fits) {
        fitsSystemWindows = fits;
        return this;
    }

    public StatusBarManager statusBarVisible(boolean visible) {
        statusBarVisible = visible;
        return this;
    }

    public StatusBarManager statusBarColor(String color) {
        statusBarColor = color;
        return this;
    }

    public StatusBarManager statusBarDarkFont(boolean dark, float alpha) {
        darkFont = dark;
        darkFontAlpha = alpha;
        return this;
    }

    /**
     * The system draws status bar icons only dark or light, so a dark text colour means dark
     * icons and any other readable colour light ones.
     */
    public StatusBarManager statusBarFontColor(String color) {
        Integer parsed = parseColor(color);
        if (parsed != null) {
            statusBarDarkFont(ColorUtils.calculateLuminance(parsed) < 0.5, darkFontAlpha);
        }
        return this;
    }

    /**
     * Puts the configuration on the window. It may run again after further setters.
     */
    public StatusBarManager apply() {
        Activity activity = activityRef.get();
        if (activity == null) {
            return this;
        }
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        if (!saved) {
            saved = true;
            savedFlags = window.getAttributes().flags;
            savedUiVisibility = decorView.getSystemUiVisibility();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                savedStatusBarColor = window.getStatusBarColor();
                savedNavigationBarColor = window.getNavigationBarColor();
            }
        }
        window.setFlags(savedFlags, WINDOW_FLAGS);
        int uiVisibility = savedUiVisibility;

        if (statusBarEnabled) {
            if (translucent || transparent) {
                uiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            }
            if (!statusBarVisible) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                Integer color = transparent ? Integer.valueOf(Color.TRANSPARENT) : parseColor(statusBarColor);
                int barColor = color != null ? color : savedStatusBarColor;
                if (darkFont && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    barColor = ColorUtils.blendARGB(barColor, Color.BLACK, darkFontAlpha);
                }
                window.setStatusBarColor(barColor);
            } else if (translucent || transparent) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (darkFont) {
                    uiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    uiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
            }
        }

        if (navigationBarEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Integer color = parseColor(navigationBarColor);
            int barColor = color != null ? color : savedNavigationBarColor;
            window.setNavigationBarColor(ColorUtils.blendARGB(barColor, Color.BLACK, navigationBarAlpha));
        }
        decorView.setSystemUiVisibility(uiVisibility);

        if (fitsSystemWindows != null) {
            View content = activity.findViewById(android.R.id.content);
            if (content != null) {
                if (fittedView == null) {
                    fittedView = content;
                    savedFits = content.getFitsSystemWindows();
                }
                content.setFitsSystemWindows(fitsSystemWindows);
            }
        }
        return this;
    }

    /**
     * Puts back the window state that the first apply found and drops this activity's manager.
     */
    public void destroy() {
        Activity activity = activityRef.get();
        synchronized (managers) {
            if (activity != null && managers.get(activity) == this) {
                managers.remove(activity);
            }
        }
        if (activity == null || !saved) {
            return;
        }
        Window window = activity.getWindow();
        window.setFlags(savedFlags, WINDOW_FLAGS);
        window.getDecorView().setSystemUiVisibility(savedUiVisibility);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(savedStatusBarColor);
            window.setNavigationBarColor(savedNavigationBarColor);
        }
        if (fittedView != null) {
            fittedView.setFitsSystemWindows(savedFits);
            fittedView = null;
        }
        saved = false;
    }

    private static Integer parseColor(String color) {
        if (color == null) {
            return null;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
