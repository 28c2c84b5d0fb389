/*
 * Robolectric tests that open Weex stages by route through Stages.open and check the screens that
 * come up. They cover the placeholder image being removed once a bundle renders or fails, sheet
 * screens taking their share of the height, reload keeping a single placeholder, error and back
 * handling finishing the screen, and the launcher setting and clearing fullscreen. Most checks
 * look only at the direct children of the window's content frame, through content and overlaid,
 * while findText walks the whole tree. Outcomes that arrive later are polled with await instead of
 * being asserted at once after open.
 */
package tech.belnevex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.belnevex.core.Stages.await;
import static tech.belnevex.core.Stages.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import tech.belnevex.core.reload.Reloadable;
import tech.belnevex.core.rightbar.RightBar;

/**
 * The Weex screens as the engine opens them: a stage launched through the worker stand-in reaches
 * its screen through the router, and the screen renders its bundle through the Weex stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WeexScreensTest {

    @Before
    public void startEngine() {
        // Runs before each test, so every open and await below happens after Stages.start.
        Stages.start();
    }

    private static ViewGroup content(Activity activity) {
        // The window's content frame: placeholders, panels and the right bar are looked for among
        // its children.
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }

    /** True while a view of the given type sits directly in the window's content frame. */
    private static boolean overlaid(Activity activity, Class<?> type) {
        // Only direct children count, so an ImageView nested inside the rendered Weex tree does
        // not make this true; it stays true while a placeholder is still attached to the frame.
        ViewGroup content = content(activity);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (type.isInstance(content.getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static TextView findText(View view, String text) {
        // Depth-first search that returns the first match in child order, or null if none.
        // contentEquals compares by characters, so styled text (a Spanned) still matches a plain
        // String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void weexStageRendersItsBundleAndRemovesThePlaceholder() {
        // The placeholder image from the assets is loaded by Glide, which retags the view; the
        // screen must still find it by its tag to remove it.
        final WeexActivity screen = open("home?x-placeholderImageName=madp/home/logo.png", WeexActivity.class);
        // The welcome text is what the home bundle renders, so its appearance marks the end of the
        // render; the placeholder check only makes sense after that.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(content(screen), "Welcome to the example app") != null;
            }
        });
        assertFalse(overlaid(screen, ImageView.class));
    }

    @Test
    public void placeholderResourceIsTheImageThatItsScaleTypePlaces() {
        WeexActivity screen = open("home?x-placeholderImageResourceName=mad_close&x-placeholderImageScaleType=fit_center",
                WeexActivity.class);
        // Reads the private field by name through reflection, so renaming placeholderView in
        // WeexActivity breaks this test at run time rather than at compile time.
        ImageView placeholder = ReflectionHelpers.getField(screen, "placeholderView");
        assertEquals(ImageView.ScaleType.FIT_CENTER, placeholder.getScaleType());
        // The resource must end up as the image, which the scale type places, and not as the
        // background, which fills the whole view regardless of scale type.
        assertNotNull(placeholder.getDrawable());
        assertNull(placeholder.getBackground());
    }

    @Test
    public void bottomPanelTakesFullWidthAndSixtyPercentOfTheHeight() {
        TranslucentActivity screen = open("sheet", TranslucentActivity.class);
        // The panel is the frame's first child, and the cast relies on the content view being a
        // FrameLayout, whose params carry the gravity.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content(screen).getChildAt(0).getLayoutParams();
        android.view.Display display = screen.getWindowManager().getDefaultDisplay();
        assertEquals(display.getWidth(), params.width);
        // The cast truncates: a display 800 px high would give a panel height of 480.
        assertEquals((int) (display.getHeight() * 0.6), params.height);
        assertEquals(Gravity.BOTTOM, params.gravity);
        // The screen dims what lies behind the panel instead of drawing it opaque.
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
    }

    @Test
    public void heightScaleLeavesTheRestOfTheScreenUncovered() {
        TranslucentWithHeightActivity screen = open("sheet?x-heightScale=30%", TranslucentWithHeightActivity.class);
        ViewGroup.LayoutParams params = content(screen).getChildAt(0).getLayoutParams();
        // A 30% height scale leaves 30% uncovered, so the panel takes 70%: a screen 800 px high
        // gives a panel of 560 px. The reference height here comes from the display metrics rather
        // than from Display.getHeight as in the test above.
        assertEquals((int) (screen.getResources().getDisplayMetrics().heightPixels * 0.7), params.height);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
    }

    @Test
    public void badBundleUrlRemovesThePlaceholderAndTheCloseTapFinishes() {
        // The stage "missing" has no bundle, so the render fails; x-rightButton=yes asks for the
        // right bar that gives the close button.
        final WeexActivity screen = open("missing?x-rightButton=yes", WeexActivity.class);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Even a failed render must clear the placeholder, or the error state would stay
                // covered.
                return !overlaid(screen, ImageView.class);
            }
        });
        // A failed render keeps the right bar, so the page can still be closed.
        RightBar bar = null;
        // Only direct children of the content frame are searched; if there were several bars, the
        // last one would be kept.
        for (int i = 0; i < content(screen).getChildCount(); i++) {
            if (content(screen).getChildAt(i) instanceof RightBar) {
                bar = (RightBar) content(screen).getChildAt(i);
            }
        }
        assertNotNull(bar);
        // Checked before the click, so the later assertion proves that the close tap itself
        // finishes the screen.
        assertFalse(screen.isFinishing());
        bar.getCloseImageView().performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void certificateErrorOpensTheBlockingExitDialog() {
        WeexActivity screen = open("missing", WeexActivity.class);
        // onException is called directly with a null instance and code "-1"; the message passed in
        // must come back verbatim as the dialog text.
        screen.onException(null, "-1", "通讯异常,证书不合法");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("通讯异常,证书不合法", shadowOf(dialog).getMessage().toString());
        assertEquals("退出", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Not cancelable, so back or an outside tap cannot dismiss it and the positive button is
        // the only way out.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void reloadBeforeTheRenderEndsKeepsOnePlaceholder() {
        // Each of the three screen kinds is checked with its own route; the two arrays are matched
        // by index.
        String[] stages = {"home?x-placeholderImageName=madp/home/logo.png", "sheet", "sheet?x-heightScale=30%"};
        Class<?>[] types = {WeexActivity.class, TranslucentActivity.class, TranslucentWithHeightActivity.class};
        for (int s = 0; s < stages.length; s++) {
            // asSubclass turns the Class<?> into the Class<? extends Activity> that open requires,
            // and would throw if a type were not an Activity.
            final Activity screen = open(stages[s], types[s].asSubclass(Activity.class));
            // The second reload comes while the first one's placeholder is still up.
            ((Reloadable) screen).reload();
            ((Reloadable) screen).reload();
            // Counts placeholder ImageViews among the direct children: two back-to-back reloads
            // must not stack a second one over the first.
            int placeholders = 0;
            for (int i = 0; i < content(screen).getChildCount(); i++) {
                placeholders += content(screen).getChildAt(i) instanceof ImageView ? 1 : 0;
            }
            assertEquals(1, placeholders);
            // Waiting for the placeholder to go lets this screen's render settle before the loop
            // opens the next route.
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !overlaid(screen, ImageView.class);
                }
            });
        }
    }

    @Test
    public void screenOpenedWithoutAStageFinishes() {
        Class<?>[] types = {WeexActivity.class, TranslucentActivity.class, TranslucentWithHeightActivity.class,
                WebActivity.class};
        for (Class<?> type : types) {
            // Built with no intent, so there is no stage for the screen to show; create alone must
            // already leave the screen finishing, for every type including WebActivity.
            assertTrue(Robolectric.buildActivity(type.asSubclass(Activity.class)).create().get().isFinishing());
        }
    }

    @Test
    public void backClosesTheStageThroughItsContext() {
        final WeexActivity screen = open("home", WeexActivity.class);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(content(screen), "Welcome to the example app") != null;
            }
        });
        // The render is awaited first so that back reaches a loaded page; the finish is then
        // polled because it may arrive after onBackPressed returns.
        screen.onBackPressed();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
    }

    @Test
    public void launcherStylesItsBarsStartsTheEngineAndUndoesTheBarsOnDestroy() {
        // setup runs the launcher through create, start and resume before its window flags are
        // read.
        ActivityController<DefaultActivity> launcher = Robolectric.buildActivity(DefaultActivity.class).setup();
        WindowManager.LayoutParams attributes = launcher.get().getWindow().getAttributes();
        assertTrue((attributes.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The launcher's start-up must have launched a stage whose "__Tag" extra names the home
        // route.
        assertEquals("home", Stages.nextStarted().getStringExtra("__Tag"));
        launcher.destroy();
        // After destroy the fullscreen bit must be cleared again, so the launcher leaves no window
        // state behind.
        assertEquals(0, launcher.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
