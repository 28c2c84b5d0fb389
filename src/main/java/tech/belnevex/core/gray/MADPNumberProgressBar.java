/*
 * A horizontal progress bar with its percentage drawn between the reached and the unreached part,
 * used by GrayUpdateDialog (layout madp_gray_dialog, id "progress") to show a gray download.
 * Every accepted setProgress notifies the OnProgressBarListener, which is how the download task
 * learns that the bar reached its max; a negative progress tells it that the download stopped.
 */
package tech.belnevex.core.gray;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class MADPNumberProgressBar extends View {

    public interface OnProgressBarListener {
        void onProgressChange(int progress, int max);

        void onProgressStopped(int progress);
    }

    private int max = 100;
    private int progress = 0;
    private OnProgressBarListener listener;

    private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float barHeight;
    private final float textGap;

    public MADPNumberProgressBar(Context context) {
        this(context, null);
    }

    public MADPNumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        reachedPaint.setColor(Color.parseColor("#369dbc"));
        unreachedPaint.setColor(Color.parseColor("#e4e2e2"));
        textPaint.setColor(Color.parseColor("#369dbc"));
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                context.getResources().getDisplayMetrics()));
        barHeight = GrayUpdateDialog.dpToPx(context, 3);
        textGap = GrayUpdateDialog.dpToPx(context, 4);
    }

    public void setMax(int max) {
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Takes a progress between 0 and max, redraws and notifies the listener. A negative progress
     * means the download stopped: the listener's onProgressStopped gets the current progress. Values
     * above max are ignored.
     */
    public void setProgress(int progress) {
        if (progress < 0 && listener != null) {
            listener.onProgressStopped(this.progress);
        }
        if (progress < 0 || progress > max) {
            return;
        }
        this.progress = progress;
        invalidate();
        if (listener != null) {
            listener.onProgressChange(progress, max);
        }
    }

    public void setOnProgressBarListener(OnProgressBarListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) Math.max(barHeight, textPaint.descent() - textPaint.ascent())
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = progress * 100 / max + "%";
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float textWidth = textPaint.measureText(text);
        float centerY = getHeight() / 2f;
        float textStart = left + (right - left - textWidth) * progress / max;
        if (textStart - textGap > left) {
            canvas.drawRect(left, centerY - barHeight / 2, textStart - textGap, centerY + barHeight / 2, reachedPaint);
        }
        canvas.drawText(text, textStart, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        if (textStart + textWidth + textGap < right) {
            canvas.drawRect(textStart + textWidth + textGap, centerY - barHeight / 2, right, centerY + barHeight / 2, unreachedPaint);
        }
    }
}
