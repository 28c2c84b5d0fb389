/*
 * Draws a simple line chart on a white canvas from three string arrays that the caller sets: Y
 * labels, X labels and data values. Each onDraw first checks that all three arrays are present and
 * non-empty. It then calls init to recompute the origin, the pixel steps and the paint from the
 * current view size and margin. After that it draws the axes, the dashed grid with Y labels, and
 * the data points with their connecting segments, in that order. The setters only store values;
 * nothing is redrawn until invalidateView, which chooses invalidate or postInvalidate depending on
 * the calling thread.
 */
package tech.belnevex.core.weexsupport.component.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import tech.belnevex.core.utils.MADPLogger;

/**
 * 目前实现基本的折线图，不用框架
 */
public class LineChartView extends View {
    private Paint paint;

    /**
     * Margin in pixels around the plot area; it also sets the label text size (Margin/2) and the
     * arrowhead size (Margin/3).
     */
    private int Margin = 40;
    /**
     * Pixel origin of the plot, at its bottom-left corner, recomputed by init on every draw.
     */
    private int Xpoint;
    private int Ypoint;
    /**
     * Pixels between neighbouring X labels and between neighbouring Y labels; init overwrites
     * these defaults before any drawing.
     */
    private int Xscale = 20;
    private int Yscale = 20;
    /**
     * 标签数据
     */
    private String[] Ylabel = null;
    private String[] Xlabel = null;
    /**
     * 画图数据
     */
    private String[] Data = null;
    /**
     * What calY gives for a point it cannot place; such a point is left out of the drawing.
     */
    private static final int NO_VALUE = Integer.MIN_VALUE;

    public LineChartView(Context context) {
        super(context);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChartView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only this constructor switches to a software layer; the one- and two-argument
        // constructors call super directly and keep the default layer type.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);// 强制开启软件加速
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * 初始化
     */
    public void init() {
        Xpoint = Margin;
        Ypoint = getHeight() - Margin;
        // There is one step per gap between labels, and max(1, ...) keeps a single label from
        // dividing by zero; e.g. width 400, margin 40 and 5 X labels give (400 - 80) / 4 = 80 px
        // per step.
        Xscale = (getWidth() - 2 * Margin) / Math.max(1, Xlabel.length - 1);
        Yscale = (getHeight() - 2 * Margin) / Math.max(1, Ylabel.length - 1);

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(2);
    }

    public void setMargin(int margin) {
        this.Margin = margin;
    }

    public void setYlabel(String[] ylabel) {
        this.Ylabel = ylabel;
    }

    public void setXlabel(String[] xlabel) {
        this.Xlabel = xlabel;
    }

    public void setData(String[] data) {
        this.Data = data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //设置背景颜色为白色
        canvas.drawColor(Color.WHITE);
        // 判断是否有合适的数据
        if(Ylabel == null || Ylabel.length == 0){
            MADPLogger.d("折线图Ylable数据为空，请检查");
            return;
        }
        if(Xlabel == null || Xlabel.length == 0){
            MADPLogger.d("折线图Xlabel数据为空，请检查");
            return;
        }
        if(Data == null || Data.length == 0){
            MADPLogger.d("折线图Data数据为空，请检查");
            return;
        }

        // init must run after the empty checks, because it reads Xlabel.length and Ylabel.length,
        // and before the draw calls, which all use the scales it sets.
        init();// 初始化
        //绘制X,Y轴线
        drawXLine(canvas, paint);
        drawYLine(canvas, paint);
        // 网格
        drawTable(canvas);
        // 绘制数据
        drawData(canvas);
    }

    private void drawTable(Canvas canvas) {
        Paint mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.GRAY);
        Path curvePath = new Path();

        //float[] ISRC 虚线数组  phase：原点偏移值
        mPaint.setPathEffect(new DashPathEffect(new float[]{5, 5, 5, 5}, 1));
        // Draws one dashed row per Y label, going up from the origin, and stops early once a row
        // would lie above the top margin.
        for (int i = 0; i < Ylabel.length && (Ypoint - i * Yscale) >= Margin; i++) {
            int x1 = Xpoint;
            int y1 = Ypoint - i * Yscale;
            // Every row spans from the origin to the position of the last X label.
            int x2 = Xpoint + (Xlabel.length - 1) * Xscale;
            int y2 = Ypoint - i * Yscale;
            curvePath.moveTo(x1, y1);
            curvePath.lineTo(x2, y2);
            mPaint.setColor(Color.DKGRAY);
            canvas.drawPath(curvePath,mPaint);

            // 顶点刻度值
            mPaint.setColor(Color.BLACK);
            mPaint.setTextSize(Margin/2);
            // The label sits in the left margin; the Margin/4 offset pushes the text baseline
            // below the grid row.
            canvas.drawText(Ylabel[i], Margin/4, Ypoint - i * Yscale + (Margin/4), mPaint);
        }
    }

