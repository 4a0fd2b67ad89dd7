/*
 * Holds an ARGB colouring layer the size of the view, draws it unscaled in onDraw, and changes it
 * from touch events according to the tool given to setControlType. A stroke pushes a snapshot of
 * the layer onto a bounded undo list on ACTION_DOWN, then redraws its whole path over that
 * snapshot on every event. FILL hands the work to a FillTask, which reads a region map and writes
 * the layer back on the UI thread. ZOOM1X instead moves and scales this view together with
 * ColoringBook's two static outline views. setColor and setPencilSize only take effect at the next
 * stroke, because the paint is built when a stroke starts.
 */
package com.miritor.mandalacoloringandpaint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The colouring layer of the colouring screen. It lies under the line art (outline_upper) and over
 * the region map (outline), and paints on its layer with the current tool.
 */
public class ColouringBookView extends View {
    public enum ToolType {
        DRAW, ERASE, FILL, DOTDRAW, WHITEBOARD_MARKER, FELTTIP_MARKER, AIRBRUSH_MARKER,
        AIRBRUSH_MARKER_2, FOUNTAINPEN_MARKER, FOUNTAINPEN_MARKER_2, ZOOM1X
    }

    /**
     * The layer and every undo snapshot use this config, so snapshots can be drawn straight back
     * and FillTask's pixel arrays match the layer.
     */
    public static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    // How many strokes or fills undo can walk back.
    private static final int UNDO_LEVELS = 10;

    /**
     * The most recent fill started from a tap; it is null until the first FILL tap.
     */
    public FillTask fillTask;

    /**
     * Null until the view has a size or a bitmap is set; touches that paint are ignored while it
     * is null.
     */
    private Bitmap layer;
    private Canvas layerCanvas;
    /**
     * The region map read by FILL; when it is null, a tap asks ColoringBook.captureTemplate for
     * one instead.
     */
    private Bitmap template;
    /**
     * Snapshots oldest first; the last entry is the layer as it was before the current or latest
     * stroke or fill.
     */
    private final ArrayList<Bitmap> undoStack = new ArrayList<Bitmap>();
    private final Path path = new Path();
    private final Paint copyPaint = new Paint();
    // The paint of the stroke under way, made when it starts.
    private Paint strokePaint;
    private ToolType controlType = ToolType.DRAW;
    private int color = Color.BLACK;
    private float pencilSize = 10.0f;
    private ColoringBook coloringBook;
    // Where a ZOOM1X drag or pinch started.
    private float startX, startY, startTranslationX, startTranslationY, startSpacing, startScale;

