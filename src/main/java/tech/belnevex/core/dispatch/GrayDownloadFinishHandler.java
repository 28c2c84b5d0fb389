/*
 * Handles the GrayDownloadFinish command along the same path as the download error handler. The
 * event name is parsed on a background thread, the GrayDownloadFinish object is passed to the main
 * thread, and either the built-in GrayUpdateDialog or the GrayUIListener's own dialog is shown.
 * Confirming restarts the app: it finishes all activities, launches the package's launch intent
 * and kills the current process. Cancelling only closes the dialog, and nothing is written to an
 * Environ.
 */
package tech.belnevex.core.dispatch;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import tech.belnevex.core.AppManagerDelegate;
import tech.belnevex.core.gray.GrayUIListener;
import tech.belnevex.core.gray.GrayUpdateDialog;
import tech.belnevex.core.utils.MADPLogger;

import worker.Environ;
import worker.Event;
import worker.ServiceWorker;

public class GrayDownloadFinishHandler implements EventHandler {

    /**
     * Null when built with the no-argument constructor; in that case the built-in dialog is always
     * used.
     */
    private GrayUIListener listener;

    public GrayDownloadFinishHandler() {

    }

    public GrayDownloadFinishHandler(GrayUIListener lis) {
        listener = lis;
    }

    @Override
    public boolean accepts(Event event) {
        return "GrayDownloadFinish".equals(event.getCommand());
    }

    @Override
    public void handle(final Application application, final ServiceWorker serviceWorker, final Event event, final Environ environ) {
        new AsyncTask<Void, Void, JSONObject>() {

            @Override
            protected JSONObject doInBackground(Void... voids) {
                // Yields null for an empty name, a missing GrayDownloadFinish key or a non-object
                // value, in which case nothing is shown.
                if (event != null && !TextUtils.isEmpty(event.getName())) {
                    JSONObject grayDownloadFinishJson = JSONObject.parseObject(event.getName());
                    MADPLogger.d("dealGrayDownloadFinish::grayDownloadFinishJson = [" + grayDownloadFinishJson + "]");
                    if (grayDownloadFinishJson != null && grayDownloadFinishJson.containsKey("GrayDownloadFinish")) {
                        grayDownloadFinishJson = grayDownloadFinishJson.getJSONObject("GrayDownloadFinish");
                        if (grayDownloadFinishJson == null) {
                            return null;
                        }

                        return grayDownloadFinishJson;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject grayDownloadFinishJson) {

                if (grayDownloadFinishJson == null) {
                    return;
                }

                Activity activity = AppManagerDelegate.getInstance().currentActivity();
                // Without a live activity the finished download is not announced at all.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    MADPLogger.d("dealGrayDownloadFinish::activity not exist or isFinishing , isDestroyed");
                    return;
                }

                // With isAlert explicitly false, the user is asked only for a forced update, and
                // always with the built-in dialog even if a listener is set. A missing isAlert is
                // treated as wanting the alert.
                if (grayDownloadFinishJson.containsKey("isAlert") && !grayDownloadFinishJson.getBooleanValue("isAlert")) {
                    if (grayDownloadFinishJson.getBooleanValue("isForce")) {
                        showGrayFinishDialog(application, grayDownloadFinishJson);
                    }
                } else {
                    if (listener == null) {
                        showGrayFinishDialog(application, grayDownloadFinishJson);
                    } else {
                        showCustomDialog(application, grayDownloadFinishJson);
                    }
                }
            }
        }.execute();
    }

    private void showGrayFinishDialog(final Application application, final JSONObject grayDownloadFinishJson) {
        final GrayUpdateDialog dialog = new GrayUpdateDialog(AppManagerDelegate.getInstance().currentActivity());
        dialog.setDialogTitle(grayDownloadFinishJson.containsKey("title") ? grayDownloadFinishJson.getString("title") : "标题");
        dialog.setVersionMessage(grayDownloadFinishJson.containsKey("content") ? grayDownloadFinishJson.getString("content") : "内容");

        // Without both isForce and buttons, the dialog gets no buttons. A forced update adds only
        // the first ok entry, marked as last, and returns, so cancel entries never appear. If
        // there is no ok entry, the dialog is shown with no buttons.
        if (grayDownloadFinishJson.containsKey("isForce") && grayDownloadFinishJson.containsKey("buttons")) {
            JSONArray buttons = grayDownloadFinishJson.getJSONArray("buttons");
            if (grayDownloadFinishJson.getBooleanValue("isForce")) {
                for (int i = 0; i < buttons.size(); i++) {
                    JSONObject button = buttons.getJSONObject(i);
                    if ("ok".equals(button.getString("key"))) {
                        dialog.addButton(AppManagerDelegate.getInstance().currentActivity(), button.getString("value"), true, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                //杀死进程
                                AppManagerDelegate.getInstance().finishAllActivity();
                                // The intent is started from the Application context rather than
                                // an activity. That is why FLAG_ACTIVITY_NEW_TASK is added on the
                                // next line, since Android requires it when starting an activity
                                // from a non-activity context.
                                Intent launchIntentForPackage = application.getBaseContext().getPackageManager().getLaunchIntentForPackage(application.getBaseContext().getPackageName());
                                launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                application.startActivity(launchIntentForPackage);

                                // The launch request is handed to the system before this call.
                                // Reversing the order would end the process before the relaunch is
                                // requested.
                                Process.killProcess(Process.myPid());
                            }
                        });
                        dialog.show();
                        return;
                    }
                }
                dialog.show();
                return;
            }

            // Non-forced path: both ok and cancel buttons are added, with the last-button flag set
            // only for the final entry, for example index 1 of a two-entry array.
            for (int i = 0; i < buttons.size(); i++) {
                JSONObject button = buttons.getJSONObject(i);
                if ("ok".equals(button.getString("key"))) {
                    dialog.addButton(AppManagerDelegate.getInstance().currentActivity(), button.getString("value"), i == buttons.size() - 1, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            //杀死进程
                            AppManagerDelegate.getInstance().finishAllActivity();
                            Intent launchIntentForPackage = application.getBaseContext().getPackageManager().getLaunchIntentForPackage(application.getBaseContext().getPackageName());
                            launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            application.startActivity(launchIntentForPackage);

                            Process.killProcess(Process.myPid());
                        }
                    });
                }

