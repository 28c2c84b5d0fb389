/*
 * Weex component behind "weex-lockview": a 3x3 pattern (gesture) lock. The user draws a line
 * through the dots; when the finger lifts, the dots passed are reported to the page as the event
 * "finish" with "pattern", the dot numbers in drawing order (0-8, row by row, e.g. "0124").
 */
package tech.belnevex.core.weexsupport.component.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.util.HashMap;
import java.util.Map;

import tech.belnevex.core.utils.MADPLogger;

/**
 * 手势密码组件
 */
public class WXLockPatternComponent extends WXComponent<WXLockPatternComponent.LockPatternView> {

    public WXLockPatternComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    @Override
    protected LockPatternView initComponentHostView(@NonNull Context context) {
        // Weex calls this to build the host view. The view keeps this component so it can report a
        // finished pattern through onPatternDrawn.
        return new LockPatternView(context, this);
    }

    /**
     * Called by the view when a pattern has been drawn.
     */
    void onPatternDrawn(String pattern) {
        MADPLogger.d("WXLockPatternComponent::onPatternDrawn::" + pattern);
        Map<String, Object> params = new HashMap<>();
        params.put("pattern", pattern);
        fireEvent("finish", params);
    }

    /**
     * Draws the nine dots, grey while free and blue once passed, and the line through the passed
     * dots to the finger.
     */
    public static class LockPatternView extends View {
        private final WXLockPatternComponent component;
        private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The dots passed so far, one digit character each. Dots are 0-8, so indexOf of the digit
         * tests whether a dot is already in, and charAt(i) - '0' gives the dot back.
         */
        private final StringBuilder pattern = new StringBuilder();
        /**
         * Position from the latest touch event. onDraw ends the open line segment here.
         */
        private float fingerX;
        private float fingerY;

        LockPatternView(Context context, WXLockPatternComponent component) {
            super(context);
            this.component = component;
            linePaint.setColor(Color.rgb(33, 150, 243));
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(8);
        }

        private float cellSize() {
            // Cells are square and sized by the shorter side, so the grid stays square in a
            // non-square view, anchored at the top-left. A 900x1200 view gives 300-pixel cells.
            return Math.min(getWidth(), getHeight()) / 3f;
        }

        private float centerX(int dot) {
            // The column is dot % 3 and the row is dot / 3, with the centre half a cell in. With
            // 300-pixel cells, dot 5 (column 2, row 1) sits at x 750 and y 450.
            return (dot % 3 + 0.5f) * cellSize();
        }

        private float centerY(int dot) {
            return (dot / 3 + 0.5f) * cellSize();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            fingerX = event.getX();
            fingerY = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // DOWN clears any old pattern, then falls through into MOVE so the dot under
                    // the first touch counts as well.
                    pattern.setLength(0);
                case MotionEvent.ACTION_MOVE:
                    // The hit radius is 30% of a cell, twice the drawn dot radius, so the finger
                    // need not be exact: 90 pixels for 300-pixel cells. Circles of that size never
                    // overlap, so one event adds at most one dot.
                    float radius = cellSize() * 0.3f;
                    for (int dot = 0; dot < 9; dot++) {
                        // Only the current touch point is tested, so a fast move that jumps over a
                        // dot between two events leaves that dot out. A dot already in the pattern
                        // is never added again.
                        if (Math.hypot(fingerX - centerX(dot), fingerY - centerY(dot)) <= radius
                                && pattern.indexOf(String.valueOf(dot)) < 0) {
                            pattern.append(dot);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // UP reports only a non-empty pattern, then falls through into CANCEL so the
                    // pattern is cleared for the next gesture.
                    if (pattern.length() > 0) {
                        component.onPatternDrawn(pattern.toString());
                    }
                case MotionEvent.ACTION_CANCEL:
                    pattern.setLength(0);
                    break;
                default:
                    break;
            }
            invalidate();
            // Returning true keeps the MOVE and UP events of the gesture coming to this view.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float radius = cellSize() * 0.15f;
            for (int dot = 0; dot < 9; dot++) {
                boolean passed = pattern.indexOf(String.valueOf(dot)) >= 0;
                dotPaint.setColor(passed ? linePaint.getColor() : Color.GRAY);
                canvas.drawCircle(centerX(dot), centerY(dot), radius, dotPaint);
            }
            for (int i = 0; i < pattern.length(); i++) {
                int dot = pattern.charAt(i) - '0';
                // Each segment runs to the next passed dot, and the last one runs to the finger.
                // After UP the pattern is empty, so no line remains.
                float toX = i + 1 < pattern.length() ? centerX(pattern.charAt(i + 1) - '0') : fingerX;
                float toY = i + 1 < pattern.length() ? centerY(pattern.charAt(i + 1) - '0') : fingerY;
                canvas.drawLine(centerX(dot), centerY(dot), toX, toY, linePaint);
            }
        }
    }
}
