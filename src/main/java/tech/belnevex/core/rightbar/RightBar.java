/*
 * A transparent vertical strip with a thin horizontal progress bar on top and a close button below
 * it, pushed to the right. init builds the bar, then initCloseView nests the close ImageView in
 * closeImageContainer inside closeViewContainer. A tap on the image goes to whichever
 * OnRightItemClickListener was set later, if any. The public setters reach into the views and
 * LayoutParams held in fields, so they work only after construction and must run on the UI thread
 * like any view change. resetCloseViews empties the close area so callers can add their own views
 * through getCloseViewContainer.
 */
package tech.belnevex.core.rightbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * 右侧导航栏
 */

public class RightBar extends LinearLayout {

    private ProgressBar progressBar;

    private LinearLayout closeViewContainer;

    private LinearLayout.LayoutParams progressBarParams;

    private LinearLayout closeImageContainer;
    private ImageView closeImage;

    private OnRightItemClickListener closeListener;

    private Context context;
    private LinearLayout.LayoutParams closeImageParams ;


    public RightBar(Context context) {
        super(context);
        init(context);
    }

    public RightBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RightBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * 初始化布局-progressbar、rightbar
     */
    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        this.context = context;
        // Fully transparent ARGB, so only the children are visible.
        setBackgroundColor(Color.TRANSPARENT);
        // The height of 4 is raw pixels, not dp, and the params object is kept so
        // setProgressBarParams can change it later.
        progressBarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 4);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // A max of 100 makes setProgress a percentage.
        progressBar.setMax(100);
        progressBar.setVisibility(View.VISIBLE);
        // Replaces the platform progress drawable with the two-layer track and fill built in
        // createProgressDrawable.
        Drawable drawable = createProgressDrawable(Color.parseColor("#958E8E"), Color.parseColor("#FF5722"));
        progressBar.setProgressDrawable(drawable);

        closeViewContainer = new LinearLayout(context);
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        initCloseView(context);
        // Children stack in the order they are added in this vertical layout: the progress bar
        // first, the close area under it.
        addView(progressBar, progressBarParams);
        addView(closeViewContainer, closeParams);
    }

    private void initCloseView(Context context) {
        // Pushes the image container to the right edge; resetCloseViews later switches this to
        // START|TOP.
        closeViewContainer.setGravity(Gravity.RIGHT);
        closeImageContainer = new LinearLayout(context);
        closeImageContainer.setOrientation(LinearLayout.HORIZONTAL);

        // A 25dp square with 10dp top and 12dp right margins; setCloseTopMarginEnabled later adds
        // the status bar height to this same topMargin.
        closeImageParams = new LinearLayout.LayoutParams(dpToPx(25), dpToPx(25));
        closeImageParams.topMargin = dpToPx(10);
        closeImageParams.rightMargin = dpToPx(12);

        closeImage = new ImageView(context);
        // Width 0 with weight 1 lets the image fill its container, whose size is fixed by
        // closeImageParams.
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);

        closeImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        closeImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made before a listener is set are ignored.
                if (closeListener != null) {
                    closeListener.onItemClick();
                }

            }
        });
        closeImageContainer.addView(closeImage, imageParams);
        closeViewContainer.addView(closeImageContainer, closeImageParams);
    }

    /**
     * 生成progressbar的颜色
     *
     * @param backgroundColor
     * @param progressColor
     * @return
     */
    private Drawable createProgressDrawable(int backgroundColor, int progressColor) {
        ShapeDrawable backgroundDrawable = new ShapeDrawable();
        backgroundDrawable.getPaint().setStyle(Paint.Style.FILL);
        backgroundDrawable.getPaint().setColor(backgroundColor);
        ShapeDrawable progressDrawable = new ShapeDrawable();
        progressDrawable.getPaint().setStyle(Paint.Style.FILL);
        progressDrawable.getPaint().setColor(progressColor);
        // Only the ClipDrawable reacts to the drawable level that ProgressBar sets from progress,
        // so the fill shows from the left in proportion to progress while the plain track layer
        // stays whole underneath.
        ClipDrawable drawable = new ClipDrawable(progressDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        return new LayerDrawable(new Drawable[]{backgroundDrawable, drawable});
    }

    /**
     * 移除rightbar views
     */
    public void resetCloseViews(){
        // This also removes the built-in close image container, so setCloseImage and
        // setRightBackground keep acting on views that are no longer shown.
        closeViewContainer.removeAllViews();
        closeViewContainer.setGravity(Gravity.START | Gravity.TOP);
    }

    /**
     * 获取右导航栏布局视图
     *
     * @return
     */
    public LinearLayout getCloseViewContainer() {
        return closeViewContainer;
    }

    /**
     * 设置右导航栏图标的监听事件
     *
     * @param closeListener
     */
    public void setRightItemClickListener(RightBar.OnRightItemClickListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * 设置右导航栏特定区域背景颜色
     *
     * @param resId
     */
    public void setRightBackground(int resId) {
        closeImageContainer.setBackgroundResource(resId);
    }

    /***
     * 设置关闭按钮图标
     * @param resId
     */
    public void setCloseImage(int resId) {
        closeImage.setImageResource(resId);
    }

    /**
     * 获取右导航栏图标的布局视图
     * @return
     */
    public ImageView getCloseImageView() {
        return closeImage;
    }

    /**
     * 设置close图标区域是否顶部预留距离
     * @param isLiuHaiBar
     */
    public void setCloseTopMarginEnabled(boolean isLiuHaiBar) {
        // Only ever adds: passing false leaves the current margin as it is. At density 3 with a
        // 72px status bar, dpToPx(10) is 30, so the margin becomes 102px.
        if(isLiuHaiBar){
            closeImageParams.topMargin = dpToPx(10)+getStatusBarHeight(this.context);
        }
    }

    /**
     *设置进度条的颜色-drawable
     */
    public void setProgressDrawable(int resId) {
        progressBar.setProgressDrawable(this.getResources().getDrawable(resId));
    }

    /**
     *设置进度条的进度-0-100
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    /**
     *设置进度条的高度
     */
    public void setProgressBarParams(int height) {
        // Changes the same LayoutParams object the progress bar was added with; the value is in
        // pixels.
        this.progressBarParams.height = height;
    }

    /**
     *设置进度条的可见性
     */
    public void setProgressBarVisibility(boolean needShowProgressBar) {
        if (needShowProgressBar) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            // GONE takes the bar out of layout, so the close area moves up to the top.
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     *设置关闭按钮
     */
    public void setRightCloseBtnVisibility(boolean enableCloseBtn) {
        if (enableCloseBtn) {
            closeViewContainer.setVisibility(View.VISIBLE);
        } else {
            closeViewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * 设置progressbar-颜色
     * @param backgroundColor
     * @param progressColor
     */
    public void setProgressColors(int backgroundColor, int progressColor) {
        Drawable drawable = createProgressDrawable(backgroundColor, progressColor);
        progressBar.setProgressDrawable(drawable);
    }

    /**
     * 对应右导航按键操作的listerner
     */
    public interface OnRightItemClickListener {
        /**
         * item click event
         */
        public void onItemClick();
    }

    /**
     *dp-2-px
     * @param dpValue
     * @return
     */
    public int dpToPx(float dpValue) {
        float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 25dp at density 2.75 gives
        // 68.75 + 0.5 = 69.25, so 69px.
        return (int) (dpValue * scale + 0.5f);

    }

    /**
     * 获取statusbar的高度
     * @param context
     * @return
     */
    public int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();

        //获取status_bar_height资源的ID

        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");

        //根据资源ID获取响应的尺寸值

        return resources.getDimensionPixelSize(resourceId);

    }

}