                // Cancel only dismisses the dialog. It does not restart the app or change any
                // state.
                if ("cancel".equals(button.getString("key"))) {
                    dialog.addButton(AppManagerDelegate.getInstance().currentActivity(), button.getString("value"), i == buttons.size() - 1, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            //取消本次升级
                        }
                    });
                }
            }
        }
        dialog.show();
    }

    /**
     * The title and content defaults are put into the JSON object itself. Nothing is shown when
     * buttons is absent.
     */
    private void showCustomDialog(final Application application, final JSONObject grayDownloadFinishJson) {
        if (!grayDownloadFinishJson.containsKey("title")){
            grayDownloadFinishJson.put("title", "标题");
        }
        if (!grayDownloadFinishJson.containsKey("content")){
            grayDownloadFinishJson.put("content", "内容");
        }

        if (grayDownloadFinishJson.containsKey("buttons")) {
            listener.showDialog(grayDownloadFinishJson, new GrayUIListener.GrayBtnClickCallBack() {
                @Override
                public void onOkClick(boolean isForce) {
                    MADPLogger.d("Gray download finished OK Click");
                    // The restart depends only on the callback's isForce, not on the JSON isForce
                    // value. When it is false, the ok click only logs.
                    if (isForce) {
                        //杀死进程
                        AppManagerDelegate.getInstance().finishAllActivity();
                        Intent launchIntentForPackage = application.getBaseContext().getPackageManager().getLaunchIntentForPackage(application.getBaseContext().getPackageName());
                        launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        application.startActivity(launchIntentForPackage);

                        Process.killProcess(Process.myPid());
                    }
                }

                @Override
                public void onCancelClick(boolean isForce) {
                    MADPLogger.d("Gray download finished Cancel Click");
                    //取消本次升级
                }
            });
        }
    }
}
