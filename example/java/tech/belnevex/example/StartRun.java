/*
 * The example's start run, executed by Robolectric as the host device: it starts the example app,
 * launches the SDK's launcher, waits until the worker's entry stage is on screen, prints that screen
 * and writes a screenshot to target/start-screen.png.
 */
package tech.belnevex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import tech.belnevex.core.DefaultActivity;

/**
 * Runs under Robolectric with the example Application, so the engine is set up before any activity
 * is built. The qualifiers fix the decor view size used for the screenshot, native graphics lets
 * the bitmap hold real pixels, and paused looper mode means main-thread tasks run only when the
 * loop idles the looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartRun {
    @Test
    public void start() throws Exception {
        // setup takes the launcher through create, start and resume; an activity it starts is only
        // recorded, not created, so the loop below picks it up from the application's started
        // intents.
        Robolectric.buildActivity(DefaultActivity.class).setup();
        Activity screen = null;
        List<String> texts = new ArrayList<>();
        // Polls for up to sixty seconds with about 50 ms between passes, since the entry stage can
        // appear only after work on other threads ends.
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            // In paused mode, posted work such as delayed retries only makes progress when this
            // runs.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Only the first started intent builds a screen; later ones are still taken from the
            // queue each pass but ignored.
            if (next != null && screen == null) {
                // Building with the started intent passes its extras to the screen.
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(cls, next).setup().get();
            }
            if (screen != null) {
                texts.clear();
                collectTexts(screen.getWindow().getDecorView(), texts);
                // Ready means at least one shown, non-empty text plus a shown image holding a
                // bitmap; texts keeps the last pass's list for printing.
                if (!texts.isEmpty() && imageShown(screen.getWindow().getDecorView())) {
                    break;
                }
            }
            Thread.sleep(50);
        }
        // A screen that opened but never became ready before the deadline is still printed and
        // captured; only a missing screen fails the run.
        if (screen == null) {
            throw new AssertionError("the entry stage never opened");
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getName());
        // A missing "__Tag" or "__Name" extra prints as null.
        System.out.println("Stage: " + screen.getIntent().getStringExtra("__Tag") + " (" + screen.getIntent().getStringExtra("__Name") + ")");
        for (String text : texts) {
            System.out.println("Text: " + text);
        }
        // A zero width or height from layout makes createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // FileOutputStream does not create the target directory, so it must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    /**
     * Depth-first search that stops at the first match; isShown also requires every ancestor to be
     * visible.
     */
    private static boolean imageShown(View view) {
        if (view instanceof ImageView && view.isShown() && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (imageShown(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Depth-first in child order, so texts appear in view-tree order; hidden views and empty texts
     * are skipped.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
