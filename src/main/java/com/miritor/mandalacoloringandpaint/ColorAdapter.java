/*
 * Reads the raw colors_order resource once, in the constructor, into a list of strings that backs
 * every adapter call. The list never changes afterwards, so count, items and ids stay fixed for
 * the adapter's life. Each cell is an ImageView whose bitmap comes from
 * ColoringBook.loadAssetBitmap for the entry's name plus ".png".
 */
package com.miritor.mandalacoloringandpaint;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The palette grid: one cell a line of colors_order, showing its "<hex>.png" asset.
 */
public class ColorAdapter extends BaseAdapter {
    private final ColoringBook coloringBook;
    private final ArrayList<String> colors = new ArrayList<String>();

    public ColorAdapter(ColoringBook coloringBook) {
        this.coloringBook = coloringBook;
        BufferedReader reader = new BufferedReader(new InputStreamReader(coloringBook.getResources().openRawResource(R.raw.colors_order)));
        try {
            // Each line becomes one entry in file order, and that order is the grid order, blank
            // lines included. On an IOException the lines read so far stay and the error is only
            // printed.
            for (String line = reader.readLine(); line != null; line = reader.readLine())
                colors.add(line);
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return colors.size();
    }

    @Override
    public Object getItem(int position) {
        return colors.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every view this adapter makes is an ImageView, so a recycled one is reused as is and
        // only its bitmap is replaced.
        ImageView image = convertView != null ? (ImageView) convertView : new ImageView(coloringBook);
        image.setImageBitmap(coloringBook.loadAssetBitmap(colors.get(position) + ".png"));
        return image;
    }
}