    /**
     * 绘制x轴坐标
     * @param canvas
     * @param mPaint
     */
    private void drawXLine(Canvas canvas, Paint mPaint) {
        //x轴直线
        canvas.drawLine(Xpoint, Ypoint, Margin, Margin, mPaint);
        //箭头部分（左）
        canvas.drawLine(Xpoint, Margin, Xpoint-(Xpoint/3), Margin+(Margin/3), mPaint);
        //箭头部分（右）
        canvas.drawLine(Xpoint, Margin, Xpoint+(Xpoint/3), Margin+(Margin/3), mPaint);
    }

    /**
     * 绘制y轴坐标
     * @param canvas
     * @param mPaint
     */
    private void drawYLine(Canvas canvas, Paint mPaint) {
        //y轴直线
        canvas.drawLine(Xpoint, Ypoint, getWidth() - Margin, Ypoint, mPaint);
        //箭头部分（上）
        canvas.drawLine(getWidth() - Margin, Ypoint, getWidth() - Margin-(Margin/3), Ypoint-(Margin/3), mPaint);
        //箭头部分（下）
        canvas.drawLine(getWidth() - Margin, Ypoint, getWidth() - Margin-(Margin/3), Ypoint+(Margin/3), mPaint);
    }

    /**
     * 绘制数据
     * @param canvas
     */
    private void drawData(Canvas canvas) {
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
        // x轴坐标标尺
        textPaint.setTextSize(Margin/2);
        //数值画笔
        Paint valuePaint = new Paint();
        valuePaint.setAntiAlias(true);
        valuePaint.setColor(Color.argb(100,48,172,207));
        valuePaint.setTextSize(Margin/2);
        valuePaint.setStrokeWidth(4f);
        //开始X轴
        for (int i = 1; i < Xlabel.length && i < Data.length && (i * Xscale) <= getWidth() - Margin; i++) {
            int calX = Xpoint + (i * Xscale);
            canvas.drawText(Xlabel[i],  calX - (Margin/4), getHeight() - (Margin/4), textPaint);
            int nX2 = calX;
            int nY2 = calY(Data[i]);
            //绘制圆形
            if (nY2 != NO_VALUE) {
                canvas.drawCircle(nX2,nY2,4f, valuePaint);
            }
            //绘制连线
            int preXValue = (i-1) * Xscale;
            int nX1 = Xpoint + preXValue;
            int nY1 = calY(Data[i - 1]);
            if (nY1 != NO_VALUE && nY2 != NO_VALUE) {
                canvas.drawLine(nX1, nY1, nX2, nY2 , valuePaint);
            }
        }
    }

    /**
     * Maps a data string to a pixel row, using Ylabel[0] as the bottom value and Ylabel[1] as the
     * value one Yscale step above it, so the Y labels are treated as evenly spaced numbers.
     * Example: labels 0,10,20 with Ypoint 360 and Yscale 100; data 15 gives 360 - (15 - 0) * 100 /
     * 10 = 210, and 12.5 gives 235.
     */
    private int calY(String yData) {
        float minY = 0;
        float maxY = 0;
        float dataValue = 0;
        try {
            // Decimals and surrounding spaces parse too.
            minY = Float.parseFloat(Ylabel[0]);
            maxY = Float.parseFloat(Ylabel[1]);
            dataValue = Float.parseFloat(yData);
        } catch (Exception e) {
            // A label or value that is not a number, or fewer than two Y labels, leaves the point
            // unplaced: it is reported and not drawn.
            MADPLogger.d("折线图数据无法换算，请检查: " + yData + ", " + e);
            return NO_VALUE;
        }
        try {
            // Equal first and second labels give no scale, so the point is not placed either.
            if (maxY == minY) {
                return NO_VALUE;
            }
            return (int) (Ypoint - ((dataValue - minY) * Yscale / (maxY - minY)));
        } catch (Exception e) {
            return NO_VALUE;
        }
    }

    /**
     * 刷新视图
     */
    public void invalidateView() {
        localInvalidateView();
    }

    /**
     * local刷新视图
     */
    private void localInvalidateView() {
        // invalidate may only be called on the main thread; postInvalidate queues the redraw there
        // from other threads.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }
}
