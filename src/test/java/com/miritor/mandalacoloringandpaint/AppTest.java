/*
 * Abstract base for Robolectric tests that drive the real app screen by screen. reset clears the
 * shared Globals and the fill flag before each test and makes AsyncTasks run inline. The helpers
 * launch screens, follow the Intents one screen starts, and feed touches to ColoringBook's static
 * colouring view. Work posted to the main looper runs only in idle, so helpers call it after each
 * step that posts something; the tests themselves live in subclasses.
 */
package com.miritor.mandalacoloringandpaint;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app from the manifest's launcher. Geometry on Robolectric's 320x470 screen: the picture
 * (300x300) is shown at 320x320 from y = 29 of the colouring view; the ring of mandala1 has its
 * centre at (160, 189) and a radius of about 117.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    static final int RED = 0xFFE53935;
    /**
     * Static, so entries stay for the whole run; follow uses it to drive a finished screen's
     * lifecycle, and entries are only ever added.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new HashMap<>();

    @Before
    public void reset() {
        Globals.editedImagePath = "";
        Globals.editedCachePath = "";
        Globals.nextActivity = "";
        // A fill flag left set by an earlier test would make every FILL tap do nothing.
        FillTask.running = false;
        // Fills and saves run at once; their results arrive with idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        // Runs every message already due on the main looper, e.g. the onPostExecute of an inline
        // fill.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Activity launch() throws Exception {
        // The manifest's launcher Intent, so a test starts at the same screen a user does.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.miritor.mandalacoloringandpaint");
        return start(intent);
    }

    static Activity start(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        Activity activity = controller.get();
        CONTROLLERS.put(activity, controller);
        idle();
        // A fresh picture is loaded again two seconds after the colouring screen opens.
        for (int i = 0; i < 50 && activity instanceof ColoringBook && ((ColoringBook) activity).loadingDialog != null
                && ((ColoringBook) activity).loadingDialog.isShowing(); i++) {
            // At most 50 rounds of 100 ms, five seconds in all, running due main-looper work after
            // each round.
            Thread.sleep(100);
            idle();
        }
        return activity;
    }

    /** Asserts that `from` started `expected` and starts it; a finishing `from` is destroyed. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        // A finishing screen is paused, stopped and destroyed before the next one starts; a screen
        // that is not finishing stays alive.
        if (from.isFinishing())
            CONTROLLERS.get(from).pause().stop().destroy();
        // getNextStartedActivity removes the Intent it returns, so each follow sees the next
        // screen started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return (T) start(next);
    }

    static ColoringBook openColoring() throws Exception {
        Activity welcome = launch();
        welcome.findViewById(R.id.coloringBtn).performClick();
        return follow(welcome, ColoringBook.class);
    }

    static Bitmap layer() {
        return ColoringBook.colouringView.getBitmap();
    }

    static void touch(int action, float x, float y) {
        // Coordinates are in the colouring view's own space, and the event goes straight to the
        // view, skipping the activity and parent views.
        ColoringBook.colouringView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // An inline fill has already run; idle delivers its result to the layer.
        idle();
    }

    /** A horizontal stroke at y from x = 100 to x = 220. */
    static void stroke(float y) {
        // DOWN snapshots the layer, then each MOVE and the UP add a segment, so the path runs 100,
        // 160, 220 along y.
        touch(MotionEvent.ACTION_DOWN, 100, y);
        touch(MotionEvent.ACTION_MOVE, 160, y);
        touch(MotionEvent.ACTION_MOVE, 220, y);
        touch(MotionEvent.ACTION_UP, 220, y);
    }

    /** The height of the stroke's opaque part at x = 160. */
    static int strokeWidth() {
        // Counts pixels in column 160 that are more than half opaque; for a solid horizontal
        // stroke this is about its width, e.g. roughly 10 for DRAW at size 10.
        int count = 0;
        for (int y = 0; y < layer().getHeight(); y++)
            if (Color.alpha(layer().getPixel(160, y)) > 128)
                count++;
        return count;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static boolean shows(View button, String asset) throws Exception {
        // Compares pixel for pixel with sameAs; the button must hold a BitmapDrawable, or the cast
        // throws.
        Bitmap expected = BitmapFactory.decodeStream(RuntimeEnvironment.getApplication().getAssets().open(asset));
        return ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) button).getDrawable()).getBitmap().sameAs(expected);
    }

    /** Opens the menu and chooses the entry at this position. */
    static void menu(ColoringBook book, int position) {
        click(book, R.id.menuBtn);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu instanceof MenuDialog);
        // MenuDialog sets the ListView as its whole content view, so it is the first child of the
        // content frame.
        ListView list = (ListView) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
        // The position follows the menu's item order: 0 to 3 are commands, 4 onward are share
        // entries.
        list.performItemClick(null, position, position);
        idle();
        assertFalse(menu.isShowing());
    }
}
