/*
 * Loads its background through ColoringBook.loadDrawable into a static field and offers two
 * buttons, each of which starts its screen and finishes this one. Because the drawable is held
 * statically, ColoringBook can release it through cleanUp after this activity is gone.
 */
package com.miritor.mandalacoloringandpaint;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher screen: opens the colouring screen on the default picture, or My Gallery.
 */
public class WelcomeActivity extends Activity {
    // The screen's background; cleanUp releases it when the colouring screen loads a picture.
    private static Drawable background;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        background = ColoringBook.loadDrawable(this, R.drawable.welcome_background);
        findViewById(R.id.welcomeLayout).setBackgroundDrawable(background);

        findViewById(R.id.coloringBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(WelcomeActivity.this, ColoringBook.class);
                // A negative index opens the catalog's default picture.
                intent.putExtra("PictureIndex", -1);
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.galleryBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(WelcomeActivity.this, GridActivity.class));
                // This screen finishes here, so Back from the gallery goes through
                // GridActivity.onBackPressed.
                finish();
            }
        });
    }

    /**
     * setCallback(null) detaches the drawable from the view it was set on, so neither it nor the
     * static field keeps the finished screen's views reachable; a second call does nothing.
     */
    public static void cleanUp() {
        if (background != null) {
            background.setCallback(null);
            background = null;
        }
    }
}
