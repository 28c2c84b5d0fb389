/*
 * The page's "modal" module: toast shows the options' message (a duration above 3 seconds shows
 * it long); alert, confirm and prompt show a dialog with the message and the okTitle (and
 * cancelTitle) buttons, defaulting to the system's OK and Cancel. alert and confirm answer the
 * title of the button pressed; prompt answers it as "result" with the entered text as "data".
 */
package tech.belnevex.core.weexsupport.module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

public class WXModalUIModule extends WXModule {

    @JSMethod
    public void toast(String options) {
        JSONObject option = JSON.parseObject(options);
        Toast.makeText(mWXSDKInstance.getContext(), option.getString("message"),
                option.getDoubleValue("duration") > 3 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    @JSMethod
    public void alert(String options, JSCallback callback) {
        show(JSON.parseObject(options), false, null, callback);
    }

    @JSMethod
    public void confirm(String options, JSCallback callback) {
        show(JSON.parseObject(options), true, null, callback);
    }

    @JSMethod
    public void prompt(String options, JSCallback callback) {
        JSONObject option = JSON.parseObject(options);
        EditText input = new EditText(mWXSDKInstance.getContext());
        input.setText(option.getString("default"));
        show(option, true, input, callback);
    }

    /**
     * Shows the dialog; with input set, the answer holds the button's title and the entered text.
     */
    private void show(JSONObject option, boolean withCancel, final EditText input, final JSCallback callback) {
        Context context = mWXSDKInstance.getContext();
        final String okTitle = TextUtils.isEmpty(option.getString("okTitle"))
                ? context.getString(android.R.string.ok) : option.getString("okTitle");
        final String cancelTitle = TextUtils.isEmpty(option.getString("cancelTitle"))
                ? context.getString(android.R.string.cancel) : option.getString("cancelTitle");
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String title = which == DialogInterface.BUTTON_POSITIVE ? okTitle : cancelTitle;
                if (callback == null) {
                    return;
                }
                if (input == null) {
                    callback.invoke(title);
                } else {
                    JSONObject result = new JSONObject();
                    result.put("result", title);
                    result.put("data", input.getText().toString());
                    callback.invoke(result);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(option.getString("message"))
                .setCancelable(false)
                .setPositiveButton(okTitle, answer);
        if (withCancel) {
            builder.setNegativeButton(cancelTitle, answer);
        }
        if (input != null) {
            builder.setView(input);
        }
        builder.show();
    }
}
