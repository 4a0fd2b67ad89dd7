/*
 * Saves screenshots rather than asserting anything: it resolves the launcher activity from the
 * package manager instead of naming a class, so it follows whatever the manifest launches. Native
 * graphics mode makes Canvas drawing produce real pixels for the PNG files. An optional tap leads
 * to the next activity, which is built from the recorded intent and shot in turn.
 */
package com.miritor.mandalacoloringandpaint;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from the manifest's launcher under Robolectric and writes a screenshot of the
 * screen to target/start.png. With -Dclick=<view id name> it taps that view and writes the screen
 * it opens to target/next.png. Run: mvn -q test -Dtest=StartApp [-Dclick=coloringBtn]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.miritor.mandalacoloringandpaint");
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out before the shot.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        screenshot(activity, "target/start.png");
        String click = System.getProperty("click");
        if (click != null && !click.isEmpty()) {
            // The id name is turned into a resource id at run time, so any view on the first
            // screen can be named.
            activity.findViewById(activity.getResources().getIdentifier(click, "id", activity.getPackageName())).performClick();
            // Robolectric only records the started intent, so the next activity has to be built by
            // hand from it.
            Intent next = shadowOf(activity).getNextStartedActivity();
            Activity opened = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // The colouring screen loads its picture again after two seconds.
            Thread.sleep(2500);
            screenshot(opened, "target/next.png");
        }
    }

    private static void screenshot(Activity activity, String file) throws Exception {
        // Pending main-looper work runs first, so posted layout and drawing are done before the
        // view is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a view with zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ": " + file);
    }
}
