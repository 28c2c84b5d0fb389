/*
 * Polls a download percentage from a worker Environ on a background thread and shows it either in
 * its own GrayUpdateDialog or through a GrayUIListener. onPreExecute builds the UI on the main
 * thread, pollProgress reads the value every 500 ms and publishes it, and updateProgress forwards
 * each value on the main thread. The poll loop only ends when the task is cancelled or the Environ
 * is null, so completion is signalled by calling cancel(true), from the dialog's progress listener
 * or from updateProgress. The task's result is always 0.
 */
package tech.belnevex.core.gray;

import android.os.AsyncTask;
import android.text.TextUtils;

import tech.belnevex.core.AppManagerDelegate;
import tech.belnevex.core.utils.MADPLogger;

import worker.Environ;

public class GrayDownloadTask extends AsyncTask<Environ, Integer, Integer> {

    /**
     * Created only when showDialog is true and no uiListener was given; otherwise it stays null.
     */
    private GrayUpdateDialog dialog;
    private GrayUIListener uiListener;
    private boolean showDialog;

    public GrayDownloadTask(boolean showDialog) {
        this.showDialog = showDialog;
    }

    public GrayDownloadTask(boolean showDialog, GrayUIListener uiListener) {
        this.showDialog = showDialog;
        this.uiListener = uiListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (showDialog) {
            if (uiListener == null) {
                // The dialog is attached to whatever activity AppManagerDelegate reports as
                // current when the task starts.
                dialog = new GrayUpdateDialog(AppManagerDelegate.getInstance().currentActivity());
                dialog.setDialogTitle("正在更新,请稍后...");
                dialog.setProgressMode(true);
                dialog.setProgressListener(new MADPNumberProgressBar.OnProgressBarListener() {
                    @Override
                    public void onProgressChange(int progress, int max) {
                        // The bar's max is set to 100 in GrayUpdateDialog.initViews, so a
                        // published value of 100 closes the dialog and cancels the task.
                        if (progress == max) {
                            // 下载完成
                            dialog.dismiss();
                            // cancel(true) makes isCancelled() true, which ends the while loop in
                            // pollProgress.
                            cancel(true);
                        }
                    }

                    @Override
                    public void onProgressStopped(int progress) {
                        // 取消,下载停止
                        dialog.dismiss();
                        cancel(true);
                    }
                });
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else {
                // 100 is the scale the listener route treats as complete in updateProgress.
                uiListener.showDownloadDialog(100);
            }
        }
    }

    @Override
    protected Integer doInBackground(Environ... params) {
        return pollProgress(params);
    }

    // 轮询 worker 环境变量中的下载进度
    protected Integer pollProgress(Environ... params) {
        // A null Environ ends polling at once and returns 0.
        while (params[0] != null && !isCancelled()) {
            // An empty value is skipped and read again on the next pass.
            if (TextUtils.isEmpty(params[0].getEnv("worker_downloadpers"))) {
                continue;
            }

            // A non-numeric value makes parseInt throw, which ends doInBackground with that
            // exception.
            int progress = Integer.parseInt(params[0].getEnv("worker_downloadpers"));
            publishProgress(progress);
            try {
                // cancel(true) interrupts this sleep, and the loop then sees isCancelled() and
                // exits.
                Thread.sleep(500);
            } catch (Exception ex) {
            }
        }
        return 0;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }

    protected void updateProgress(Integer... progress) {
        MADPLogger.d("Gray Download onProgressUpdate :: progress >> " + progress[0]);

        if (uiListener == null) {
            if (dialog != null) {
                dialog.setProgress(progress[0]);
            } else if (100 == progress[0] || progress[0] < 0) {
                // Without a dialog, polling ends once the download finishes or stops.
                cancel(true);
            }
        } else {
            // The listener still receives the value 100 after stopDownloadDialog, because the
            // forward below runs in both cases.
            if (100 == progress[0]) {
                cancel(true);
                uiListener.stopDownloadDialog();
            }
            uiListener.grayDownLoadFileProgress(progress[0]);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
