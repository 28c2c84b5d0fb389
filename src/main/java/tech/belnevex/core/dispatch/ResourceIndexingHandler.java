/*
 * Shows and hides indexing progress for "GetChangeList" events whose ID is "Start" or "Finish";
 * other IDs are ignored. Both cases post to the main looper, so UI work runs on the main thread.
 * With a listener, it receives startIndexing and finishIndexing with the current activity. Without
 * one, a ResourceIndexingDialog is created lazily and reused.
 */
package tech.belnevex.core.dispatch;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import tech.belnevex.core.AppManagerDelegate;
import tech.belnevex.core.resindex.ResourceIndexingDialog;
import tech.belnevex.core.resindex.ResourcIndexingListener;
import tech.belnevex.core.utils.MADPLogger;

import worker.Environ;
import worker.Event;
import worker.ServiceWorker;

public class ResourceIndexingHandler implements EventHandler {
    private static final String TAG = "ResourceIndexingEvent";
    private ResourcIndexingListener listener = null;
    /**
     * Created on a Start and bound to the activity current at that moment; later Starts reuse it
     * while that activity stays the current one.
     */
    private ResourceIndexingDialog indexingDialog;

    public ResourceIndexingHandler(ResourcIndexingListener indexingListener) {
        listener = indexingListener;
    }

    @Override
    public boolean accepts(Event event) {
        return "GetChangeList".equals(event.getCommand());
    }

    @Override
    public void handle(Application application, ServiceWorker worker, Event event, Environ environ) {
        if ("Start".equals(event.getID())) {
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = AppManagerDelegate.getInstance().currentActivity();
                            MADPLogger.d(TAG, "syncStart activity=" + activity + " ; indexingListener = " + listener);
                            if (listener == null) {
                                // Only the built-in dialog needs an activity; the listener is
                                // called even when the activity is null.
                                if (activity == null)
                                    return;
                                if (indexingDialog == null || indexingDialog.getOwnerActivity() != activity) {
                                    indexingDialog = new ResourceIndexingDialog(activity);
                                    indexingDialog.setOwnerActivity(activity);
                                }
                                indexingDialog.show();
                            } else {
                                listener.startIndexing(activity);
                            }
                        }
                    });
        } else if ("Finish".equals(event.getID())) {
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            MADPLogger.d(TAG, "syncFinish ; indexingListener = " + listener);
                            if (listener == null) {
                                // A Finish with no earlier Start does nothing.
                                if (indexingDialog != null)
                                    indexingDialog.dismiss();
                            } else {
                                Activity activity = AppManagerDelegate.getInstance().currentActivity();
                                // The activity may be null and is passed on unchanged.
                                listener.finishIndexing(activity);
                            }

                        }
                    });
        }
    }
}
