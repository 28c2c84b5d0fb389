/*
 * Robolectric tests, with native graphics, for the Weex components of the widgets, home and
 * document pages. Chart and image views are found in the page's decor view, drawn into a bitmap,
 * and checked pixel by pixel at coordinates worked out from the chart layout. Image loading goes
 * through HttpsImageAdapter against a local HTTP server that records request headers, and the lock
 * pattern is driven with synthetic touch events. The document tests grant storage permissions,
 * then check the downloaded files, the web view that shows them, the X5Reader shadow, and the
 * refusal of a name that escapes Downloads.
 */
package tech.belnevex.core.weexsupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXImageQuality;
import com.taobao.weex.ui.view.WXImageView;
import com.tencent.smtt.sdk.TbsReaderView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowViewGroup;

import tech.belnevex.core.MADWebView;
import tech.belnevex.core.Stages;

import tech.belnevex.core.weexsupport.adapter.HttpsImageAdapter;
import tech.belnevex.core.weexsupport.component.charts.LineChartView;
import tech.belnevex.core.weexsupport.component.charts.PieChartView;
import tech.belnevex.core.weexsupport.component.lockpattern.WXLockPatternComponent;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeexComponentsTest {
    @Test
    public void pieChartDrawsTheGoodItemsOfItsDataAsSlices() throws Exception {
        // Each probe relative to the centre: (292, 292) is 92 px right and 92 down, which is 45
        // degrees clockwise and 130 px out, outside the 88 px hole, so red; (70, 200) is 130 left,
        // 180 degrees, so green; (292, 108) is 92 right and 92 up, 315 degrees, so blue.
        Bitmap pie = draw(find(Stages.page("widgets"), PieChartView.class));
        // centre (200, 200); items without a colour or with "red" are skipped: red 0-90, green 90-270 and
        // blue 270-360 degrees clockwise from three o'clock, a white hole within 88 px
        assertEquals(Color.RED, pie.getPixel(292, 292));
        assertEquals(Color.GREEN, pie.getPixel(70, 200));
        assertEquals(Color.BLUE, pie.getPixel(292, 108));
        assertEquals(Color.WHITE, pie.getPixel(200, 200));
    }

    @Test
    public void lineChartPlacesItsPointsOnTheLabelScale() throws Exception {
        // Points step 90 px right per label, so Q2 (index 1) is at x 130 and Q4 (index 3) at x
        // 310; 20 rising 180 px to y 220 means 9 px per unit, so 40 sits at 400 - 360 = 40.
        Bitmap chart = draw(find(Stages.page("widgets"), LineChartView.class));
        // origin (40, 400), 90 px a label step: Q2 = 20 lies at (130, 220), Q4 = 40 at (310, 40)
        assertPoint(chart.getPixel(130, 220));
        assertPoint(chart.getPixel(310, 40));
        // A pixel 45 px below the Q2 point is background.
        assertEquals(Color.WHITE, chart.getPixel(130, 265));
    }

    @Test
    public void lineChartPlacesDecimalValuesAndLeavesOutWhatItCannotPlace() throws Exception {
        LineChartView line = find(Stages.page("widgets"), LineChartView.class);
        // origin (40, 400), 90 px a label step: Q2 = 25.5 lies at (130, 170)
        line.setData(new String[]{"0", "25.5", "10", "40", "30"});
        assertPoint(draw(line).getPixel(130, 170));
        // one Y label gives no scale: no point is drawn, none at the top edge
        line.setYlabel(new String[]{"0"});
        assertEquals(Color.WHITE, draw(line).getPixel(130, 1));
    }

    @Test
    public void networkImageOfAnotherHostIsRoundedHasNoLocalTokenAndNeverGoesOverPlainHttp() throws Exception {
        WXImageView image = find(Stages.page("home"), WXImageView.class);
        List<Headers> asked = new CopyOnWriteArrayList<>();
        HttpServer host = pictureHost(asked);
        try {
            String picture = "//localhost:" + host.getAddress().getPort() + "/red.png";
            // protocol-relative: asked for over https, which this plain http host does not answer
            assertTrue(load(image, picture));
            assertTrue(asked.isEmpty());
            // A border radius is set before the second load so the drawn result shows the
            // rounding: the centre keeps the picture's red, while the corner pixel (5, 5) is fully
            // transparent.
            image.getComponent().getDomObject().getStyles().put("borderRadius", "100");
            assertFalse(load(image, "http:" + picture));
            // The request reached this host, and the local token header must not be sent to a host
            // other than the engine's.
            assertFalse(asked.get(0).containsKey("X-AuthToken-Local"));
            Bitmap shown = draw(image);
            assertEquals(Color.RED, shown.getPixel(100, 100));
            assertEquals(0, Color.alpha(shown.getPixel(5, 5)));
        } finally {
            host.stop(0);
        }
    }

    /** A picture host other than the engine's: a red 200 px square at any path, the request headers kept. */
    private static HttpServer pictureHost(List<Headers> asked) throws Exception {
        Bitmap red = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which the tests read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Requests are handled on the server's thread, which is why the caller passes a list
            // that is safe across threads.
            asked.add(exchange.getRequestHeaders());
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Loads the url into the view through the image adapter; whether the load failed. */
    private static boolean load(ImageView view, String url) {
        // The listener fires on another thread; the one-slot array carries its boolean back, and
        // await polls until it is set.
        Boolean[] failed = new Boolean[1];
        WXImageStrategy strategy = new WXImageStrategy();
        strategy.setImageListener((loaded, into, result, extra) -> failed[0] = result);
        new HttpsImageAdapter().setImage(url, view, WXImageQuality.AUTO, strategy);
        Stages.await(() -> failed[0] != null);
        return failed[0];
    }

    @Test
    public void lockViewReportsTheDrawnPattern() throws Exception {
        WXSDKInstance page = Stages.page("widgets");
        // Dots are numbered 0 to 8 row by row; the touches land near dots 0, 1 and 2 along the top
        // row and then on the centre dot 4. The final lift at (100, 280) is on no dot, so it adds
        // nothing and the pattern is "0124".
        View lock = find(page, WXLockPatternComponent.LockPatternView.class);
        // dots at 50, 150 and 250 px of the 300 px square: top row left to right, then the centre
        touch(lock, MotionEvent.ACTION_DOWN, 50, 50);
        touch(lock, MotionEvent.ACTION_MOVE, 150, 52);
        touch(lock, MotionEvent.ACTION_MOVE, 250, 48);
        touch(lock, MotionEvent.ACTION_MOVE, 150, 150);
        touch(lock, MotionEvent.ACTION_UP, 100, 280);
        // The finished gesture must fire exactly one event, named finish, carrying the pattern
        // string.
        assertEquals(1, page.getFiredEvents().size());
        Map.Entry<String, Map<String, Object>> event = page.getFiredEvents().get(0);
        assertEquals("finish", event.getKey());
        assertEquals("0124", event.getValue().get("pattern"));
    }

    private static File downloads() {
        // The public Downloads directory, where the document page saves its files.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /** The documents page: a png, a pdf and a pdf whose file name leaves Downloads. */
    private static WXSDKInstance openDocuments() {
        // Permissions are granted before the page opens, since the page downloads into shared
        // storage as soon as it loads.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
        return Stages.page("document");
    }

    @Test
    public void documentIsDownloadedIntoDownloadsAndAnImageShownInTheWebView() throws Exception {
        WXSDKInstance page = openDocuments();
        // The web view appears only after the download, so it is polled for before the loaded data
        // is read.
        Stages.await(() -> find(page, MADWebView.class) != null);
        String shown = shadowOf(find(page, MADWebView.class)).getLastLoadData().data;
        byte[] logo = Files.readAllBytes(new File(downloads(), "logo.png").toPath());
        // The file saved in Downloads must hold the same bytes as madp/home/logo.png from the
        // page's files directory.
        assertArrayEquals(Files.readAllBytes(new File(page.getContext().getFilesDir(), "madp/home/logo.png").toPath()), logo);
        // the page shows the downloaded file through the worker's mapped file URL
        URL src = new URL(shown.substring(shown.indexOf("<img src='") + 10, shown.indexOf("'/>")));
        try (InputStream served = src.openStream()) {
            assertArrayEquals(logo, served.readAllBytes());
        }
    }

    @Test
    @Config(shadows = X5Reader.class)
    public void otherDocumentTypesAreHandedToTheX5Reader() {
        WXSDKInstance page = openDocuments();
        Stages.await(() -> find(page, TbsReaderView.class) != null);
        X5Reader reader = Shadow.extract(find(page, TbsReaderView.class));
        // The pdf reaches the reader as a Bundle whose filePath is its location in Downloads.
        assertEquals(new File(downloads(), "notes.pdf").getPath(), reader.opened.getString("filePath"));
    }

    @Test
    public void documentNameLeavingDownloadsIsRefused() {
        openDocuments();
        Stages.await(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MADPLogger")) {
                // The refusal shows up only as a log line under MADPLogger, so the test polls the
                // log for it.
                if (item.msg.endsWith("outside download dir:../outside.pdf")) {
                    return true;
                }
            }
            return false;
        });
        // "../outside.pdf" would resolve to the parent of Downloads; nothing may have been written
        // there.
        assertFalse(new File(downloads().getParentFile(), "outside.pdf").exists());
    }

    /** X5's document reader, which the served X5 build leaves out (its TbsReaderView only throws). */
    @Implements(TbsReaderView.class)
    public static class X5Reader extends ShadowViewGroup {
        /**
         * The Bundle last passed to openFile, read by the test.
         */
        Bundle opened;

        @Implementation
        protected void __constructor__(Context context, TbsReaderView.ReaderCallback callback) {
        }

        @Implementation
        protected static boolean isSupportExt(Context context, String type) {
            // Only "pdf" counts as supported, so preOpen fails for other types.
            return "pdf".equals(type);
        }

        @Implementation
        protected boolean preOpen(String type, boolean download) {
            return isSupportExt(null, type);
        }

        @Implementation
        protected void openFile(Bundle file) {
            // Records the request rather than rendering anything.
            opened = file;
        }
    }

    private static void assertPoint(int pixel) {
        // Points are drawn bluish: blue must exceed red by more than 40, and a failure message
        // gives the pixel in hex.
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) - Color.red(pixel) > 40);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down and event time are both now; the last argument 0 means no meta keys.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static Bitmap draw(View view) {
        // Uses the view's laid-out size; a view that has not been laid out has zero width or
        // height, and Bitmap.createBitmap throws on that.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static <V extends View> V find(WXSDKInstance page, Class<V> type) {
        // Searches the decor view of the page's window, which requires the page's context to be an
        // Activity.
        return Stages.find(((Activity) page.getContext()).getWindow().getDecorView(), type);
    }
}
