/*
 * One slice of a PieChartView: its share of the circle as a fraction, its colour, and the sweep
 * and start angles in degrees that PieChartView.setData computes from the share. Serializable
 * because the Zoom animation deep-copies the list through Java serialization.
 */
package tech.belnevex.core.weexsupport.component.charts;

import java.io.Serializable;

public class PieChartItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private float percent;
    private int color;
    private float angle;
    private float startAngle;

    public PieChartItem() {
    }

    public float getPercent() {
        return percent;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public float getStartAngle() {
        return startAngle;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }
}
