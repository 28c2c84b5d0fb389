/*
 * Handles the GrayDownloadError command. The event name is parsed as JSON on a background thread,
 * and its GrayDownloadError object is passed to the main thread, which decides whether to ask the
 * user and records the answer in the Environ. The built-in GrayUpdateDialog is used when no
 * GrayUIListener was given; otherwise the listener draws its own dialog and reports clicks through
 * GrayBtnClickCallBack. Choosing ok resets worker_downloadpers to "0", starts a new
 * GrayDownloadTask and sets worker_userchoice to "yes". Choosing cancel sets it to "no" and may
 * end the process when the update is forced.
 */
package tech.belnevex.core.dispatch;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Process;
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

public class GrayDownloadErrorHandler implements EventHandler {

    /**
     * Null when built with the no-argument constructor, which selects the built-in dialog in
     * onPostExecute.
     */
    private GrayUIListener listener;

    public GrayDownloadErrorHandler() {

    }

    public GrayDownloadErrorHandler(GrayUIListener lis) {
        listener = lis;
    }

    @Override
    public boolean accepts(Event event) {
        return "GrayDownloadError".equals(event.getCommand());
    }

    @Override
    public void handle(final Application application, final ServiceWorker serviceWorker, final Event event, final Environ environ) {
        new AsyncTask<Void, Void, JSONObject>() {

            @Override
            protected JSONObject doInBackground(Void... voids) {
                // Any missing piece (an empty name, no GrayDownloadError key, or a non-object
                // value) yields null, and the post step then does nothing.
                if (event != null && !TextUtils.isEmpty(event.getName())) {
                    JSONObject grayDownloadErrorJson = JSONObject.parseObject(event.getName());
                    MADPLogger.d("dealGrayDownloadError::grayDownloadErrorJson = [" + grayDownloadErrorJson + "]");
                    if (grayDownloadErrorJson != null && grayDownloadErrorJson.containsKey("GrayDownloadError")) {
                        grayDownloadErrorJson = grayDownloadErrorJson.getJSONObject("GrayDownloadError");
                        if (grayDownloadErrorJson == null) {
                            return null;
                        }

                        return grayDownloadErrorJson;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject grayDownloadErrorJson) {
                if (grayDownloadErrorJson == null) {
                    return;
                }

                Activity activity = AppManagerDelegate.getInstance().currentActivity();
                // Without a live activity the error is dropped entirely, and worker_userchoice is
                // left unchanged.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    MADPLogger.d("dealGrayDownloadError::activity not exist or isFinishing , isDestroyed");
                    return;
                }

                // Only an explicit isAlert of false skips the dialog and records "no"; a missing
                // isAlert falls through to showing one.
                if (grayDownloadErrorJson.containsKey("isAlert") && !grayDownloadErrorJson.getBooleanValue("isAlert")) {
                    environ.setEnv("worker_userchoice", "no");
                } else {
                    if (listener == null) {
                        showGrayErrorDialog(grayDownloadErrorJson, environ);
                    } else {
                        showCustomDialog(grayDownloadErrorJson, environ);
                    }
                }

            }
        }.execute();
    }

    public void showGrayErrorDialog(final JSONObject grayDownloadErrorJson, final Environ environ) {
        final GrayUpdateDialog dialog = new GrayUpdateDialog(AppManagerDelegate.getInstance().currentActivity());
        dialog.setDialogTitle(grayDownloadErrorJson.containsKey("title") ? grayDownloadErrorJson.getString("title") : "标题");
        dialog.setVersionMessage(grayDownloadErrorJson.containsKey("content") ? grayDownloadErrorJson.getString("content") : "内容");

        // Buttons are added only when both isForce and buttons are present; otherwise the dialog
        // shows just the title and content. Entries whose key is neither ok nor cancel are
        // ignored.
        if (grayDownloadErrorJson.containsKey("isForce") && grayDownloadErrorJson.containsKey("buttons")) {
            JSONArray buttons = grayDownloadErrorJson.getJSONArray("buttons");
            for (int i = 0; i < buttons.size(); i++) {
                JSONObject button = buttons.getJSONObject(i);
                if ("ok".equals(button.getString("key"))) {
                    // The third argument is true only for the last entry. With
                    // [{"key":"ok"},{"key":"cancel"}], the ok button gets false because index 0 is
                    // not 1, and the cancel button gets true.
                    dialog.addButton(AppManagerDelegate.getInstance().currentActivity(), button.getString("value"), i == buttons.size() - 1, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            //重新下载
                            environ.setEnv("worker_downloadpers", "0");
                            // isAlert is carried into the new task and defaults to true when
                            // absent. The task runs on the shared thread pool rather than the
                            // serial executor.
                            new GrayDownloadTask(grayDownloadErrorJson.containsKey("isAlert") ? grayDownloadErrorJson.getBooleanValue("isAlert") : true)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Environ[]{
                                            environ});
                            environ.setEnv("worker_userchoice", "yes");
                        }
                    });
                }

                if ("cancel".equals(button.getString("key"))) {
                    dialog.addButton(AppManagerDelegate.getInstance().currentActivity(), button.getString("value"), i == buttons.size() - 1, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            //取消本次升级
                            environ.setEnv("worker_userchoice", "no");
                            // A missing isForce reads as false, so cancelling only records the
                            // choice. When it is true, all activities are finished and the process
                            // ends.
                            if (grayDownloadErrorJson.getBooleanValue("isForce")) {
                                AppManagerDelegate.getInstance().finishAllActivity();
                                Process.killProcess(Process.myPid());
                                System.exit(0);
                            }
                        }
                    });
                }
            }
        }
        dialog.show();
    }

    /**
     * The title and content defaults are written into the JSON object itself before it goes to the
     * listener. Without a buttons key the listener is never called and no choice is recorded.
     */
    private void showCustomDialog(final JSONObject grayDownloadErrorJson, final Environ environ) {
        if (!grayDownloadErrorJson.containsKey("title")){
            grayDownloadErrorJson.put("title", "标题");
        }
        if (!grayDownloadErrorJson.containsKey("content")){
            grayDownloadErrorJson.put("content", "内容");
        }

        if (grayDownloadErrorJson.containsKey("buttons")) {
            listener.showDialog(grayDownloadErrorJson, new GrayUIListener.GrayBtnClickCallBack() {
                @Override
                public void onOkClick(boolean isForce) {
                    MADPLogger.d("Gray download error Ok Click");
                    //重新下载
                    environ.setEnv("worker_downloadpers", "0");
                    new GrayDownloadTask(grayDownloadErrorJson.containsKey("isAlert") ? grayDownloadErrorJson.getBooleanValue("isAlert") : true, listener)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Environ[]{
                                    environ});
                    environ.setEnv("worker_userchoice", "yes");
                }

                @Override
                public void onCancelClick(boolean isForce) {
                    MADPLogger.d("Gray download error Cancel Click");
                    //取消本次升级
                    environ.setEnv("worker_userchoice", "no");
                    // The process ends only when the JSON and the listener's callback both report
                    // a forced update.
                    if (grayDownloadErrorJson.getBooleanValue("isForce") && isForce) {
                        AppManagerDelegate.getInstance().finishAllActivity();
                        Process.killProcess(Process.myPid());
                        System.exit(0);
                    }
                }
            });
        }
    }
}