    public ColouringBookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // SRC replaces destination pixels, alpha included, so a snapshot drawn through this paint
        // restores transparent areas instead of blending over them.
        copyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    public void setControlType(ToolType type) {
        controlType = type;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setPencilSize(float size) {
        pencilSize = size;
    }

    public void setColoringBook(ColoringBook coloringBook) {
        this.coloringBook = coloringBook;
    }

    public Bitmap getBitmap() {
        return layer;
    }

    /**
     * Puts a saved colouring layer back, or drops the layer for null. A bitmap decoded from a file
     * is immutable, so the view paints on a mutable copy.
     */
    public void setBitmap(Bitmap bitmap) {
        setLayer(bitmap == null ? null : bitmap.copy(BITMAP_CONFIG, true));
    }

    private void setLayer(Bitmap bitmap) {
        layer = bitmap;
        // The layer and its canvas are always replaced together, so strokes and undo write into
        // the same bitmap that getBitmap returns.
        layerCanvas = bitmap == null ? null : new Canvas(bitmap);
        invalidate();
    }

    /**
     * Takes the region map that FILL reads. The line art is shown by ColoringBook's own view, so
     * the view needs neither it nor the flag; (null, null, false) drops the map.
     */
    public void setOutlines(Bitmap template, Bitmap outline, boolean flag) {
        this.template = template;
    }

    /** Empties the colouring layer and the undo history. */
    public void clear() {
        // The history is dropped first, so undo cannot bring back the picture that was just
        // cleared.
        undoStack.clear();
        if (layer != null) {
            layer.eraseColor(Color.TRANSPARENT);
        } else if (getWidth() > 0) {
            setLayer(Bitmap.createBitmap(getWidth(), getHeight(), BITMAP_CONFIG));
        }
        invalidate();
    }

    public void refresh() {
        invalidate();
    }

    /** The layer returns to what it was before the last stroke or fill. */
    public void undo() {
        if (!undoStack.isEmpty()) {
            // Each call restores one snapshot over the whole layer and removes it; once the list
            // is empty, undo does nothing.
            layerCanvas.drawBitmap(undoStack.remove(undoStack.size() - 1), 0, 0, copyPaint);
            invalidate();
        }
    }

    void saveUndo() {
        // An immutable copy is enough because snapshots are only drawn from. Past ten, the oldest
        // is dropped: after 12 strokes, ten undos reach the picture as it was after the second.
        undoStack.add(layer.copy(BITMAP_CONFIG, false));
        if (undoStack.size() > UNDO_LEVELS)
            undoStack.remove(0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A layer that already exists, restored or made earlier, is kept as is on resize, not
        // rescaled.
        if (layer == null)
            setLayer(Bitmap.createBitmap(w, h, BITMAP_CONFIG));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (layer != null)
            canvas.drawBitmap(layer, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Zoom is handled before the layer check, so the picture can be panned even while no layer
        // exists.
        if (controlType == ToolType.ZOOM1X) {
            zoom(event);
            return true;
        }
        if (layer == null)
            return true;
        float x = event.getX();
        float y = event.getY();
        int action = event.getActionMasked();
        // Only ACTION_DOWN starts a fill; moves and ups of a FILL touch are consumed and do
        // nothing.
        if (controlType == ToolType.FILL) {
            // A tap while a fill runs starts no second one.
            if (action == MotionEvent.ACTION_DOWN && !FillTask.running) {
                // A picture reopened from the gallery got no map through setOutlines.
                Bitmap map = template != null ? template : coloringBook.captureTemplate();
                // Touch coordinates are cut to ints and used as map and layer pixel indices; a
                // point outside both bitmaps makes FillTask return nothing.
                fillTask = new FillTask(this, map, (int) x, (int) y, color);
                fillTask.execute();
            }
            return true;
        }
        // A stroke has to begin with ACTION_DOWN, because that is where the snapshot is pushed
        // that the redraw below reads back.
        if (action == MotionEvent.ACTION_DOWN) {
            saveUndo();
            strokePaint = strokePaint();
            path.reset();
            path.moveTo(x, y);
        }
        // Every event, UP included, adds a straight segment to its point; a bare tap gives a
        // zero-length path.
        path.lineTo(x, y);
        // The whole stroke is drawn again over the layer as it was before it, so that the
        // overlapping parts of a translucent stroke do not darken.
        layerCanvas.drawBitmap(undoStack.get(undoStack.size() - 1), 0, 0, copyPaint);
        layerCanvas.drawPath(path, strokePaint);
        invalidate();
        return true;
    }

    private Paint strokePaint() {
        // Each case changes only what differs from the default: a round-capped stroke of width
        // pencilSize in the current colour. DRAW, and any tool without a case, keeps that default.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
        paint.setStrokeWidth(pencilSize);
        switch (controlType) {
            case ERASE:
                // CLEAR makes every pixel under the stroke transparent, whatever colour the paint
                // has.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                break;
            case DOTDRAW:
                // Zero-length dashes every pencilSize * 2 pixels become round dots with the round
                // cap, e.g. size 10 gives 10 px dots 20 px apart, centre to centre.
                paint.setPathEffect(new DashPathEffect(new float[]{0, pencilSize * 2}, 0));
                break;
            case WHITEBOARD_MARKER:
                paint.setStrokeCap(Paint.Cap.SQUARE);
                paint.setStrokeWidth(pencilSize * 2);
                break;
            case FELTTIP_MARKER:
                // Set after setColor, so it replaces the colour's own alpha: 160 of 255 is about
                // 63 % opacity.
                paint.setAlpha(160);
                break;
            case AIRBRUSH_MARKER:
                paint.setMaskFilter(new BlurMaskFilter(pencilSize, BlurMaskFilter.Blur.NORMAL));
                break;
            case AIRBRUSH_MARKER_2:
                paint.setAlpha(90);
                paint.setStrokeWidth(pencilSize * 3);
                paint.setMaskFilter(new BlurMaskFilter(pencilSize * 2, BlurMaskFilter.Blur.NORMAL));
                break;
            case FOUNTAINPEN_MARKER:
                paint.setStrokeCap(Paint.Cap.BUTT);
                // For size 10 the two fountain pens draw 5 px and 2.5 px lines with flat ends.
                paint.setStrokeWidth(pencilSize / 2);
                break;
            case FOUNTAINPEN_MARKER_2:
                paint.setStrokeCap(Paint.Cap.BUTT);
                paint.setStrokeWidth(pencilSize / 4);
                paint.setAlpha(200);
                break;
        }
        return paint;
    }

    /**
     * A drag moves, a pinch zooms the picture: this layer and both outline views together.
     */
    private void zoom(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the view itself moves under the finger,
                // which would shift getX and getY.
                startX = event.getRawX();
                startY = event.getRawY();
                startTranslationX = getTranslationX();
                startTranslationY = getTranslationY();
                // Zero marks a one-finger drag; a second finger sets it above zero and then
                // switches MOVE to scaling until the next DOWN.
                startSpacing = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Distances on screen: the event's are in this view's scaled coordinates.
                startSpacing = spacing(event) * getScaleX();
                startScale = getScaleX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1 && startSpacing > 0) {
                    // The current screen spacing over the starting one scales the starting scale,
                    // e.g. 1.0 at 200 px apart, now 300 px, gives 1.5; translation is left
                    // unchanged.
                    transform(startScale * spacing(event) * getScaleX() / startSpacing, getTranslationX(), getTranslationY());
                } else if (startSpacing == 0) {
                    transform(getScaleX(), startTranslationX + event.getRawX() - startX, startTranslationY + event.getRawY() - startY);
                }
                break;
        }
    }

    private static float spacing(MotionEvent event) {
        // Distance between the first two pointers in this view's coordinates.
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private void transform(float scale, float translationX, float translationY) {
        // Giving all three views the same scale and translation keeps the layer, region map and
        // line art aligned; ColoringBook's static outline views must be set before zooming.
        for (View view : new View[]{this, ColoringBook.outlineImage, ColoringBook.upperOutlineImage}) {
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setTranslationX(translationX);
            view.setTranslationY(translationY);
        }
    }
}
