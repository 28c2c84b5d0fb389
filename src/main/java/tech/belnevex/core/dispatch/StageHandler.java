/*
 * Opens a screen for "LaunchStage" or "ReplaceStage" events. The event's worker Context is stored
 * in ContextPool under a generated ID. That ID and the event name, path and tag are packed into a
 * Bundle. The module may be rewritten from context parameters before Router opens it. The module
 * "Shutdown" instead ends analytics, finishes all activities and kills the process. For
 * ReplaceStage, a callback module finishes the current activity first; any other module hands the
 * old activity to EventManagerDelegate after the new screen opens.
 */
package tech.belnevex.core.dispatch;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import ly.count.android.sdk.Countly;

import tech.belnevex.core.AppManagerDelegate;
import tech.belnevex.core.ContextPool;
import tech.belnevex.core.Router;
import tech.belnevex.core.utils.MADPLogger;

import worker.Context;
import worker.Environ;
import worker.Event;
import worker.ServiceWorker;

public class StageHandler implements EventHandler {

    @Override
    public boolean accepts(Event event) {
        return "LaunchStage".equals(event.getCommand()) || "ReplaceStage".equals(event.getCommand());
    }

    @Override
    public void handle(Application application, ServiceWorker serviceWorker, Event event, Environ environ) {
        if (event.getCommand().equals("LaunchStage") || event.getCommand().equals("ReplaceStage")) {
            // Countly is told to exit before the activities and process are torn down, so the
            // analytics session is closed first.
            if (event.getModule().equals("Shutdown")) {
                Countly.sharedInstance().exitAPP();
                AppManagerDelegate.getInstance().finishAllActivity();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
                return;
            }
            Context context = event.contextGet();
            // The ID is the manager state followed by the event ID: state 3 and ID "42" give
            // "342". The opened screen finds its context through "__ContextID".
            String contextID = String.valueOf(EventManagerDelegate.getInstance().getState()) + event.getID();
            ContextPool.sharedPool().put(contextID, context);

            Bundle args = new Bundle();
            args.putString("__ContextID", contextID);
            args.putString("__Name", event.getName());
            args.putString("__Path", event.getPath());
            args.putString("__Tag", event.getTag());
            // Later checks overwrite earlier ones: x-transparent "yes" together with x-heightScale
            // "0.5" ends as "heightScale".
            if ("bottom".equals(context.getParam("x-pluginmodule")) ||
                    "top".equals(context.getParam("x-pluginmodule")) ||
                    "transparent".equals(context.getParam("x-pluginmodule")) ||
                    "full".equals(context.getParam("x-pluginmodule"))) {
                event.setModule("translucent");
                MADPLogger.i("Command Module convert: ", event.getModule());
            }
            if ("yes".equals(context.getParam("x-transparent"))) {
                event.setModule("translucent");
                MADPLogger.i("Command Module Module convert: ", event.getModule());
            }
            if (!TextUtils.isEmpty(context.getParam("x-heightScale"))){
                event.setModule("heightScale");
                MADPLogger.i("Command heightScale Module convert: ", event.getModule());
            }
            // The callback check uses the module after any rewrite above.
            if (event.getCommand().equals("ReplaceStage") && Router.sharedRouter().isCallbackUrl(event.getModule())) {
                AppManagerDelegate.getInstance().finishActivity();
            }
            try {
                Activity activity = AppManagerDelegate.getInstance().currentActivity();
                // With no current activity the router opens without one; "openext" routes by path
                // instead of module.
                if (AppManagerDelegate.getInstance().currentActivity() == null) {
                    if ("openext".equals(event.getModule())) {
                        Router.sharedRouter().openExternal(event.getPath());
                    } else {
                        Router.sharedRouter().open(event.getModule(), args);
                    }
                } else {
                    if ("openext".equals(event.getModule())) {
                        Router.sharedRouter().openExternal(event.getPath(), activity);
                    } else {
                        Router.sharedRouter().open(event.getModule(), args, activity);
                    }
                }
                // Registration happens only after a successful open, because an exception jumps
                // straight to the catch.
                if (event.getCommand().equals("ReplaceStage") && !Router.sharedRouter().isCallbackUrl(event.getModule()) && activity != null) {
                    EventManagerDelegate.getInstance().addReplaceActivity(activity);
                    MADPLogger.i(activity.getClass().getSimpleName(), "Add Pre Finish Activity Set:" + activity);
                }
            } catch (Exception ex) {
                // Routing failures are only logged; the context stays in the pool.
                MADPLogger.d("RouterOpen", "run: " + ex.toString());
            }
        }
    }
}
