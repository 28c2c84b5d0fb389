package tech.belnevex.core.weexsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.taobao.weex.WXSDKInstance;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tech.belnevex.core.weexsupport.component.charts.LineChartView;
import tech.belnevex.core.weexsupport.component.charts.PieChartView;
import tech.belnevex.core.weexsupport.component.lockpattern.WXLockPatternComponent;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeexComponentsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void pieChartDrawsTheGoodItemsOfItsDataAsSlices() throws Exception {
        Pages.render(activity, "widgets/index.js");
        Bitmap pie = draw(find(activity.getWindow().getDecorView(), PieChartView.class));
        // centre (200, 200); items without a colour or with "red" are skipped: red 0-90, green 90-270 and
        // blue 270-360 degrees clockwise from three o'clock, a white hole within 88 px
        assertEquals(Color.RED, pie.getPixel(292, 292));
        assertEquals(Color.GREEN, pie.getPixel(70, 200));
        assertEquals(Color.BLUE, pie.getPixel(292, 108));
        assertEquals(Color.WHITE, pie.getPixel(200, 200));
    }

    @Test
    public void lineChartPlacesItsPointsOnTheLabelScale() throws Exception {
        Pages.render(activity, "widgets/index.js");
        Bitmap chart = draw(find(activity.getWindow().getDecorView(), LineChartView.class));
        // origin (40, 400), 90 px a label step: Q2 = 20 lies at (130, 220), Q4 = 40 at (310, 40)
        assertPoint(chart.getPixel(130, 220));
        assertPoint(chart.getPixel(310, 40));
        assertEquals(Color.WHITE, chart.getPixel(130, 265));
    }

    @Test
    public void lockViewReportsTheDrawnPattern() throws Exception {
        WXSDKInstance page = Pages.render(activity, "widgets/index.js");
        View lock = find(activity.getWindow().getDecorView(), WXLockPatternComponent.LockPatternView.class);
        // dots at 50, 150 and 250 px of the 300 px square: top row left to right, then the centre
        touch(lock, MotionEvent.ACTION_DOWN, 50, 50);
        touch(lock, MotionEvent.ACTION_MOVE, 150, 52);
        touch(lock, MotionEvent.ACTION_MOVE, 250, 48);
        touch(lock, MotionEvent.ACTION_MOVE, 150, 150);
        touch(lock, MotionEvent.ACTION_UP, 100, 280);
        assertEquals(1, page.getFiredEvents().size());
        Map.Entry<String, Map<String, Object>> event = page.getFiredEvents().get(0);
        assertEquals("finish", event.getKey());
        assertEquals("0124", event.getValue().get("pattern"));
    }

    private static void assertPoint(int pixel) {
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) - Color.red(pixel) > 40);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            V found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
