/*
 * Maps route keys to screens: a key names an Activity class, started with the route's Bundle as its
 * intent extras, or a RouterCallback that opens the route itself. Without an Activity to start from,
 * the stored application context starts the screen in a new task. openExternal hands a path to
 * whatever outside the SDK views it. Opening an unmapped key throws.
 */
package tech.belnevex.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import tech.belnevex.core.utils.MADPLogger;

public class Router {

    /**
     * Opens a route that the app handles itself. The context is the Activity opening it, or the
     * application context when there is none.
     */
    public interface RouterCallback {
        void open(Context context, String key, Bundle args);
    }

    private static volatile Router instance;

    private Context context;

    /** Each key holds an Activity class or a RouterCallback; a later map replaces an earlier one. */
    private final Map<String, Object> routes = new HashMap<>();

    private Router() {
    }

    public static Router sharedRouter() {
        if (instance == null) {
            synchronized (Router.class) {
                if (instance == null) {
                    instance = new Router();
                }
            }
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public synchronized void map(String key, Class<? extends Activity> clazz) {
        routes.put(key, clazz);
    }

    public synchronized void map(String key, RouterCallback callback) {
        routes.put(key, callback);
    }

    public synchronized boolean isCallbackUrl(String key) {
        return routes.get(key) instanceof RouterCallback;
    }

    public void open(String key, Bundle args) {
        open(key, args, null);
    }

    public void open(String key, Bundle args, Activity from) {
        Object route;
        synchronized (this) {
            route = routes.get(key);
        }
        if (route == null) {
            throw new IllegalArgumentException("No route mapped for " + key);
        }
        MADPLogger.d("Router::open::" + key);
        if (route instanceof RouterCallback) {
            ((RouterCallback) route).open(from != null ? from : context, key, args);
            return;
        }
        Intent intent = new Intent(from != null ? from : context, (Class<?>) route);
        intent.putExtras(args);
        start(intent, from);
    }

    public void openExternal(String path) {
        openExternal(path, null);
    }

    public void openExternal(String path, Activity from) {
        MADPLogger.d("Router::openExternal::" + path);
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(path)), from);
    }

    private void start(Intent intent, Activity from) {
        if (from != null) {
            from.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
