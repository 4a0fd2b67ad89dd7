/*
 * A fixed table of {name, sound} rows, indexed by position, serves both the lookups and the
 * adapter. getView resolves each row's name to a drawable at run time and shows it as a square,
 * white-backed thumbnail a third of the screen wide. The saved-picture accessors return the same
 * rows as the plain ones.
 */
package com.miritor.mandalacoloringandpaint;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * The app's pictures, and the adapter of the "New Image" grid. A picture is its drawable name (the
 * line art "<name>" and the region map "<name>_map") and its raw sound's name, or "none".
 */
public class PictureCatalog extends BaseAdapter {
    /**
     * Row order is the index used by every method here and by the grid.
     */
    private static final String[][] PICTURES = {{"mandala1", "chime"}, {"mandala2", "none"}};

    private final Context context;

    public PictureCatalog(Context context) {
        this.context = context;
    }

    /** {name, sound} of the default picture. */
    public String[] getDefaultPicture() {
        // Cloned, so a caller can change the returned pair without altering the table; the strings
        // inside are immutable.
        return PICTURES[getDefaultIndex()].clone();
    }

    public int getDefaultIndex() {
        return 0;
    }

    /**
     * The index is not checked: outside 0 to count - 1 the array access throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getImageName(int index) {
        return PICTURES[index][0];
    }

    public String getSoundName(int index) {
        return PICTURES[index][1];
    }

    /** The index of the picture with this name, or -1. */
    public int getIndex(String name) {
        for (int i = 0; i < PICTURES.length; i++) {
            // Exact, case-sensitive match, first row wins: "mandala2" gives 1, "Mandala2" gives
            // -1.
            if (PICTURES[i][0].equals(name))
                return i;
        }
        return -1;
    }

    // A saved picture whose file name lacks fileTag is one of the catalog's, by index.
    public String getSavedImageName(int index) {
        return getImageName(index);
    }

    public String getSavedSoundName(int index) {
        return getSoundName(index);
    }

    @Override
    public int getCount() {
        return PICTURES.length;
    }

    @Override
    public Object getItem(int position) {
        return PICTURES[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView image = convertView != null ? (ImageView) convertView : new ImageView(context);
        // A third of the screen width, e.g. 1080 px gives 360 px cells.
        int size = context.getResources().getDisplayMetrics().widthPixels / 3;
        image.setLayoutParams(new AbsListView.LayoutParams(size, size));
        image.setBackgroundColor(Color.WHITE);
        // Looked up by the name string; getIdentifier returns 0 when no drawable has that name.
        int resId = context.getResources().getIdentifier(getImageName(position), "drawable", context.getPackageName());
        image.setImageBitmap(ColoringBook.decodeSampledResource(context.getResources(), resId, size, size));
        return image;
    }
}
