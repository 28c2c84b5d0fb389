/*
 * Draws a pie or ring chart from a list of PieChartItem values. It draws a white shadowed disc,
 * then coloured wedges whose angles come from each item's percent, then a white centre disc that
 * hollows the pie. onSizeChanged builds the geometry and paints, setData converts percents to
 * angles, and invalidateView either redraws once or starts a ValueAnimator. In Linear mode the
 * animator sweeps animationValue from 0 to 360 so the wedges grow clockwise in turn; in Zoom mode
 * a TypeEvaluator puts a scaled copy of the data into tempData so all wedges grow together.
 */
package tech.belnevex.core.weexsupport.component.charts;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * 采用属性动画+插值器实现
 * 饼图
 */
public class PieChartView extends View {

    /**
     * 画最大圆
     */
    private Paint maxCirclePaint;
    /**
     * Radius of the white background disc; the other radii are derived from it in onSizeChanged.
     */
    private int maxRadius;
    /**
     * 画饼图的画笔
     */
    private Paint innerCirclePaint;
    /**
     * 画中心圆
     */
    private Paint centerCirclePaint;
    /**
     * 饼图半径
     */
    private int innerRadius;
    /**
     * 空心半径
     */
    private int centerRadius;
    /**
     * View宽高
     */
    private int viewWidth;
    private int viewHeight;
    private int viewCenterX;
    private int viewCenterY;

    /**
     * 数据列表
     */
    private ArrayList<PieChartItem> data;
    /**
     * The list that is actually drawn: the same list as data after setData, or a scaled copy
     * produced by the Zoom evaluator while animating.
     */
    private ArrayList<PieChartItem> tempData;
    private RectF rectF;

    /**
     * 动画对象
     */
    private ValueAnimator animator;
    /**
     * Current sweep limit in degrees for Linear animation, from 0 to 360.
     */
    private float animationValue;
    private boolean animationEnable = false;
    /**
     * Animation length in milliseconds.
     */
    private int animDuration = 2000;

    private AnimType currAnimType = AnimType.Linear;

    public enum AnimType {
        Linear, Zoom
    }

    /**
     * 空心半径相对于饼状图实际半径大小（默认50%）
     */
    private float ratio = 0.5f;

    public PieChartView(Context context) {
        this(context, null);
    }

