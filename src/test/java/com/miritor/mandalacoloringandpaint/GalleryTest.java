/*
 * Covers saving a colouring and the gallery built from the saved files. The save button writes a
 * PNG into both the gallery folder and the cache folder under external storage, then finishes the
 * screen and opens the welcome screen. The helpers list and decode those folders, and save()
 * clicks save and waits for the progress dialog to appear and close. Other tests reopen a saved
 * file from the gallery grid and save it again to replace it, take the gallery menu path, force a
 * failed save, close an ad mid-save and answer the exit question.
 */
package com.miritor.mandalacoloringandpaint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import com.google.android.gms.ads.InterstitialAd;
import com.miritor.mandalacoloringandpaint.ColouringBookView.ToolType;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GalleryTest extends AppTest {
    /**
     * A folder that does not exist yet lists as null, which becomes an empty array so counts start
     * at zero.
     */
    private static String[] saved(String folder) {
        String[] names = new File(Environment.getExternalStorageDirectory(), folder).list();
        return names == null ? new String[0] : names;
    }

    private static Bitmap decode(String folder, String name) {
        return BitmapFactory.decodeFile(new File(new File(Environment.getExternalStorageDirectory(), folder), name).getPath());
    }

    /** Presses save; the stand-in serves no ad, so the progress dialog shows while it saves. */
    private static void save(ColoringBook book) {
        book.findViewById(R.id.save_button).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Running the queued work lets the save finish, and the dialog must be closed once it has.
        idle();
        assertFalse(progress.isShowing());
    }

    @Test
    public void saveWritesPictureAndColouringThenOpensWelcome() throws Exception {
        ColoringBook book = openColoring();
        stroke(150);
        save(book);
        String[] gallery = saved(Globals.galleryFolder);
        assertEquals(1, gallery.length);
        // The name holds a number, the file tag, the picture index 0 and the picture name between
        // im-name markers; the gallery later reads these back to reopen the right picture.
        assertTrue(gallery[0], gallery[0].matches("IMGCOLORING\\d+" + Globals.fileTag + "_0_im-namemandala1im-name_\\.png"));
        assertEquals(gallery[0], saved(Globals.cacheFolder)[0]);
        // The gallery copy is the colouring merged over the black outline, so the outline point at
        // row 72 is opaque black; the cache copy holds only the colour layer, so the same point is
        // fully transparent.
        assertEquals(RED, decode(Globals.galleryFolder, gallery[0]).getPixel(160, 150));
        assertEquals(0xFF000000, decode(Globals.galleryFolder, gallery[0]).getPixel(160, 72));
        assertEquals(RED, decode(Globals.cacheFolder, gallery[0]).getPixel(160, 150));
        assertEquals(0, decode(Globals.cacheFolder, gallery[0]).getPixel(160, 72));
        assertTrue(book.isFinishing());
        follow(book, WelcomeActivity.class);
    }

    @Test
    public void galleryReopensSavedPictureToColourOnAndReplacesItOnSave() throws Exception {
        ColoringBook first = openColoring();
        stroke(150);
        save(first);
        // The second save uses the other picture and a stroke at row 300, so the two gallery
        // entries differ.
        ColoringBook second = (ColoringBook) start(new Intent(RuntimeEnvironment.getApplication(), ColoringBook.class).putExtra("PictureIndex", 1));
        stroke(300);
        save(second);

        WelcomeActivity welcome = follow(second, WelcomeActivity.class);
        welcome.findViewById(R.id.galleryBtn).performClick();
        GridActivity gallery = follow(welcome, GridActivity.class);
        GridView grid = gallery.findViewById(R.id.galleryGrid);
        assertEquals(2, grid.getAdapter().getCount());
        // Newest first: the square picture, opened at index 1.
        grid.performItemClick(null, 0, 0);
        ColoringBook book = follow(gallery, ColoringBook.class);
        assertEquals("mandala2", book.imageName);
        assertEquals(1, book.pictureIndex);
        assertEquals(View.GONE, book.findViewById(R.id.soundBtn).getVisibility());
        // Opening from the gallery restores both the picture and its saved colour layer, so the
        // red mark at row 300 is back.
        assertEquals(RED, layer().getPixel(160, 300));
        // Nothing to undo: the saved colouring stays.
        click(book, R.id.undoBtn);
        assertEquals(RED, layer().getPixel(160, 300));
        book.setPencilSizeAndTool(10, ToolType.FILL);
        tap(160, 189);
        // A fill tapped inside the square spreads to (100, 100) but stops at the border, so (20,
        // 189) outside it stays transparent.
        assertEquals(RED, layer().getPixel(100, 100));
        assertEquals(0, layer().getPixel(20, 189));

        // Globals.editedImagePath names the file the gallery opened; saving again must delete it
        // from both folders, leaving two entries instead of three.
        String old = new File(Globals.editedImagePath).getName();
        save(book);
        assertEquals(2, saved(Globals.galleryFolder).length);
        assertEquals(2, saved(Globals.cacheFolder).length);
        assertFalse(java.util.Arrays.asList(saved(Globals.galleryFolder)).contains(old));
        assertFalse(java.util.Arrays.asList(saved(Globals.cacheFolder)).contains(old));
    }

    @Test
    public void showGalleryAnsweredYesSavesThenOpensGallery() throws Exception {
        ColoringBook book = openColoring();
        stroke(150);
        // Menu entry 3 asks whether to save before showing the gallery; the positive answer saves
        // first, so the gallery then lists one picture.
        menu(book, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        GridActivity gallery = follow(book, GridActivity.class);
        assertEquals(1, ((GridView) gallery.findViewById(R.id.galleryGrid)).getAdapter().getCount());
    }

    @Test
    public void failedSaveShowsToastAndStays() throws Exception {
        ColoringBook book = openColoring();
        // A plain file is created where the gallery folder should be, so the folder cannot be made
        // and writing into it fails.
        File folder = new File(Environment.getExternalStorageDirectory(), Globals.galleryFolder);
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        save(book);
        // A failed save reports with a toast and leaves the screen open instead of moving on.
        assertEquals("Error found try again", ShadowToast.getTextOfLatestToast());
        assertFalse(book.isFinishing());
    }

    @Test
    public void closedAdNavigatesToNextScreen() throws Exception {
        ColoringBook book = openColoring();
        // onAdClosed opens the screen named in Globals.nextActivity, which here is the gallery.
        Globals.nextActivity = "GridActivity";
        book.onAdClosed();
        assertTrue(book.isFinishing());
        follow(book, GridActivity.class);

        // An ad shown as a save starts and closed before the save ends.
        book = openColoring();
        // With isLoaded forced true, the save goes down its ad path. Globals.nextActivity still
        // names GridActivity from above, yet once idle() completes the save, the welcome screen
        // opens.
        book.interstitialAd = new InterstitialAd(book) {
            @Override
            public boolean isLoaded() {
                return true;
            }
        };
        book.findViewById(R.id.save_button).performClick();
        book.onAdClosed();
        idle();
        assertTrue(book.isFinishing());
        follow(book, WelcomeActivity.class);
    }

    @Test
    public void backAsksBeforeExit() throws Exception {
        ColoringBook book = openColoring();
        book.onBackPressed();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit?", shadowOf(question).getTitle().toString());
        // The negative answer keeps the activity open; the positive answer below finishes it and
        // returns to the welcome screen.
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(book.isFinishing());
        book.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(book.isFinishing());
        follow(book, WelcomeActivity.class);
    }
}
