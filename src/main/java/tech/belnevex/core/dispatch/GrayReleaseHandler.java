/*
 * Handles "GrayRelease" events. The event name is parsed as JSON off the main thread, and its
 * "GrayRelease" object is read from it. Then, on the main thread, the handler either starts a
 * GrayDownloadTask right away, shows the built-in GrayUpdateDialog, or hands the JSON to a
 * GrayUIListener. Every path that starts a download first sets the environ key worker_downloadpers
 * to "0", then runs the task on the thread pool with the same Environ, then records
 * worker_userchoice as "yes". A cancel records only "no".
 */
package tech.belnevex.core.dispatch;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import tech.belnevex.core.AppManagerDelegate;
import tech.belnevex.core.gray.GrayDownloadTask;
import tech.belnevex.core.gray.GrayUIListener;
import tech.belnevex.core.gray.GrayUpdateDialog;
import tech.belnevex.core.utils.MADPLogger;

import worker.Environ;
import worker.Event;
import worker.ServiceWorker;

public class GrayReleaseHandler implements EventHandler {

    /**
     * Null (no-argument constructor) selects the built-in dialog; non-null routes prompts to the
     * custom UI.
     */
    private GrayUIListener listener;
    public GrayReleaseHandler(){}
    public GrayReleaseHandler(GrayUIListener listener){
        this.listener = listener;
    }

    @Override
    public boolean accepts(Event event) {
        return "GrayRelease".equals(event.getCommand());
    }

