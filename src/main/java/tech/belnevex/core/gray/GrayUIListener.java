/*
 * The app's own UI for gray (staged) release prompts and download progress, registered through
 * Engine.initGrayListener. The gray handlers hand it the prompt JSON ("title", "content",
 * "buttons" and possibly "isForce"/"isAlert") with a callback for the user's choice, and
 * GrayDownloadTask reports the download progress (0..100) through the download methods.
 */
package tech.belnevex.core.gray;

import com.alibaba.fastjson.JSONObject;

public interface GrayUIListener {

    /**
     * Shows a prompt described by json and reports the chosen button through callBack.
     */
    void showDialog(JSONObject json, GrayBtnClickCallBack callBack);

    /**
     * A download starts; its progress runs up to max.
     */
    void showDownloadDialog(int max);

    /**
     * The download reached its end.
     */
    void stopDownloadDialog();

    /**
     * The current download progress, read from the worker's "worker_downloadpers".
     */
    void grayDownLoadFileProgress(int progress);

    /**
     * The user's answer to a prompt shown by showDialog.
     */
    interface GrayBtnClickCallBack {
        void onOkClick(boolean isForce);

        void onCancelClick(boolean isForce);
    }
}
