/*
 * Checks how touches on the colouring view change its colour layer for each tool: drawing and
 * erasing, flood fill, the different pens, zoom and undo. The tool is set through
 * setPencilSizeAndTool before the strokes or taps. Results are read back as pixels of layer(),
 * with RED as the starting colour.
 */
package com.miritor.mandalacoloringandpaint;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.miritor.mandalacoloringandpaint.ColouringBookView.ToolType;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PaintingTest extends AppTest {
    @Test
    public void drawPaintsAlongPathAndEraseRemovesIt() throws Exception {
        ColoringBook book = openColoring();
        stroke(150);
        assertEquals(RED, layer().getPixel(160, 150));
        // Row 170 stays clear, so the stroke is a line and not a filled area.
        assertEquals(Color.TRANSPARENT, layer().getPixel(160, 170));
        // A wider eraser along the same path clears the whole stroke.
        book.setPencilSizeAndTool(20, ToolType.ERASE);
        stroke(150);
        assertEquals(Color.TRANSPARENT, layer().getPixel(160, 150));
    }

    @Test
    public void fillColoursTouchedRegionOnlyAndOneFillAtATime() throws Exception {
        ColoringBook book = openColoring();
        book.setPencilSizeAndTool(10, ToolType.FILL);
        touch(android.view.MotionEvent.ACTION_DOWN, 160, 189);
        // The first fill has not finished: this tap outside the ring starts none.
        tap(10, 60);
        // The single fill colours the ring around (160, 189) out to x 60 but stops before x 38;
        // (10, 60) stays clear because the second tap was refused.
        assertEquals(RED, layer().getPixel(160, 189));
        assertEquals(RED, layer().getPixel(60, 189));
        assertEquals(Color.TRANSPARENT, layer().getPixel(38, 189));
        assertEquals(Color.TRANSPARENT, layer().getPixel(10, 60));
        // FillTask.running is a static flag that refused the tap at (10, 60) while it was set, so
        // it must be false once the fill is done.
        assertFalse(FillTask.running);
    }

    @Test
    public void eachPenLeavesItsOwnMark() throws Exception {
        ColoringBook book = openColoring();
        ToolType[] pens = {ToolType.DRAW, ToolType.DOTDRAW, ToolType.WHITEBOARD_MARKER, ToolType.FELTTIP_MARKER,
                ToolType.AIRBRUSH_MARKER, ToolType.AIRBRUSH_MARKER_2, ToolType.FOUNTAINPEN_MARKER, ToolType.FOUNTAINPEN_MARKER_2};
        List<Bitmap> marks = new ArrayList<Bitmap>();
        for (ToolType pen : pens) {
            // Clearing before each pen leaves one pen's mark alone on the layer, so sameAs
            // compares single marks.
            ColoringBook.colouringView.clear();
            book.setPencilSizeAndTool(10, pen);
            stroke(150);
            assertTrue(pen.toString(), Color.alpha(layer().getPixel(100, 150)) > 0);
            for (Bitmap other : marks)
                assertFalse(pen.toString(), other.sameAs(layer()));
            // A copy is kept because later pens draw on the layer again.
            marks.add(layer().copy(Bitmap.Config.ARGB_8888, false));
        }
    }

    @Test
    public void zoomMovesPictureWithoutPainting() throws Exception {
        ColoringBook book = openColoring();
        Bitmap blank = layer().copy(Bitmap.Config.ARGB_8888, false);
        // With ZOOM1X, a stroke pans the colouring view and both outline images together by 120
        // pixels and paints nothing.
        book.setPencilSizeAndTool(10, ToolType.ZOOM1X);
        stroke(150);
        assertTrue(blank.sameAs(layer()));
        assertEquals(120, ColoringBook.colouringView.getTranslationX(), 0.1);
        assertEquals(120, ColoringBook.outlineImage.getTranslationX(), 0.1);
        assertEquals(120, ColoringBook.upperOutlineImage.getTranslationX(), 0.1);
        book.setPencilSizeAndTool(10, ToolType.DRAW);
        stroke(150);
        assertEquals(RED, layer().getPixel(160, 150));
    }

    @Test
    public void undoWalksBackStrokesAndFills() throws Exception {
        ColoringBook book = openColoring();
        Bitmap blank = layer().copy(Bitmap.Config.ARGB_8888, false);
        stroke(150);
        Bitmap afterStroke = layer().copy(Bitmap.Config.ARGB_8888, false);
        book.setPencilSizeAndTool(10, ToolType.FILL);
        tap(160, 300);
        assertEquals(RED, layer().getPixel(160, 300));
        // Each undo removes the latest step, first the fill and then the stroke; a third undo,
        // with nothing left, leaves the blank layer as it is.
        click(book, R.id.undoBtn);
        assertTrue(afterStroke.sameAs(layer()));
        click(book, R.id.undoBtn);
        assertTrue(blank.sameAs(layer()));
        click(book, R.id.undoBtn);
        assertTrue(blank.sameAs(layer()));
    }
}
