/*
 * Activity that paints an opaque white window background and configures the status bar as full
 * screen, light, translucent and hidden through StatusBarManager, then calls Engine.startup. On
 * destroy it logs and calls destroy on the StatusBarManager obtained for this activity.
 */
package tech.belnevex.core;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import tech.belnevex.core.statusbar.StatusBarManager;
import tech.belnevex.core.utils.MADPLogger;

public class DefaultActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        initStatusBar();
        // Engine.startup runs only after the window and status bar are configured.
        Engine.startup();
    }

    private void initStatusBar() {

        StatusBarManager statusBarManager = StatusBarManager.with(this);
        statusBarManager.init();
        statusBarManager.transparentStatusBar();
        statusBarManager.statusBarDarkFont(true, 0f);
        statusBarManager.setStatusBarTranslucent(true);
        statusBarManager.statusBarVisible(false);
        statusBarManager.apply();

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        MADPLogger.d(this.getClass().getSimpleName(), "DefaultActivity 被销毁了");

        StatusBarManager statusBarManager = StatusBarManager.with(this);
        statusBarManager.destroy();

    }
}