    public PieChartView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChartView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Both shorter constructors chain here, so every instance draws on a software layer; the
        // circle paints below use setShadowLayer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);// 强制开启软件加速
    }

    private void initPaints() {
        maxCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        maxCirclePaint.setStrokeWidth(2);
        maxCirclePaint.setColor(Color.WHITE);
        maxCirclePaint.setStyle(Paint.Style.FILL);
        // 设置阴影
        maxCirclePaint.setShadowLayer(25f, 0, 0, Color.parseColor("#f5f5f6"));

        innerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        innerCirclePaint.setStrokeWidth(2);
        innerCirclePaint.setStyle(Paint.Style.FILL);

        centerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        centerCirclePaint.setStrokeWidth(2);
        centerCirclePaint.setColor(Color.WHITE);
        centerCirclePaint.setStyle(Paint.Style.FILL);
        // 设置中间圆阴影
        centerCirclePaint.setShadowLayer(5f, 0, 0, Color.parseColor("#f5f5f6"));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the smaller measured side is used, so the chart is a square anchored at the view's
        // top-left corner.
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();

        // 取高与宽中小的一个作为圆绘制区域
        viewWidth = viewHeight = Math.min(viewWidth, viewHeight);
        // View中心点
        viewCenterX = viewWidth / 2;
        // Both centre coordinates are half the square's side; e.g. a 600x400 view gives a centre
        // of (200, 200).
        viewCenterY = viewWidth / 2;

        // 最大圆半径
        maxRadius = (int) (viewWidth / 2 * 0.95);
        // 饼状图半径
        innerRadius = (int) (maxRadius * 0.93);

        // 空心半径
        centerRadius = (int) (innerRadius * ratio);

        // 饼状图绘制区域
        rectF = new RectF(viewCenterX - innerRadius, viewCenterY - innerRadius, viewCenterX + innerRadius, viewCenterY + innerRadius);

        // Paints are created here, so they exist before the first onDraw after layout. For a
        // 400x600 view: side 400, maxRadius (int)(200 * 0.95) = 190, innerRadius (int)(190 * 0.93)
        // = 176, and centerRadius 88 at the default ratio.
        initPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until setData has supplied a list.
        if (tempData == null)
            return;

        // 1.画最大圆
        drawMaxCircle(canvas);
        //2. 绘制饼状图
        drawPie(canvas);
        // 3.画内圈圆
        drawCenterCircle(canvas);
    }

    /**
     * 绘制饼状图扇条
     *
     * @param canvas
     */
    private void drawPie(Canvas canvas) {
        // 有动画
        if (animationEnable) {
            // Start angle 0 is the 3 o'clock position in Canvas.drawArc, and positive sweeps go
            // clockwise.
            float currStartAngle = 0;
            for (int i = 0; i < tempData.size(); i++) {
                innerCirclePaint.setColor(tempData.get(i).getColor());
                /**
                 * 绘制
                 * 1、生长方向：顺时针（递增）
                 * 2、确保动画值大于起始角度
                 */
                if (currAnimType == AnimType.Linear) {
                    // The sweep is the slice angle capped by how far the animation has passed this
                    // slice's start; a negative value means the sweep has not reached this slice
                    // yet. Example: angles 90 and 180 with animationValue 120 draw 90 degrees of
                    // the first slice, then 30 degrees of the second starting at 90.
                    if (Math.min(tempData.get(i).getAngle(), animationValue - currStartAngle) >= 0) {
                        canvas.drawArc(rectF, currStartAngle, Math.min(tempData.get(i).getAngle(), animationValue - currStartAngle), true, innerCirclePaint);
                    }
                } else {
                    // 缩放效果
                    canvas.drawArc(rectF, currStartAngle, tempData.get(i).getAngle(), true, innerCirclePaint);
                }
                // Start angles are re-accumulated from the angles being drawn rather than read
                // from startAngle, so scaled Zoom angles stay contiguous.
                currStartAngle += tempData.get(i).getAngle();
            }
        } else {
            // 无动画
            float currStartAngle = 0;
            for (int i = 0; i < tempData.size(); i++) {
                innerCirclePaint.setColor(tempData.get(i).getColor());
                canvas.drawArc(rectF, currStartAngle, tempData.get(i).getAngle(), true, innerCirclePaint);
                currStartAngle += tempData.get(i).getAngle();
            }
        }
    }

    /**
     * 绘制最大圆
     *
     * @param canvas
     */
    private void drawMaxCircle(Canvas canvas) {
        canvas.drawCircle(viewCenterX, viewCenterY, maxRadius, maxCirclePaint);
    }

    /**
     * 绘制中心圆
     *
     * @param canvas
     */
    private void drawCenterCircle(Canvas canvas) {
        canvas.drawCircle(viewCenterX, viewCenterY, centerRadius, centerCirclePaint);
    }

    /**
     * 设置动画类型
     * @param type
     * */
    public void setAnimType(AnimType type) {
        this.currAnimType = type;
    }

    /**
     * 是否有动画效果
     *
     * @param b
     */
    public void setAnimationEnable(boolean b) {
        this.animationEnable = b;
    }

    /**
     * 设置动画时间
     *
     * @param duration
     */
    public void setAnimDuration(int duration) {
        animDuration = duration;
    }

    /**
     * 设置空心比例
     */
    public void setRatio(float ratio) {
        // The ratio is applied to centerRadius only in onSizeChanged, so a change made after
        // layout shows at the next size change.
        this.ratio = ratio;
    }

    /**
     * 设置数据，并按百分比计算各扇形角度
     */
    public void setData(ArrayList<PieChartItem> pieData) {
        // A null list is ignored and leaves the previous data in place.
        if (pieData == null)
            return;

        // 计算扇形角度
        float currStartAngle = 0;
        for (int i = 0; i < pieData.size(); i++) {
            // Percent is a fraction of the full circle; e.g. 0.25 gives 90 degrees. Values are not
            // normalised, so percents summing past 1 draw past 360 degrees over earlier wedges.
            pieData.get(i).setAngle(pieData.get(i).getPercent() * 360);
            // This mutates the caller's items in place.
            pieData.get(i).setStartAngle(currStartAngle);
            currStartAngle += pieData.get(i).getAngle();
        }

        // data keeps the full angles for the Zoom evaluator to scale; tempData is what onDraw
        // reads.
        this.data = pieData;
        this.tempData = pieData;
    }

    /**
     * 整体生长式动画
     */
    private void initAnimator() {
        // A running animator is stopped first, so that two never overwrite each other's frames.
        if (animator != null) {
            animator.cancel();
        }
        if (currAnimType == AnimType.Linear) {
            // Linear mode animates the sweep limit from 0 to 360 degrees.
            animator = ValueAnimator.ofFloat(0, 360);
        } else {
            // Zoom mode passes 0 and 1 only as placeholders; PieEvaluator ignores them and builds
            // each frame from data and the fraction.
            animator = ValueAnimator.ofObject(new PieEvaluator(), 0, 1);
        }

        animator.setDuration(animDuration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator v) {
                if (currAnimType == AnimType.Linear) {
                    animationValue = (float) v.getAnimatedValue();
                    localInvalidateView();// 重绘视图
                } else {
                    if (v.getAnimatedValue() != null) {
                        // Each Zoom frame replaces tempData with the scaled copy; after the last
                        // frame it holds the full angles.
                        tempData = (ArrayList<PieChartItem>) v.getAnimatedValue();
                        localInvalidateView();// 重绘视图
                    }
                }
            }
        });
        animator.start();
    }

    /**
     * 饼状图缩放Evaluator
     */
    private class PieEvaluator implements TypeEvaluator {

        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            // Works on a deep copy so that scaling does not compound across frames or overwrite
            // the full angles in data; e.g. a 180-degree slice at fraction 0.5 draws 90 degrees.
            ArrayList<PieChartItem> temp = copy(data);
            //按比例缩放
            for (int i = 0; i < temp.size(); i++) {
                float currAngle = temp.get(i).getAngle() * fraction;
                temp.get(i).setAngle(currAngle);
            }
            return temp;
        }
    }

    /**
     * 刷新视图
     */
    public void invalidateView() {
        // With animation enabled, each call starts a new animator from zero; otherwise it just
        // redraws.
        if (animationEnable) {
            initAnimator();
        } else {
            localInvalidateView();
        }
    }

    /**
     * local刷新视图
     */
    private void localInvalidateView() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    /**
     * 同数据Copy
     *
     * @param data
     */
    private ArrayList<PieChartItem> copy(ArrayList<PieChartItem> data) {
        // Makes a deep copy by a Java serialization round trip, so the items must be serializable;
        // on any failure it prints the stack trace and returns null.
        try {
            // 写入字节流
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(data);
            // 从字节流中读出
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            return (ArrayList<PieChartItem>) (ois.readObject());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
