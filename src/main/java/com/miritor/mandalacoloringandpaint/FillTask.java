/*
 * doInBackground copies the region map and the colouring layer into int arrays, then grows a
 * 4-connected region of pixels equal in the map to the touched one, writing the colour into the
 * layer copy. onPostExecute runs on the UI thread: it snapshots the layer for undo and copies the
 * result in. The static running flag is set in onPreExecute and cleared in onPostExecute, and
 * ColouringBookView checks it to refuse a second fill.
 */
package com.miritor.mandalacoloringandpaint;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Fills, off the UI thread, the region of the map around the touched point (the connected pixels
 * of the map's colour there) with the colour on the colouring layer.
 */
public class FillTask extends AsyncTask<Void, Void, int[]> {
    // True while a fill works. ColoringBook resets it when it cancels one.
    static boolean running = false;

    private final ColouringBookView view;
    private final Bitmap map;
    private final int x;
    private final int y;
    private final int color;
    private int width;
    private int height;
    private int[] regions;
    private int[] stack;
    private int top;
    private int target;

    FillTask(ColouringBookView view, Bitmap map, int x, int y, int color) {
        this.view = view;
        this.map = map;
        this.x = x;
        this.y = y;
        this.color = color;
    }

    @Override
    protected void onPreExecute() {
        running = true;
    }

    @Override
    protected int[] doInBackground(Void... params) {
        Bitmap layer = view.getBitmap();
        // Only the area both bitmaps cover is read and written, so a map of a different size is
        // cropped to the overlap.
        width = Math.min(map.getWidth(), layer.getWidth());
        height = Math.min(map.getHeight(), layer.getHeight());
        // An outside point returns null, so the layer is left untouched and no undo entry is
        // added.
        if (x < 0 || y < 0 || x >= width || y >= height)
            return null;
        regions = new int[width * height];
        map.getPixels(regions, 0, width, 0, 0, width, height);
        int[] pixels = new int[width * height];
        layer.getPixels(pixels, 0, width, 0, 0, width, height);
        // visit pushes each pixel at most once, so a stack of width * height entries cannot
        // overflow.
        stack = new int[width * height];
        target = regions[y * width + x];
        visit(y * width + x);
        // Cancelling ends the loop early; AsyncTask then calls onCancelled instead of
        // onPostExecute, so the layer stays as it was.
        while (top > 0 && !isCancelled()) {
            int p = stack[--top];
            // The layer pixel is replaced outright, alpha included; only the map decides the
            // region, so earlier colouring does not stop the fill.
            pixels[p] = color;
            // Column checks keep neighbours from wrapping into the row above or below, e.g. the
            // pixel left of column 0.
            if (p % width > 0)
                visit(p - 1);
            if (p % width < width - 1)
                visit(p + 1);
            if (p >= width)
                visit(p - width);
            if (p + width < pixels.length)
                visit(p + width);
        }
        return pixels;
    }

    // A pixel of the region is marked when it is pushed, so that it is pushed only once.
    private void visit(int p) {
        if (regions[p] == target) {
            // ~target differs from target for every int value, so a marked pixel never matches
            // again.
            regions[p] = ~target;
            stack[top++] = p;
        }
    }

    @Override
    protected void onPostExecute(int[] pixels) {
        running = false;
        if (pixels != null) {
            // The snapshot is taken just before the pixels are written, so one undo removes
            // exactly this fill.
            view.saveUndo();
            view.getBitmap().setPixels(pixels, 0, width, 0, 0, width, height);
            view.refresh();
        }
    }
}
