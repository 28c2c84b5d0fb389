/*
 * A TextView drawn as a round badge: a filled inner circle, an outline ring, centred text and an
 * arc whose sweep follows progress from 0 to 100. start posts tickRunnable, which moves progress
 * by one step every timeMillis/100 ms, up for COUNT or down for COUNT_BACK. Each tick reports an
 * in-range value to the listener along with countdownId, redraws, and reposts itself until the
 * next value would leave 0 to 100. stop removes pending ticks, and reStart first resets progress
 * to the starting value for the type. The inner colour is a ColorStateList that follows the view's
 * drawable state.
 */
package tech.belnevex.core.splash;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.widget.TextView;

import tech.belnevex.core.R;

@SuppressLint("AppCompatCustomView")
public class CircleProgressbar extends TextView {

    private int outLineColor = Color.BLACK;

    /**
     * Pixels; used both when drawing the ring and when adding measuring padding in onMeasure.
     */
    private int outLineWidth = 2;

    private ColorStateList inCircleColor = ColorStateList.valueOf(Color.TRANSPARENT);
    private int currentInCircleColor;

    private int progressColor = Color.BLUE;

    private int progressLineWidth = 8;

    private Paint paint = new Paint();

    private RectF progressRect = new RectF();

    /**
     * Starts at 100 to match the COUNT_BACK default; setProgressType resets it for whichever type
     * is chosen.
     */
    private int progress = 100;

    private ProgressType progressType = ProgressType.COUNT_BACK;

    /**
     * Duration of a full 0 to 100 run; each tick waits timeMillis/100, so 3000 gives 30 ms steps.
     */
    private long timeMillis = 3000;
    private CountdownProgressListener countdownProgressListener;
    /**
     * Passed back unchanged with every progress report, so one listener can tell several bars
     * apart.
     */
    private int countdownId = 0;

    public interface CountdownProgressListener {
        void onCountdownProgress(int countdownId, int progress);
    }

    public enum ProgressType {
        COUNT,
        COUNT_BACK,
    }

    public CircleProgressbar(Context context) {
        this(context, null);
    }

    public CircleProgressbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CircleProgressbar(Context context, AttributeSet attrs, int defStyleAttr,
                             int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        paint.setAntiAlias(true);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MADPCircleProgressbar);

        if (a.hasValue(R.styleable.MADPCircleProgressbar_madp_in_circle_color)) {
            inCircleColor = a.getColorStateList(R.styleable.MADPCircleProgressbar_madp_in_circle_color);
        } else {
            inCircleColor = ColorStateList.valueOf(Color.TRANSPARENT);
        }

        // Cached only so updateInCircleColor can skip redrawing when a state change leaves the
        // colour the same.
        currentInCircleColor = inCircleColor.getColorForState(getDrawableState(), Color.TRANSPARENT);

