/*
 * Checks the colouring screen as it opens: the default picture with both outline layers, five
 * recent-colour slots with the first one highlighted, the toolbar buttons, and a sound button that
 * depends on the picture. Each test starts the activity through the AppTest helpers. The sound
 * test installs a media info provider first, so the data source handed to the player can be
 * caught.
 */
package com.miritor.mandalacoloringandpaint;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ColoringScreenTest extends AppTest {
    @Test
    public void opensOnDefaultPictureWithFiveSlotsAndSound() throws Exception {
        ColoringBook book = openColoring();
        assertNotNull(ColoringBook.upperOutlineImage.getDrawable());
        assertNotNull(ColoringBook.outlineImage.getDrawable());
        int[] slots = {R.id.colorBtn1, R.id.colorBtn2, R.id.colorBtn3, R.id.colorBtn4, R.id.colorBtn5};
        // Slot images are named by colour code, and only the first carries the _on suffix because
        // it holds the selected colour.
        String[] colors = {"E53935_on", "FB8C00", "FDD835", "43A047", "1E88E5"};
        for (int i = 0; i < 5; i++)
            assertTrue(colors[i], shows(book.findViewById(slots[i]), colors[i] + ".png"));
        for (int id : new int[]{R.id.toolBtn, R.id.starBtn, R.id.paletteBtn, R.id.menuBtn, R.id.undoBtn, R.id.save_button, R.id.soundBtn})
            assertEquals(View.VISIBLE, book.findViewById(id).getVisibility());
    }

    @Test
    public void pictureWithoutSoundHidesSoundButton() throws Exception {
        // PictureIndex 1 opens the second picture, mandala2, which has no sound, so its sound
        // button is GONE rather than merely invisible.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ColoringBook.class).putExtra("PictureIndex", 1);
        ColoringBook book = (ColoringBook) start(intent);
        assertEquals("mandala2", book.imageName);
        assertNotNull(ColoringBook.upperOutlineImage.getDrawable());
        assertEquals(View.GONE, book.findViewById(R.id.soundBtn).getVisibility());
    }

    @Test
    public void soundButtonPlaysPictureSound() throws Exception {
        // A thread-safe list is used because the source may be added from another thread while
        // this thread polls.
        final List<DataSource> played = new CopyOnWriteArrayList<DataSource>();
        // The provider sees every data source a player is given, so the list records what was
        // played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo();
        });
        ColoringBook book = openColoring();
        click(book, R.id.soundBtn);
        // Polls up to 50 times at 100 ms, five seconds in all; if no source ever arrives, get(0)
        // below throws.
        for (int i = 0; i < 50 && played.isEmpty(); i++)
            Thread.sleep(100);
        // The expected source is the raw chime resource, addressed by its android.resource URI
        // under the app package.
        assertEquals(DataSource.toDataSource(book, Uri.parse("android.resource://com.miritor.mandalacoloringandpaint/" + R.raw.chime)), played.get(0));
    }
}
