/*
 * Exercises the colouring screen's tool controls: the tool dialog from toolBtn, the pen dialog
 * from starBtn, the pencil size list, the colour palette and the recent-colour slots. openDialog
 * clicks a button and reaches into the dialog's content by child position. toolIcon reads which
 * drawable resource the tool button shows, so both depend on the layouts' child order and drawable
 * names. Each test then strokes or taps and reads the colour layer to confirm the choice took
 * effect.
 */
package com.miritor.mandalacoloringandpaint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ToolsTest extends AppTest {
    /** Opens the dialog of the button and returns the root of its content. */
    private static ViewGroup openDialog(ColoringBook book, int button) {
        click(book, button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // android.R.id.content wraps the inflated layout, so its first child is the dialog's own
        // root.
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static int toolIcon(ColoringBook book) {
        return shadowOf(((ImageButton) book.findViewById(R.id.toolBtn)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void eachToolSetsIconUndoButtonAndNextStroke() throws Exception {
        ColoringBook book = openColoring();
        stroke(150);
        // Child 1 of the tool dialog is the eraser; the choice is also stored as ControlType in
        // the PenEditorDialogSharePref preferences.
        openDialog(book, R.id.toolBtn).getChildAt(1).performClick();
        assertEquals(R.drawable.button_eraser, toolIcon(book));
        assertEquals("ERASE", book.getSharedPreferences("PenEditorDialogSharePref", ToolDialog.PREFS_MODE).getString("ControlType", ""));
        stroke(150);
        assertEquals(0, layer().getPixel(160, 150));

        openDialog(book, R.id.toolBtn).getChildAt(2).performClick();
        assertEquals(R.drawable.button_fill, toolIcon(book));
        tap(160, 189);
        assertEquals(RED, layer().getPixel(160, 189));

        // Child 3 is zoom, which hides the undo button and turns a stroke into a 120-pixel pan.
        openDialog(book, R.id.toolBtn).getChildAt(3).performClick();
        assertEquals(R.drawable.zoomselect, toolIcon(book));
        assertEquals(View.GONE, book.findViewById(R.id.undoBtn).getVisibility());
        stroke(100);
        assertEquals(120, ColoringBook.colouringView.getTranslationX(), 0.1);

        // Child 0 is the pencil, which brings undo back; clear() removes the earlier fill, which
        // could already have coloured the checked pixel.
        openDialog(book, R.id.toolBtn).getChildAt(0).performClick();
        assertEquals(R.drawable.button_pencil, toolIcon(book));
        assertEquals(View.VISIBLE, book.findViewById(R.id.undoBtn).getVisibility());
        ColoringBook.colouringView.clear();
        stroke(150);
        assertEquals(RED, layer().getPixel(160, 150));
    }

    @Test
    public void penDialogSetsPenAndSize() throws Exception {
        ColoringBook book = openColoring();
        ViewGroup pens = openDialog(book, R.id.starBtn);
        ((SeekBar) pens.getChildAt(0)).setProgress(20);
        ((ViewGroup) pens.getChildAt(1)).getChildAt(1).performClick();
        assertEquals(R.drawable.wm, toolIcon(book));
        stroke(150);
        // The whiteboard marker is twice the size wide.
        assertEquals(40, strokeWidth(), 2);
    }

    @Test
    public void pencilOpensPencilSizeThinAndThick() throws Exception {
        ColoringBook book = openColoring();
        int[] widths = {5, 10, 15};
        // item takes the values 0 and then 2, the first and last entries of the size list, with
        // widths 5 and 15; widths[1] is never read.
        for (int item = 0; item < 3; item += 2) {
            openDialog(book, R.id.toolBtn).getChildAt(0).performClick();
            // idle() lets the size list show before the latest alert is read.
            idle();
            AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Pencil Size", shadowOf(sizes).getTitle().toString());
            shadowOf(sizes).clickOnItem(item);
            ColoringBook.colouringView.clear();
            stroke(150);
            assertEquals(widths[item], strokeWidth(), 1);
        }
    }

    private static void back(ColoringBook book) {
        // A full DOWN and UP pair goes through dispatchKeyEvent, so the screen's own key handling
        // sees Back the way a device sends it, rather than through a direct onBackPressed call.
        book.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        book.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void paletteColourBecomesSlotZeroAndBackClosesPalette() throws Exception {
        ColoringBook book = openColoring();
        click(book, R.id.paletteBtn);
        assertEquals(View.VISIBLE, book.findViewById(R.id.colorsLayout).getVisibility());
        assertEquals(View.GONE, book.findViewById(R.id.mainLayout).getVisibility());
        GridView grid = book.findViewById(R.id.colorView);
        assertEquals(12, grid.getAdapter().getCount());
        // Palette item 5 is colour 3949AB. It takes slot 1 with the highlight, and the old colours
        // move one slot right: E53935 to slot 2 and FB8C00 to slot 3.
        grid.performItemClick(null, 5, 5);
        assertEquals(View.GONE, book.findViewById(R.id.colorsLayout).getVisibility());
        assertTrue(shows(book.findViewById(R.id.colorBtn1), "3949AB_on.png"));
        assertTrue(shows(book.findViewById(R.id.colorBtn2), "E53935.png"));
        assertTrue(shows(book.findViewById(R.id.colorBtn3), "FB8C00.png"));
        stroke(150);
        // Pixels read back as ARGB, so the colour comes with full alpha as 0xFF3949AB.
        assertEquals(0xFF3949AB, layer().getPixel(160, 150));
        // With the palette closed by the pick, Back asks to exit.
        back(book);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit?", shadowOf(question).getTitle().toString());
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // While the palette is open, Back closes it and asks nothing; the latest alert is the
        // earlier question, already answered no, so it is not showing.
        click(book, R.id.paletteBtn);
        back(book);
        assertEquals(View.GONE, book.findViewById(R.id.colorsLayout).getVisibility());
        assertEquals(View.VISIBLE, book.findViewById(R.id.mainLayout).getVisibility());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(book.isFinishing());
    }

    @Test
    public void recentSlotMovesHighlightAndAppliesColour() throws Exception {
        ColoringBook book = openColoring();
        // A recent slot keeps its place: the highlight moves to slot 3 and slot 1 loses it, unlike
        // a palette pick, which shifts the slots.
        click(book, R.id.colorBtn3);
        assertTrue(shows(book.findViewById(R.id.colorBtn3), "FDD835_on.png"));
        assertTrue(shows(book.findViewById(R.id.colorBtn1), "E53935.png"));
        stroke(150);
        assertEquals(0xFFFDD835, layer().getPixel(160, 150));
    }
}