        a.recycle();
    }

    public void setOutLineColor(@ColorInt int outLineColor) {
        this.outLineColor = outLineColor;
        invalidate();
    }

    public void setOutLineWidth(@ColorInt int outLineWidth) {
        this.outLineWidth = outLineWidth;
        invalidate();
    }

    public void setInCircleColor(@ColorInt int inCircleColor) {
        // currentInCircleColor is not updated here, but onDraw reads the list directly, so the new
        // colour still appears on the next draw.
        this.inCircleColor = ColorStateList.valueOf(inCircleColor);
        invalidate();
        return;
    }

    private void updateInCircleColor() {
        int color = inCircleColor.getColorForState(getDrawableState(), Color.TRANSPARENT);
        if(currentInCircleColor != color) {
            currentInCircleColor = color;
            invalidate();
        }
    }

    public void setProgressColor(@ColorInt int progressColor) {
        this.progressColor = progressColor;
        invalidate();
    }

    public void setProgressLineWidth(int progressLineWidth) {
        this.progressLineWidth = progressLineWidth;
        invalidate();
    }

    public void setProgress(int progress) {
        // Clamped to 0 to 100; a running tick chain is not stopped and continues from the new
        // value.
        this.progress = clampProgress(progress);
        invalidate();
    }

    private int clampProgress(int progress) {
        progress = progress > 100 ? 100 : progress;
        progress = progress < 0 ? 0 : progress;
        return progress;
    }

    public int getProgress() {
        return progress;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
        invalidate();
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public void setProgressType(ProgressType progressType) {
        this.progressType = progressType;
        resetProgress();
        invalidate();
    }

    private void resetProgress() {
        // COUNT starts empty at 0 and COUNT_BACK starts full at 100.
        switch (progressType) {
            case COUNT:
                progress = 0;
                break;
            case COUNT_BACK:
                progress = 100;
                break;
        }
    }

    public ProgressType getProgressType() {
        return progressType;
    }

    public void setCountdownProgressListener(int id, CountdownProgressListener listener) {
        this.countdownId = id;
        this.countdownProgressListener = listener;
    }

    public void start() {
        // Stopping first keeps repeated calls from running two tick chains. Progress is not reset,
        // so a COUNT bar already at 100 ends after one silent tick.
        stop();
        post(tickRunnable);
    }

    public void reStart() {
        resetProgress();
        start();
    }

    public void stop() {
        removeCallbacks(tickRunnable);
    }

    /**
     * Reused on every draw so onDraw allocates nothing.
     */
    final Rect drawingRect = new Rect();
    @Override
    protected void onDraw(Canvas canvas) {
        getDrawingRect(drawingRect);
        int width = drawingRect.width();
        int height = drawingRect.height();

        // Half the shorter side, using integer division: a 121x101 rect gives 50.
        float r = (height > width ? width : height) / 2;

        int color = inCircleColor.getColorForState(getDrawableState(), Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        // The fill radius stops at the inner edge of the outline.
        canvas.drawCircle(drawingRect.centerX(), drawingRect.centerY(), r - outLineWidth, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(outLineWidth);
        paint.setColor(outLineColor);
        // A stroke is centred on its path, so a radius of r - outLineWidth/2 puts the ring's outer
        // edge exactly at r.
        canvas.drawCircle(drawingRect.centerX(), drawingRect.centerY(), r - outLineWidth/2,  paint);

        //绘制文字
        // 文本中心和View中心一致
        Paint paint = getPaint();
        // Here paint is the TextView's own text paint, which hides the field; super.onDraw is
        // never called, so this is the only place the text is drawn.
        paint.setColor(getCurrentTextColor());
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline down until the glyphs are centred: ascent -30 and descent 8 give centerY + 11.
        float fontTotalHeight = paint.descent() + paint.ascent();
        float offY = drawingRect.centerY() - fontTotalHeight / 2;
        float offX = drawingRect.centerX();
        canvas.drawText(getText().toString(), offX, offY, paint);

        this.paint.setColor(progressColor);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(progressLineWidth);
        this.paint.setStrokeCap(Paint.Cap.ROUND);

        // The arc is inset from every edge by half the combined line widths, so in the square view
        // it is a circle along the ring.
        int progressWidth = progressLineWidth + outLineWidth;
        progressRect.set(drawingRect.left + (progressWidth/2), drawingRect.top + (progressWidth/2),
                drawingRect.right - (progressWidth/2), drawingRect.bottom- (progressWidth/2));

        // The sweep starts at three o'clock and runs clockwise; with integer math, progress 50
        // gives a 180-degree arc and progress 1 gives 3 degrees.
        canvas.drawArc(progressRect, 0, 360 * progress / 100, false, this.paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The square's side is the larger measured side plus 4 x (outline + progress width): with
        // the defaults of 2 and 8, a 60x40 text becomes 100x100.
        int padding = (outLineWidth + progressLineWidth) * 4;

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        int side = (w > h ? w : h) + padding;
        setMeasuredDimension(side, side);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Keeps the inner colour in step with pressed or focused states.
        updateInCircleColor();
    }

    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any other queued copy before deciding whether to post again.
            removeCallbacks(this);
            switch (progressType) {
                case COUNT:
                    progress++;
                    break;
                case COUNT_BACK:
                    progress--;
                    break;
            }

            // Stepping out of range ends the run: the value is pulled back to 0 or 100, and
            // nothing is reported, drawn or posted. Starting from 0 with COUNT, the listener sees
            // 1 through 100, and the 1 comes right after start.
            if (progress < 0 || progress > 100) {
                progress = clampProgress(progress);
            } else {
                if(countdownProgressListener != null) {
                    countdownProgressListener.onCountdownProgress(countdownId, progress);
                }
                invalidate();
                postDelayed(tickRunnable, timeMillis / 100);
            }
        }
    };
}
