/*
 * A dialog set to 85% of the screen width that runs in one of two modes: a progress mode that
 * shows only a number progress bar with max 100, or a message mode with a scrollable version text
 * and a row of buttons. Builder-style setters store the title, message, mode, listener and buttons
 * in fields. initViews copies these into the views once in onCreate, which runs on the first
 * show(), so they must be set before showing. setProgress writes to the bar directly and needs the
 * bar found in onCreate, so it only works once the dialog has been shown.
 */
package tech.belnevex.core.gray;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tech.belnevex.core.R;

public class GrayUpdateDialog extends Dialog {
    private LinearLayout versionLayout, buttonLayout;
    private TextView titleView, versionMessageView;
    private View dividerLine;

    private MADPNumberProgressBar progressBar;
    private MADPNumberProgressBar.OnProgressBarListener progressListener;

    /**
     * Replaced by setDialogTitle; a null or empty title hides the title view.
     */
    private String title = "版本更新";
    private boolean progressMode = false;
    private String versionMessage;
    /**
     * Holds buttons and their divider views in insertion order; they are added to buttonLayout in
     * onCreate, and only in message mode.
     */
    private ArrayList<View> buttons = new ArrayList<>();

    public static int dpToPx(Context context, float dp) {
        // The cast truncates, e.g. 13 dp at density 1.5 gives 19.5, which becomes 19 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    // 构造函数
    public GrayUpdateDialog(Context context) {
        super(context, R.style.MAD_HorizontalProgressDialog);
    }

    /**
     * windows 相关
     */
    @Override
    public void onAttachedToWindow() {
        Window window = getWindow();
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // For example, a 1080 px wide screen gives a 918 px wide dialog; height follows the
        // content.
        layoutParams.width = (int) (screenWidth * 0.85);
        window.setAttributes(layoutParams);

        super.onAttachedToWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.madp_gray_dialog);

        // Back-key and outside-touch dismissal are turned off here as well, whatever the caller
        // set before.
        setCancelable(false);
        setCanceledOnTouchOutside(false);//点击外部不取消

        initViews();
    }

    private void initViews() {
        // 获取 dialog 布局
        versionLayout = (LinearLayout) findViewById(R.id.ll_version_message);
        buttonLayout = (LinearLayout) findViewById(R.id.ll_btn_group);

        // 获取 标题 布局
        titleView = (TextView) findViewById(R.id.tv_title);

        // 版本更新内容
        versionMessageView = (TextView) findViewById(R.id.tv_version_message);
        int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        // Long text is capped at half the screen height, e.g. 960 px on a 1920 px screen, and
        // scrolls inside the view through the movement method.
        versionMessageView.setMaxHeight((int) (screenHeight * 0.5));
        versionMessageView.setMovementMethod(ScrollingMovementMethod.getInstance());
        versionMessageView.setVerticalScrollBarEnabled(false);

        progressBar = (MADPNumberProgressBar) findViewById(R.id.progress);
        // 100 matches the percentages GrayDownloadTask publishes, so its progress == max check
        // fires at 100.
        progressBar.setMax(100);
        dividerLine = findViewById(R.id.view_line);

        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(versionMessage)) {
            versionMessageView.setText(versionMessage);
            versionLayout.setVisibility(View.VISIBLE);
            versionMessageView.setVisibility(View.VISIBLE);
        } else {
            // Only the text view is hidden here; versionLayout visibility is decided by the mode
            // branch below.
            versionMessageView.setVisibility(View.GONE);
        }

        // Progress mode hides the message area even when a version message was set.
        if (progressMode) {
            buttonLayout.setVisibility(View.GONE);
            dividerLine.setVisibility(View.GONE);
            versionLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // A listener set after onCreate is never attached to the bar.
            if (null != progressListener) {
                progressBar.setOnProgressBarListener(progressListener);
            }
        } else {
            versionLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            dividerLine.setVisibility(View.VISIBLE);
            for (int i = 0; i < buttons.size(); i++) {
                buttonLayout.addView(buttons.get(i));
            }
            buttonLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 增加button
     *
     * @param context
     * @param buttonText
     * @param isLast
     * @param onClickListener
     * @return
     */
    public GrayUpdateDialog addButton(Context context, String buttonText, boolean isLast, View.OnClickListener onClickListener) {
        Button button = new Button(context);
        // Width 0 with weight 1 makes every button take an equal share of the row.
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.weight = 1;
        int padding = dpToPx(context, 13);
        button.setPadding(padding, padding, padding, padding);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setText(buttonText);
        button.setTextColor(Color.parseColor("#369dbc"));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setLayoutParams(buttonLayoutParams);

        if (onClickListener != null)
            button.setOnClickListener(onClickListener);
        buttons.add(button);
        // For example, addButton(..., false, ...) then addButton(..., true, ...) stores button,
        // line, button, giving one 1 dp divider between the two buttons.
        if (!isLast) {
            View line = new View(context);
            line.setBackgroundColor(Color.parseColor("#e4e2e2"));
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(dpToPx(context, 1), ViewGroup.LayoutParams.MATCH_PARENT);
            line.setLayoutParams(lineParams);
            buttons.add(line);
        }
        return this;
    }

    /**
     * 配置progress mode
     *
     * @param mode
     * @return
     */
    public GrayUpdateDialog setProgressMode(boolean mode) {
        this.progressMode = mode;
        return this;
    }

    /**
     * 配置标题
     *
     * @param title
     * @return
     */
    public GrayUpdateDialog setDialogTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * 配置提示信息
     *
     * @param message
     * @return
     */
    public GrayUpdateDialog setVersionMessage(String message) {
        this.versionMessage = message;
        return this;
    }

    /**
     * 配置进度
     *
     * @param progress
     */
    public void setProgress(int progress) {
        // progressBar is null until onCreate has run.
        progressBar.setProgress(progress);
    }

    /**
     * 设置进度监听
     *
     * @param listener
     * @return
     */
    public GrayUpdateDialog setProgressListener(MADPNumberProgressBar.OnProgressBarListener listener) {
        this.progressListener = listener;
        return this;
    }

    @Override
    public void dismiss() {
        // Empties the stored button list; views already added to buttonLayout are not removed.
        if (buttons != null && buttons.size() != 0)
            buttons.clear();
        super.dismiss();
    }

    @Override
    public void cancel() {
        if (buttons != null && buttons.size() != 0)
            buttons.clear();
        super.cancel();
    }
}
