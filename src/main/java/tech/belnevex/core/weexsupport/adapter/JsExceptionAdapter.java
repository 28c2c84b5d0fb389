/*
 * Receives the JavaScript exceptions that Weex reports for its pages and logs each one, with the
 * page's bundle URL and the failing function, through MADPLogger.
 */
package tech.belnevex.core.weexsupport.adapter;

import com.taobao.weex.adapter.IWXJSExceptionAdapter;
import com.taobao.weex.common.WXJSExceptionInfo;

import tech.belnevex.core.utils.MADPLogger;

public class JsExceptionAdapter implements IWXJSExceptionAdapter {
    private static final String TAG = "JsExceptionAdapter";

    @Override
    public void onJSException(WXJSExceptionInfo exception) {
        if (exception != null) {
            MADPLogger.e(TAG, "bundleUrl=" + exception.getBundleUrl() + " ,function=" + exception.getFunction()
                    + " ,exception=" + exception.getException());
        }
    }
}
