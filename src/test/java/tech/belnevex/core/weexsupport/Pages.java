package tech.belnevex.core.weexsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.taobao.weex.RenderContainer;
import com.taobao.weex.WXSDKInstance;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import tech.belnevex.core.AppManagerDelegate;
import tech.belnevex.core.Engine;
import tech.belnevex.core.WeexActivity;

/**
 * Opens a stage of the example stage package as the program does: the engine started as a host app
 * starts it (registering the Weex modules, components and adapters), the stage launched through the
 * worker stand-in, and its WeexActivity rendering the bundle fetched by WeexOkHttpAdapter.
 */
final class Pages {
    static WXSDKInstance open(String stage) {
        final Application app = RuntimeEnvironment.getApplication();
        // a worker, or a screen to open stages from, left by an earlier test must not stand in for this one's
        ReflectionHelpers.setStaticField(Engine.class, "serviceWorker", null);
        AppManagerDelegate.getInstance().finishAllActivity();
        Engine.initEnvironment(app, true, null);
        await(() -> Engine.secureGetString("__DeviceID") != null);
        Engine.launchStage(stage);
        final Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        final WeexActivity screen = Robolectric.buildActivity(WeexActivity.class, started[0]).setup().get();
        await(() -> {
            RenderContainer container = find(screen.getWindow().getDecorView(), RenderContainer.class);
            return container != null && container.getChildCount() > 0;
        });
        return ReflectionHelpers.getField(screen, "weexInstance");
    }

    static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            V found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
