/*
 * Follows the launcher path. The welcome screen's start button opens the colouring screen with
 * PictureIndex -1, which shows the default mandala1, and a second launch opens the gallery, whose
 * Back button returns to the welcome screen.
 */
package com.miritor.mandalacoloringandpaint;

import android.app.Activity;
import android.widget.Button;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {
    @Test
    public void launcherOpensColouringOnDefaultPictureAndGalleryWhoseBackReturns() throws Exception {
        Activity welcome = launch();
        assertTrue(welcome instanceof WelcomeActivity);
        assertEquals("Start Coloring", ((Button) welcome.findViewById(R.id.coloringBtn)).getText().toString());

        welcome.findViewById(R.id.coloringBtn).performClick();
        ColoringBook book = follow(welcome, ColoringBook.class);
        // Because -1 differs from the fallback 0 given here, the assertion proves the extra was
        // actually set.
        assertEquals(-1, book.getIntent().getIntExtra("PictureIndex", 0));
        assertEquals("mandala1", book.imageName);

        Activity again = launch();
        again.findViewById(R.id.galleryBtn).performClick();
        GridActivity gallery = follow(again, GridActivity.class);
        gallery.onBackPressed();
        follow(gallery, WelcomeActivity.class);
    }
}
