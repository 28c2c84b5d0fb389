/*
 * Application-wide activity callbacks that keep AppManagerDelegate's activity list in step with
 * creation and destruction and follow when the app moves to and from the foreground. The first
 * resume after the app goes to the background sends a Countly launch event and wakes the
 * ServiceWorker. A stop while the app is no longer in the foreground sends the exit event and puts
 * the worker to sleep. When the count of started activities reaches zero, a back-stage tip from
 * the current activity's context is shown as a toast.
 */
package tech.belnevex.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import ly.count.android.sdk.Countly;

import tech.belnevex.core.dispatch.EventManagerDelegate;
import tech.belnevex.core.utils.MADPLogger;

import worker.ServiceWorker;

public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    /**
     * May be null; every use checks for null, and setServiceWorker can replace it after
     * construction.
     */
    private ServiceWorker serviceWorker;
    /**
     * Incremented on start and decremented on stop, so it returns to 0 when no activity is
     * started.
     */
    private int activityCount = 0;
    /**
     * Makes launch and exit events fire once per transition instead of on every resume or stop.
     */
    private boolean appInForeground;
    /**
     * The last non-empty tip is remembered, so a later stop still shows it when the current
     * context supplies none.
     */
    private String _BackStageTip;


    public ActivityLifecycleListener(ServiceWorker serviceWorker) {
        this.serviceWorker = serviceWorker;
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        MADPLogger.i(activity.getClass().getSimpleName(), "onCreate(Bundle)");

        //在ActivityLifecycleCallbacks回调中添加Activity,并在onActivityDestroyed方法移除相应的Activity
        AppManagerDelegate.getInstance().addActivity(activity);
    }



    @Override
    public void onActivityStarted(Activity activity) {
        MADPLogger.i(activity.getClass().getSimpleName(), "onStart()::mActivityCount=" + activityCount);

        activityCount++;
        if (activityCount == 1) {
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

        // Only the first resume after a background period reaches this block.
        if(!appInForeground) {
            appInForeground = true;
            if(Countly.sharedInstance().isInitialized()){
                Countly.sharedInstance().launcheAPP();
            }
            if(serviceWorker!=null){
                serviceWorker.willWakeup();
            }
        }

        MADPLogger.i(activity.getClass().getSimpleName(), "Current Activity Set:" + activity);


        // Runs on every resume, not only on entering the foreground.
        EventManagerDelegate.getInstance().finishAllReplaceActivities();
    }


    @Override
    public void onActivityPaused(Activity activity) {
        MADPLogger.i(activity.getClass().getSimpleName(), "onPause()");
    }


    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        MADPLogger.i(activity.getClass().getSimpleName(), "onSaveInstanceState(Bundle)");
    }


    @Override
    public void onActivityStopped(Activity activity) {
        MADPLogger.i(activity.getClass().getSimpleName(), "onStop()::mActivityCount=" + activityCount);


        // The foreground check happens before the count is decremented, and it depends only on
        // ActivityStateChecker, not on activityCount.
        if (!ActivityStateChecker.isForeground(activity)) {

            appInForeground = false;


            if(Countly.sharedInstance().isInitialized()){
                Countly.sharedInstance().exitAPP();
            }

            if(serviceWorker!=null){
                serviceWorker.willSleep();
            }
        }
        activityCount--;


        // E.g. the only started activity stops: count goes 1 to 0, and the tip is read from the
        // session of the current activity's context, or "" when it has none.
        if (activityCount == 0 && AppManagerDelegate.getInstance().currentActivity()!=null) {


            String _tip = ContextPool.sharedPool().get(AppManagerDelegate.getInstance().currentActivity()) == null ? "" : ContextPool.sharedPool().get(AppManagerDelegate.getInstance().currentActivity()).sessionGetString("x-backStageTip");

            MADPLogger.i(activity.getClass().getSimpleName(), "onStop()::x-backStageTip=" + _tip);
            if (!TextUtils.isEmpty(_tip)) {
                _BackStageTip = _tip;
            }

            if (!TextUtils.isEmpty(_BackStageTip)) {

                MADPLogger.i(activity.getClass().getSimpleName(), "onStop()::_BackStageTip=" + _BackStageTip + "::Toast.show()");
                Toast.makeText(AppManagerDelegate.getInstance().currentActivity(), _BackStageTip, Toast.LENGTH_SHORT).show();
            }

        }
    }


    @Override
    public void onActivityDestroyed(Activity activity) {
        // Pairs with addActivity in onActivityCreated so the delegate never keeps destroyed
        // activities.
        AppManagerDelegate.getInstance().removeActivity(activity);
        MADPLogger.i(activity.getClass().getSimpleName(), "onDestroy()");

        MADPLogger.i(Engine.class.getSimpleName(), "onActivityDestroyed AppManagerDelegate :listen activity to destroy, activity :" + activity);
    }




    public void setServiceWorker(ServiceWorker serviceWorker){
        this.serviceWorker = serviceWorker;
    }
}
