/*
 * Drives each entry of the colouring screen's menu by index through the menu helper: 0 new
 * picture, 1 restart, 2, 5, 6 and 7 links, 3 gallery, 4 share and 8 about. Each test checks the
 * visible result: the picture and colour layer, the started intents, toasts or dialogs.
 */
package com.miritor.mandalacoloringandpaint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import com.miritor.mandalacoloringandpaint.ColouringBookView.ToolType;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends AppTest {
    @Test
    public void newImageLoadsChosenPictureOnClearedLayer() throws Exception {
        ColoringBook book = openColoring();
        stroke(150);
        menu(book, 0);
        // The picture chooser is a grid in the latest dialog listing both pictures, and item 1 is
        // mandala2.
        GridView pictures = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.select_gridview);
        assertEquals(2, pictures.getAdapter().getCount());
        pictures.performItemClick(null, 1, 1);
        idle();
        assertEquals("mandala2", book.imageName);
        assertEquals(View.GONE, book.findViewById(R.id.soundBtn).getVisibility());
        // Choosing a picture clears the colour layer, so the earlier stroke at row 150 is gone.
        assertEquals(0, layer().getPixel(160, 150));
        // The square's map fills inside its border only.
        book.setPencilSizeAndTool(10, ToolType.FILL);
        tap(160, 189);
        assertEquals(RED, layer().getPixel(100, 250));
        assertEquals(0, layer().getPixel(20, 189));
    }

    @Test
    public void restartClearsColouringOnSamePicture() throws Exception {
        ColoringBook book = openColoring();
        stroke(150);
        // Restart keeps mandala1 but wipes the stroke.
        menu(book, 1);
        assertEquals("mandala1", book.imageName);
        assertEquals(0, layer().getPixel(160, 150));
    }

    @Test
    public void linksOpenInBrowserOrToastWithout() throws Exception {
        ColoringBook book = openColoring();
        menu(book, 2);
        // When no activity can handle the link, a toast is shown instead of starting one.
        assertEquals("Not any browser found to parse url", ShadowToast.getTextOfLatestToast());

        // A browser taking https VIEW intents is registered with the shadow package manager, so
        // from here on each link resolves and is started.
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(book.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(book.getPackageManager()).addIntentFilterForActivity(browser, filter);
        // Menu entries and the string resources of their links are paired by position.
        int[] entries = {2, 5, 6, 7};
        int[] links = {R.string.url_link_2, R.string.more_appsLink, R.string.url_link_3, R.string.url_link_4};
        for (int i = 0; i < entries.length; i++) {
            menu(book, entries[i]);
            Intent view = shadowOf(book).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(book.getString(links[i])), view.getData());
        }
    }

    @Test
    public void shareSendsMergedPictureThroughFileProvider() throws Exception {
        ColoringBook book = openColoring();
        stroke(150);
        // Share writes the merged picture as ColoringBookImageShared.jpg at the top of external
        // storage and hands it out inside a chooser intent through the app's provider authority.
        menu(book, 4);
        Intent chooser = shadowOf(book).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.miritor.mandalacoloringandpaint.provider/external/ColoringBookImageShared.jpg", uri.toString());
        android.graphics.Bitmap shared = android.graphics.BitmapFactory.decodeFile(
                new File(Environment.getExternalStorageDirectory(), "ColoringBookImageShared.jpg").getPath());
        // Like the gallery copy, the shared image has the colour over an opaque black outline.
        assertEquals(RED, shared.getPixel(160, 150));
        assertEquals(0xFF000000, shared.getPixel(160, 72));
    }

    @Test
    public void aboutShowsAboutDialog() throws Exception {
        ColoringBook book = openColoring();
        menu(book, 8);
        Dialog about = ShadowDialog.getLatestDialog();
        // The about dialog is an AlertDialog, and its positive button closes it.
        assertTrue(about instanceof AboutDialog && about.isShowing());
        ((AlertDialog) about).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(about.isShowing());
    }

    @Test
    public void showGalleryAnsweredNoOpensGallery() throws Exception {
        ColoringBook book = openColoring();
        // Answering no skips the save but still finishes the colouring screen and opens the
        // gallery.
        menu(book, 3);
        AlertDialog question = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(book.isFinishing());
        follow(book, GridActivity.class);
    }
}
