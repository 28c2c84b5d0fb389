/*
 * Keeps one process-wide stack of weakly held activities, with the oldest at the bottom and the
 * newest on top, and finishes or removes them one at a time, by class, by "__Tag" stage name, or
 * all at once. Activities are pushed by addActivity, and every other method reads the same lazily
 * created Stack. Most methods first call checkWeakReference to drop entries whose activity has
 * been collected. Stage names come from each activity's "__Tag" intent extra, so stage lookups
 * only see activities launched with that extra. Only finishToActivity, getCurrentStageStack and
 * removeActivity(Class) are synchronized on the singleton.
 */
package tech.belnevex.core;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Stack;

import org.json.JSONArray;

import tech.belnevex.core.utils.MADPLogger;

public class AppManagerDelegate
{


//region 初始化/基本数据
    private volatile static AppManagerDelegate sInstance;
    private AppManagerDelegate(){}
    /**
     * The unlocked null test skips locking once the instance exists. The second test inside the
     * lock keeps two racing first callers from creating two instances.
     */
    public static AppManagerDelegate getInstance()
    {
        if (sInstance == null)
        {
            synchronized (AppManagerDelegate.class)
            {
                if (sInstance == null)
                {
                    sInstance = new AppManagerDelegate();
                }
            }
        }
        return sInstance;
    }
    /**
     * Null until the first addActivity, so every reader checks for null. The last element is the
     * most recently added activity. A weak reference lets an activity be collected while still
     * listed, so each entry's get() may return null.
     */
    private Stack<WeakReference<Activity>> mActivityStack;
//endregion

//region Activity动作
    //添加  activity
    public void addActivity(Activity activity) {
        if (mActivityStack == null) {
            mActivityStack = new Stack<>();
        }
        MADPLogger.d("AppManagerDelegate::addActivity: activity:" + activity);
        // Adding the same activity twice leaves two entries. removeActivity(Activity) then drops
        // only the older one, while finishActivity(Activity) drops both.
        mActivityStack.add(new WeakReference<Activity>(activity));
    }
    /**
     * Purges entries whose activity has been collected, so lastElement and the tag scans that
     * follow see only live activities.
     */
    public void checkWeakReference() {
        if (mActivityStack != null) {
            for (Iterator<WeakReference<Activity>> iterator = mActivityStack.iterator(); iterator.hasNext();) {
                WeakReference<Activity> weak = iterator.next();
                Activity activity = weak.get();
                if (activity == null) {
                    iterator.remove();
                }
            }
        }
    }
    // 销毁指定StageName之上的所有Stage, 并且决定该Stage是否需要关闭
    public synchronized void finishToActivity(String stageName, boolean isStageClose) {

        MADPLogger.d("AppManagerDelegate::finishToActivity params[stageid:" + stageName + " isStageDelete:" + isStageClose + "]");
        // Calling the synchronized getCurrentStageStack from inside this synchronized method works
        // because the lock on the singleton is re-entrant.
        MADPLogger.d("AppManagerDelegate::current StageStack:" + AppManagerDelegate.getInstance().getCurrentStageStack());

        // A null or empty stage name is a no-op, and nothing is finished.
        if (TextUtils.isEmpty(stageName)) {
            return ;
        }

        checkWeakReference();

        if (mActivityStack == null || mActivityStack.isEmpty()) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        boolean isExist = false;
        // The first pass, from the oldest entry, only checks that some live activity carries the
        // tag. Without it, an unknown name would make the second pass finish the whole stack.
        for (Iterator<WeakReference<Activity>> iterator = mActivityStack.iterator(); iterator.hasNext();) {

            WeakReference<Activity> weak = iterator.next();
            Activity a = weak.get();
            if (a == null) {
                iterator.remove();
                continue;
            }

            Bundle bundle = a.getIntent().getExtras();
            if (bundle == null) {
                continue;
            }

            String viewStageName = bundle.getString("__Tag");
            if (viewStageName == null) {
                continue;
            }

            if (TextUtils.equals(viewStageName, stageName)) {
                isExist = true;
                break;
            }
        }

        MADPLogger.d("AppManagerDelegate::finishToActivity with stageid:" + stageName + " stack isExist:" + isExist);

        // For an unknown stage name the stack is left untouched.
        if (!isExist) {
            return ;
        }


        // 先移到栈顶, 再由上往下逐个关闭
        ListIterator<WeakReference<Activity>> iter = mActivityStack.listIterator();
        while (iter.hasNext()) {
            iter.next();
        }

        // Walks from newest to oldest, finishing everything above the target. Example: the stack
        // [A:"home", B with no extras, C:"detail"] with stageName "home" and isStageClose false
        // finishes C, then B, and stops at A, leaving [A]. With isStageClose true, A is finished
        // as well.
        while (iter.hasPrevious()) {

            WeakReference<Activity> weak = iter.previous();
            Activity a = weak.get();
            if (a == null) {
                iter.remove();
                continue;
            }

            // An activity with no extras, no "__Tag" key or a null tag can never match, so it
            // counts as above the target and is removed and finished.
            Bundle bundle = a.getIntent().getExtras();
            if (bundle == null) {
                iter.remove();
                a.finish();
                continue;
            }

            if (!bundle.containsKey("__Tag")) {
                iter.remove();
                a.finish();
                continue;
            }

            String viewStageName = bundle.getString("__Tag");
            if (viewStageName == null) {
                iter.remove();
                a.finish();
                continue;
            }

            // The newest activity with the tag is the target, and the walk stops there. Older
            // activities, even ones sharing the same tag, are never touched.
            if (TextUtils.equals(viewStageName, stageName)) {
                if (isStageClose) {
                    iter.remove();
                    a.finish();
                }
                break;
            } else {
                iter.remove();
                a.finish();
            }
        }

        MADPLogger.d("AppManagerDelegate::end StageStack:" + AppManagerDelegate.getInstance().getCurrentStageStack());
    }
    // 获取当前的Stage栈, 按照进入的顺序(由早到晚)进行数组打包
    public synchronized String getCurrentStageStack()
    {
        // Produces a JSON array string of tags from oldest to newest, for example
        // ["home","detail"]. Activities without extras or with an empty tag are skipped, and a
        // null or empty stack gives "[]".
        JSONArray stageArray = new JSONArray();
        checkWeakReference();
        if (mActivityStack != null && !mActivityStack.isEmpty()) {
            for (Iterator<WeakReference<Activity>> iterator = mActivityStack.iterator(); iterator.hasNext();) {

                WeakReference<Activity> weak = iterator.next();
                Activity a = weak.get();
                if (a == null) {
                    iterator.remove();
                    continue;
                }

                Bundle bundle = a.getIntent().getExtras();

                if (bundle != null) {
                    if (bundle.containsKey("__Tag")) {
                        String viewStageName = bundle.getString("__Tag");
                        if (!TextUtils.isEmpty(viewStageName)) {
                            stageArray.put(viewStageName);
                        }
                    }
                }
            }

        }
        return stageArray.toString();
    }
    // 移除指定的activity
    public synchronized void removeActivity(Class<?> tClass) {
        checkWeakReference();
        // Scans from the newest entry and removes only the most recent activity whose exact
        // runtime class equals tClass. A subclass does not match, and the removed activity is not
        // finished.
        if (mActivityStack != null && !mActivityStack.isEmpty() && tClass != null)
        {

            ListIterator<WeakReference<Activity>> iter = mActivityStack.listIterator();
            while (iter.hasNext()) {
                iter.next();
            }

            while (iter.hasPrevious()) {
                try {
                    WeakReference<Activity> weak = iter.previous();
                    Activity activity = weak.get();

                    MADPLogger.d("AppManagerDelegate::removeActivity(class) : mActivityStack.activity:" + activity);
                    if (activity == null) {
                        // A cleared reference is skipped here without being removed.
                        continue;
                    }
                    if (activity.getClass().equals(tClass)) {
                        iter.remove();
                        MADPLogger.d("AppManagerDelegate::removeActivity(class) : Class:" + tClass);
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            MADPLogger.d("AppManagerDelegate::removeActivity(class) : activity:" + null + " [mActivityStack is null or size is empty]");
        }
    }
    // 移除指定的activity
    public void removeActivity(Activity activity)
    {


        checkWeakReference();

        // Scans from the oldest entry and drops the first reference equal to the given activity,
        // without finishing it. Nothing is logged when the activity is not in the stack.
        if (mActivityStack != null && !mActivityStack.isEmpty() && activity != null)
        {
            boolean isExist = false;


            for (Iterator<WeakReference<Activity>> iterator = mActivityStack.iterator(); iterator.hasNext();)
            {
                WeakReference<Activity> weak = iterator.next();
                Activity w = weak.get();

                if (w == null) {
                    continue;
                }

                if (activity.equals(w))
                {
                    iterator.remove();
                    isExist = true;
                    break;
                }
            }
            if (isExist) {
                MADPLogger.d("AppManagerDelegate::removeActivity : activity:" + activity);
            }
        } else {
            MADPLogger.d("AppManagerDelegate::removeActivity : activity:" + null + " [mActivityStack is null or size is empty]");
        }
    }
    //获取当前的activity（堆栈中最后一个压入的）
    public Activity currentActivity() {
        checkWeakReference();
        // Purging first matters: otherwise lastElement could be a cleared reference and return
        // null while live activities remain below it.
        if (mActivityStack != null && !mActivityStack.isEmpty()) {
            Activity activity = mActivityStack.lastElement().get();
            MADPLogger.d("AppManagerDelegate::currentActivity : activity:" + activity);
            return activity;
        } else {
            MADPLogger.d("AppManagerDelegate::currentActivity : activity:" + null + " [mActivityStack is null or size is empty]");
        }
        return null;
    }
    // 结束非指定的Activity
    public void finishOtherActivity(Activity activity) {
        // Compares by identity. Every other live activity is removed and finished, and cleared
        // references are dropped. If the given activity is not in the stack, every live one is
        // finished.
        if (mActivityStack != null && activity != null) {
            for (Iterator<WeakReference<Activity>> iterator = mActivityStack.iterator(); iterator.hasNext();) {
                WeakReference<Activity> weak = iterator.next();
                Activity w = weak.get();

                if (w == null) {
                    iterator.remove();
                    continue;
                }

                if (w != activity) {
                    iterator.remove();
                    MADPLogger.d("AppManagerDelegate::finishOtherActivity 指定activity: activity:" + activity);
                    w.finish();
                }
            }
        }
    }
    // 结束栈顶的Activity
    public void finishActivity() {
        // Finishes the newest live activity. It is a no-op when the stack is null or empty.
        Activity activity = currentActivity();
        if (activity != null) {
            finishActivity(activity);
        }
    }
    // 结束指定的Activity
    public void finishActivity(Activity activity) {
        if (activity != null)
        {
            // Removes every entry for this instance, not just the first, then finishes the
            // activity once. The activity is finished even if it was never in the stack, or no
            // stack exists yet.
            if (mActivityStack != null) {
                for (Iterator<WeakReference<Activity>> iterator = mActivityStack.iterator(); iterator.hasNext();) {
                    WeakReference<Activity> weak = iterator.next();
                    Activity w = weak.get();

                    if (w == null) {
                        iterator.remove();
                        continue;
                    }

                    if (w == activity) {
                        iterator.remove();
                    }

                }
            }
            MADPLogger.d("AppManagerDelegate::finishActivity 指定activity: activity:" + activity);
            activity.finish();
        }

    }
    // 结束所有的Activity
    public void finishAllActivity() {
        if (mActivityStack != null) {
            try {
                // Iterates over a shallow clone, so changes made to mActivityStack during the loop
                // do not affect the iteration.
                Stack<WeakReference<Activity>> activityStack = (Stack<WeakReference<Activity>>)mActivityStack.clone();
                for (WeakReference<Activity> weak : activityStack) {
                    Activity a = weak.get();
                    if (a != null) {
                        MADPLogger.d("AppManagerDelegate::finishAllActivity:finish activity:" + a);
                        a.finish();
                    }
                }
                activityStack.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The real stack is emptied even if finishing threw, so later calls see no entries.
            mActivityStack.clear();
        }
    }
    // 结束指定StageID的Activity
    public void finishActivity(String StageID) {
        // 遍历栈中的Activity，去寻找是否有对应的StageID

        if (TextUtils.isEmpty(StageID) || mActivityStack == null) {
            return;
        }

        // Scans from the oldest entry and finishes only the first live activity whose "__Tag"
        // equals StageID. Unlike finishToActivity, activities above and below it stay open.
        for (Iterator<WeakReference<Activity>> iterator = mActivityStack.iterator(); iterator.hasNext();) {
            WeakReference<Activity> weak = iterator.next();
            Activity a = weak.get();
            if (a == null) {
                iterator.remove();
                continue;
            }
            Bundle bundle = a.getIntent().getExtras();

            if (bundle == null) {
                continue;
            }

            // A missing "__Tag" gives null, which never equals a non-empty StageID, so such
            // activities are passed over.
            String __Tag = a.getIntent().getExtras().getString("__Tag");
                MADPLogger.d("AppManagerDelegate::finishActivity 指定StageID: activity:" + a + " , __Tag = " + __Tag);
            if (StageID.equals(__Tag)) {
                MADPLogger.d("AppManagerDelegate::finishActivity 指定StageID: activity:" + a + " , __Tag = " + StageID + " will finish");
                iterator.remove();
                a.finish();
                break;
            }
        }
    }
    // 程序退出
    public void exitApp() {
        try {
            // All tracked activities are finished before the process is ended. Any exception is
            // logged rather than passed to the caller.
            finishAllActivity();
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            MADPLogger.d("AppManagerDelegate::exitApp:Exit exception", e);
        }
    }
//endregion
}
