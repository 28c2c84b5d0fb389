/*
 * The page's "qr-code" module. scan opens a scanner app through its scan intent; the scanned text
 * (the result's "SCAN_RESULT" extra) is handed to the page context's handleQRCode, and the callback
 * gets the text and handleQRCode's result. A cancelled scan, or no scanner app, answers an empty
 * text and no result.
 */
package tech.belnevex.core.weexsupport.module;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import tech.belnevex.core.ContextPool;
import tech.belnevex.core.utils.MADPLogger;

public class WXQRModule extends WXModule {
    private static final int REQUEST_CODE_SCAN = 1003;
    /**
     * Callback of the pending scan; onActivityResult answers through it.
     */
    private JSCallback mCallback;

    @JSMethod
    public void scan(JSCallback callback) {
        mCallback = callback;
        try {
            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(
                    new Intent("com.google.zxing.client.android.SCAN"), REQUEST_CODE_SCAN);
        } catch (ActivityNotFoundException e) {
            MADPLogger.d("WXQRModule::scan no scanner app: " + e.getMessage());
            onActivityResult(REQUEST_CODE_SCAN, Activity.RESULT_CANCELED, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SCAN || mCallback == null) {
            return;
        }
        String text = resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra("SCAN_RESULT") : null;
        JSONObject answer = new JSONObject();
        answer.put("text", text == null ? "" : text);
        if (!TextUtils.isEmpty(text)) {
            answer.put("result", ContextPool.sharedPool().get((Activity) mWXSDKInstance.getContext()).handleQRCode(text));
        }
        mCallback.invoke(answer);
        mCallback = null;
    }
}