    @Override
    public void handle(Application application, ServiceWorker serviceWorker, final Event event, final Environ environ) {
        // Parsing runs in doInBackground and all dialog or download work runs in onPostExecute on
        // the main thread; a null result means there is nothing to do.
        new AsyncTask<Void, Void, JSONObject>(){
            @Override
            protected JSONObject doInBackground(Void... params) {
                MADPLogger.d("Engine::AsyncTask::doInBackground::params = [" + params + "]");
                // A null event or empty name yields null, so onPostExecute returns without side
                // effects.
                if(event == null || TextUtils.isEmpty(event.getName()))
                    return null;
                // The event name carries the payload, for example
                // {"GrayRelease":{"isAlert":false}}.
                JSONObject grayReleaseJSON = JSONObject.parseObject(event.getName());
                MADPLogger.d("dealGrayRelease::grayReleaseJSON = [" + grayReleaseJSON + "]");

                // A payload without the "GrayRelease" key is ignored.
                if(grayReleaseJSON == null || !grayReleaseJSON.containsKey("GrayRelease"))
                    return null;
                JSONObject json = grayReleaseJSON.getJSONObject("GrayRelease");
                if(json == null)
                    return null;
                return json;
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                if(json == null) {
                    return;
                }
                // Without a live, non-finishing activity the whole update is skipped, including
                // the direct-download branch.
                final Activity activity = AppManagerDelegate.getInstance().currentActivity();
                if(activity == null || activity.isFinishing() || activity.isDestroyed()){
                    MADPLogger.d("dealGrayRelease::activity not exist or isFinishing , isDestroyed");
                    return;
                }
                // Only an explicit isAlert false skips the prompt: {"isAlert":false} downloads at
                // once, while {} or {"isAlert":true} shows a dialog.
                if(json.containsKey("isAlert") && !json.getBooleanValue("isAlert")){
                    // In this branch the ternary passed to GrayDownloadTask always yields false,
                    // because isAlert is present and false.
                    environ.setEnv("worker_downloadpers","0");
                    //直接下载
                    new GrayDownloadTask(json.containsKey("isAlert")?json.getBooleanValue("isAlert"):true)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,environ);
                    environ.setEnv("worker_userchoice","yes");
                }else if (listener == null) {
                    showDefaultDialog(json, environ);
                }else {
                    showCustomDialog(json, environ);
                }
            }
        }.execute();
    }

    /*
    *默认弹框
    */
    private void showDefaultDialog(final JSONObject json, final Environ environ){
        // The dialog is built against the current activity, fetched again here rather than passed
        // in.
        final GrayUpdateDialog dialog = new GrayUpdateDialog(AppManagerDelegate.getInstance().currentActivity());
        // Missing title or content fall back to fixed placeholder text.
        dialog.setDialogTitle(json.containsKey("title")?json.getString("title"):"标题");
        dialog.setVersionMessage(json.containsKey("content")?json.getString("content"):"内容");
        // Buttons are added only when both isForce and buttons are present; otherwise the dialog
        // is shown with no buttons.
        if (json.containsKey("isForce") && json.containsKey("buttons")){
            JSONArray buttons = json.getJSONArray("buttons");
            // Forced mode adds only the first "ok" button, with true as the third argument, and
            // ignores any "cancel" entry.
            if (json.getBooleanValue("isForce")){
                for (int i = 0; i < buttons.size(); i++) {
                    JSONObject button = buttons.getJSONObject(i);
                    if ("ok".equals(button.getString("key"))) {
                        dialog.addButton(AppManagerDelegate.getInstance().currentActivity(), button.getString("value"), true, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                // The download flag is taken from isAlert and defaults to true
                                // when the key is absent, for example {"isForce":true} gives true.
                                environ.setEnv("worker_downloadpers","0");
                                //直接下载
                                new GrayDownloadTask(json.containsKey("isAlert")?json.getBooleanValue("isAlert"):true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,environ);
                                environ.setEnv("worker_userchoice","yes");
                            }
                        });
                        break;
                    }
                }
            } else {
                for (int i = 0; i < buttons.size(); i++){
                    JSONObject button = buttons.getJSONObject(i);
                    if ("ok".equals(button.getString("key"))){
                        // The third argument is true only for the last array element: for [ok,
                        // cancel], ok gets false and cancel gets true.
                        dialog.addButton(AppManagerDelegate.getInstance().currentActivity(), button.getString("value"), i == buttons.size() - 1, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                environ.setEnv("worker_downloadpers","0");
                                //直接下载
                                new GrayDownloadTask(json.containsKey("isAlert")?json.getBooleanValue("isAlert"):true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,environ);
                                environ.setEnv("worker_userchoice","yes");
                            }
                        });
                    }
                    // Entries whose key is neither "ok" nor "cancel" add no button.
                    if ("cancel".equals(button.getString("key"))){
                        dialog.addButton(AppManagerDelegate.getInstance().currentActivity(), button.getString("value"), i == buttons.size() - 1, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                // Cancel starts no download; it only records the refusal in the
                                // environ.
                                environ.setEnv("worker_userchoice","no");
                            }
                        });
                    }
                }
            }
        }
        dialog.show();
    }

    /**
     *
     * 自定义样式弹框，补全 title、content 后交给 GrayUIListener 展示，
     * 回传按钮点击事件
     *
     */
    private void showCustomDialog(final JSONObject json, final Environ environ){
        // Defaults are written into the same JSON object that is handed to the listener, so the
        // listener always sees title and content.
        if (!json.containsKey("title")){
            json.put("title","标题");
        }
        if (!json.containsKey("content")){
            json.put("content","内容");
        }
        // Without a "buttons" key the listener is never called and nothing is shown.
        if (json.containsKey("buttons")){
            listener.showDialog(json, new GrayUIListener.GrayBtnClickCallBack() {
                @Override
                public void onOkClick(boolean isForce) {
                    MADPLogger.d("Gray Release OK Click");
                    environ.setEnv("worker_downloadpers","0");
                    // Unlike the default dialog, this path also passes the listener to the
                    // download task.
                    new GrayDownloadTask(json.containsKey("isAlert")?json.getBooleanValue("isAlert"):true,listener)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,environ);
                    environ.setEnv("worker_userchoice","yes");
                }

                @Override
                public void onCancelClick(boolean isForce) {
                    MADPLogger.d("Gray Release Cancel Click");
                    environ.setEnv("worker_userchoice","no");
                }
            });
        }
    }
}
