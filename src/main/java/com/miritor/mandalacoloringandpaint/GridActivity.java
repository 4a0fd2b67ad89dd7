/*
 * Reads the files of the gallery folder on external storage once, in onCreate, sorts them and
 * shows each as a square thumbnail a third of the screen wide. A tap stores the file's path and
 * its matching cache path in Globals, starts ColoringBook with the tapped position and finishes,
 * so only one screen is on the back stack. Back returns to WelcomeActivity in the same way.
 */
package com.miritor.mandalacoloringandpaint;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * My Gallery: the saved pictures, newest first. A tap reopens one on the colouring screen.
 */
public class GridActivity extends Activity {
    private File[] files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);
        files = new File(Environment.getExternalStorageDirectory(), Globals.galleryFolder).listFiles();
        // listFiles returns null when the folder is missing or unreadable; an empty array then
        // gives an empty grid.
        if (files == null)
            files = new File[0];
        // The names start with "IMGCOLORING<time>".
        Arrays.sort(files, Collections.reverseOrder());

        // Three cells per screen width, e.g. 1080 px gives 360 x 360 thumbnails.
        final int size = getResources().getDisplayMetrics().widthPixels / 3;
        GridView grid = findViewById(R.id.galleryGrid);
        grid.setAdapter(new BaseAdapter() {
            public int getCount() {
                return files.length;
            }

            public Object getItem(int position) {
                return files[position];
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView image = convertView != null ? (ImageView) convertView : new ImageView(GridActivity.this);
                image.setLayoutParams(new AbsListView.LayoutParams(size, size));
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the image size; calculateInSampleSize turns it into a
                // downsampling factor for the cell, and the second pass decodes the reduced
                // bitmap, so the full-size image need not be decoded for a thumbnail.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(files[position].getPath(), options);
                options.inSampleSize = ColoringBook.calculateInSampleSize(options, size, size);
                options.inJustDecodeBounds = false;
                // The file is decoded on the UI thread every time the cell is bound, including
                // when it scrolls back into view.
                image.setImageBitmap(BitmapFactory.decodeFile(files[position].getPath(), options));
                return image;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The colouring layer was saved under the same name in the cache folder.
                Globals.editedImagePath = files[position].getPath();
                Globals.editedCachePath = Environment.getExternalStorageDirectory() + File.separator + Globals.cacheFolder
                        + File.separator + files[position].getName();
                Intent intent = new Intent(GridActivity.this, ColoringBook.class);
                // The position in this sorted file list, under the same key WelcomeActivity uses
                // with -1.
                intent.putExtra("PictureIndex", position);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // WelcomeActivity finished itself when it opened the gallery, so Back starts it anew
        // instead of only finishing this screen.
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }
}
