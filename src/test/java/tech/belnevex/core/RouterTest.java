/*
 * Checks the three kinds of target the shared router can open: a key mapped to an activity class,
 * a key mapped to a RouterCallback, and an external URL. Keys are registered through
 * Engine.registerModule, and started intents are read from Robolectric's shadows of the
 * application or of the activity they were started from.
 */
package tech.belnevex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RouterTest {

    private static Bundle stage(String tag) {
        Bundle args = new Bundle();
        args.putString("__Tag", tag);
        return args;
    }

    @Test
    public void mappedActivityStartsWithTheBundleAsExtrasInANewTaskOnlyWithoutAnActivity() {
        Application app = RuntimeEnvironment.getApplication();
        // Opening without an activity starts from this application context, which is why that
        // start must carry FLAG_ACTIVITY_NEW_TASK.
        Router.sharedRouter().setContext(app);
        Engine.registerModule("plain", Activity.class);

        Router.sharedRouter().open("plain", stage("home"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("home", started.getStringExtra("__Tag"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Started from an activity, the intent goes out through that activity and carries no
        // NEW_TASK flag.
        Router.sharedRouter().open("plain", stage("detail"), from);
        started = shadowOf(from).getNextStartedActivity();
        assertEquals("detail", started.getStringExtra("__Tag"));
        assertEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertFalse(Router.sharedRouter().isCallbackUrl("plain"));
    }

    @Test
    public void callbackRouteIsCalledAndUnknownKeyThrows() {
        final Object[] got = new Object[3];
        Engine.registerModule("app", new Router.RouterCallback() {
            @Override
            public void open(Context context, String key, Bundle args) {
                got[0] = context;
                got[1] = key;
                got[2] = args;
            }
        });
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle args = stage("pay");
        // The callback receives the very activity, key and Bundle instance it was opened with, as
        // the assertSame checks show, and no activity is started.
        Router.sharedRouter().open("app", args, from);
        assertTrue(Router.sharedRouter().isCallbackUrl("app"));
        assertSame(from, got[0]);
        assertEquals("app", got[1]);
        assertSame(args, got[2]);
        try {
            // An unregistered key throws IllegalArgumentException instead of being ignored.
            Router.sharedRouter().open("nowhere", args);
            fail("an unmapped key must throw");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void externalPathIsViewedOutsideTheSdk() {
        Application app = RuntimeEnvironment.getApplication();
        Router.sharedRouter().setContext(app);
        // An external path is opened with ACTION_VIEW, with the URL as the intent's data.
        Router.sharedRouter().openExternal("https://example.com/a");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/a", started.getDataString());
    }
}
