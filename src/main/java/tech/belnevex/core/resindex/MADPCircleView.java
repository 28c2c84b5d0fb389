/*
 * The turning ring shown by ResourceIndexingDialog (layout madp_resindexing_dialog, id
 * "loadingView") while the worker indexes resources: a faint full circle with a quarter arc that
 * turns once a second for as long as the view is drawn.
 */
package tech.belnevex.core.resindex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class MADPCircleView extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public MADPCircleView(Context context) {
        this(context, null);
    }

    public MADPCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = ResourceIndexingDialog.dpToPx(context, 4);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(Color.parseColor("#e4e2e2"));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.parseColor("#369dbc"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = arcPaint.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        float start = SystemClock.uptimeMillis() % 1000 * 360f / 1000;
        canvas.drawOval(bounds, ringPaint);
        canvas.drawArc(bounds, start, 90, false, arcPaint);
        if (getVisibility() == VISIBLE) {
            postInvalidateDelayed(16);
        }
    }
}
