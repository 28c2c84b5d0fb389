/*
 * Singleton that keeps an ordered registry of EventHandler instances and routes each engine Event
 * to the first handler whose accepts() returns true. Handlers are added through the register
 * methods, which must run before dispatchEvent can find them; calling a register method twice adds
 * a second copy. It also keeps a stack of weakly held activities that finishAllReplaceActivities
 * closes in one pass. The integer state is only stored and returned here.
 */
package tech.belnevex.core.dispatch;

import android.app.Activity;
import android.app.Application;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Stack;

import tech.belnevex.core.gray.GrayUIListener;
import tech.belnevex.core.resindex.ResourcIndexingListener;
import tech.belnevex.core.utils.MADPLogger;

import worker.Environ;
import worker.Event;
import worker.ServiceWorker;

public final class EventManagerDelegate {

    private int state = 0;

    /**
     * Weak references let these activities be collected while still listed. The stack is created
     * on the first add and set back to null after the activities are finished.
     */
    private Stack<WeakReference<Activity>> replaceActivities;

    // 事件处理器
    private SparseArrayCompat<EventHandler> handlers = new SparseArrayCompat();

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile EventManagerDelegate instance = null;

    private EventManagerDelegate() {

    }

    public static EventManagerDelegate getInstance() {
        if (instance == null) {
            synchronized (EventManagerDelegate.class) {
                if (instance == null) {
                    instance = new EventManagerDelegate();
                }
            }
        }

        return instance;
    }

    /**
     * Registration order is dispatch order, so a handler added here wins over any later one that
     * accepts the same command.
     */
    public void registerDefaultHandlers() {
        addHandler(new StageHandler());
        addHandler(new FatalErrorHandler());
        addHandler(new ActivityHandler());
        addHandler(new RecordEventHandler());
        addHandler(new LogHandler());
        addHandler(new ToastHandler());
        addHandler(new ReloadHandler());
    }

    public void registerGrayHandlers(boolean isCustomUI, GrayUIListener listener) {
        if (isCustomUI) {
            addHandler(new GrayDownloadErrorHandler(listener));
            addHandler(new GrayDownloadFinishHandler(listener));
            addHandler(new GrayReleaseHandler(listener));
        } else {
            addHandler(new GrayDownloadErrorHandler());
            addHandler(new GrayDownloadFinishHandler());
            addHandler(new GrayReleaseHandler());
        }
    }

    public void registerResourceIndexingHandler(final ResourcIndexingListener listener) {
        addHandler(new ResourceIndexingHandler(listener));
    }

    /**
     * 引擎处理事件
     */
    public void dispatchEvent(final Application application, final ServiceWorker serviceWorker, final Event event, final Environ environ) {

        if (event == null) {
            MADPLogger.d("新加的事件不能为空");
            return;
        }

        if (TextUtils.isEmpty(event.getCommand())) {
            MADPLogger.d("新加的事件指令不能为空");
            return;
        }

        // SparseArrayCompat keeps keys sorted and the keys were assigned in increasing order, so
        // this walks handlers in registration order and stops at the first match. Commands that no
        // handler accepts are only logged.
        for (int i = 0; i < handlers.size(); i++) {
            EventHandler handler = handlers.valueAt(i);
            if (handler != null && handler.accepts(event)) {
                handler.handle(application, serviceWorker, event, environ);
                return;
            }
        }

        MADPLogger.d("未找到可处理的事件指令:" + event.getCommand());
    }

    /**
     * 添加事件处理器
     *
     * @param handler 事件处理器
     */
    private void addHandler(EventHandler handler) {

        if (null == handler) {
            MADPLogger.d("新加的事件不能为空");
            return;
        }

        // Keys start at 1 and grow by one per add: after registerDefaultHandlers uses keys 1 to 7,
        // the three gray handlers get 8, 9 and 10.
        int index = handlers.size();
        handlers.put(++index, handler);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void addReplaceActivity(Activity activity) {
        if (replaceActivities == null) {
            replaceActivities = new Stack<>();
        }

        MADPLogger.d("EventManagerDelegate::addReplaceActivity : activity:" + activity);
        replaceActivities.add(new WeakReference<>(activity));
    }

    public void finishAllReplaceActivities() {
        if (replaceActivities != null) {
            try {
                // Because the loop walks a clone, changes to replaceActivities during the loop,
                // such as an addReplaceActivity call, cannot break the iteration. References
                // already cleared by the collector are skipped.
                Stack copy = (Stack) replaceActivities.clone();
                for (Object activityRef : copy) {
                    Activity activity = ((WeakReference<Activity>) activityRef).get();
                    if (activity != null) {
                        MADPLogger.d("EventManagerDelegate::finishAllReplaceActivity:finish activity:" + activity);
                        activity.finish();
                    }
                }
                copy.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even when the loop threw, so the stack is always emptied and the next
            // addReplaceActivity starts a new one.
            replaceActivities.clear();
            replaceActivities = null;
        }
    }
}
