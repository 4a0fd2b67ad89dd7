package com.miritor.mandalacoloringandpaint;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.miritor.mandalacoloringandpaint.ColouringBookView.ToolType;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Hosts the canvas and the toolbar. The pen, tool and menu dialogs report back through
 * setPencilSizeAndTool, onMenuAction and onShareAction.
 */
@SuppressLint("SetJavaScriptEnabled")
public class ColoringBook extends Activity implements MenuDialog.MenuListener, PenSettingsDialog.PenListener, ToolDialog.ToolListener {
    static int pendingIndex;
    private static final String TAG = ColoringBook.class.getSimpleName();

    /**
     * Shows the picture's "_map" drawable. captureTemplate renders this view to build the template
     * passed to ColouringBookView.
     */
    public static ImageView outlineImage;
    /**
     * Shows the outline drawable. captureOutline renders it, and that capture is drawn over the
     * colour layer whenever the image is saved or shared.
     */
    public static ImageView upperOutlineImage;
    /**
     * When above zero while savedBitmap is set, saveDrawing and shareImage use savedBitmap as the
     * overlay instead of a fresh outline capture. reloadImage resets it to 0.
     */
    public static int pendingSave = 0;
    public static ColouringBookView colouringView;
    public static int backupCount = 0;
    public static int cacheCount = 0;
    public static int tempCount = 0;
    /**
     * Alternative overlay for save and share, used only together with pendingSave. It is nulled on
     * every reload, restart and navigation away.
     */
    public static Bitmap savedBitmap = null;

    ProgressDialog loadingDialog;
    AdView adView;
    InterstitialAd interstitialAd;
    Display display;
    ProgressDialog saveDialog;
    /**
     * True while the interstitial covers the screen during a save. It decides whether
     * onPostExecute or onAdClosed does the navigation.
     */
    boolean adShown = false;
    /**
     * True from onPreExecute until onPostExecute. onAdClosed uses it to tell a save still in
     * progress from a finished one.
     */
    boolean saving = false;
    /**
     * Empty means the last save succeeded. saveDrawing and doInBackground store the exception text
     * here, and onPostExecute shows a toast instead of navigating.
     */
    String saveError = "";
    int screenWidth;
    int screenHeight;
    /**
     * 3 while the colour grid replaces the main layout, which makes onKeyDown treat back as "close
     * grid". It becomes 1 after a colour is picked or the grid is closed, and starts at 2.
     */
    int panelState;
    String lastImageName;
    /**
     * Base resource name of the current picture, set by updateImageNames. saveDrawing embeds it in
     * the file name between "im-name" markers so it can be parsed back later.
     */
    String imageName = "";
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private PictureCatalog pictureCatalog;

    /**
     * Index into PictureCatalog. For edits of files not made by this app it indexes the saved list
     * instead (see updateImageNames).
     */
    int pictureIndex = 0;
    /**
     * Drawable ids resolved by name in updateImageNames. getIdentifier yields 0 when no drawable
     * has that name.
     */
    int mapResId = 0;
    int imageResId = 0;

    /**
     * Raw sound resource for the picture, or -1 when the catalog gives "none". The sound button
     * plays nothing when it is -1.
     */
    int soundResId;

    /**
     * Which of the five recent-colour slots is active, 0 to 4. That slot's button shows its "_on"
     * image.
     */
    int selectedColorIndex = 0;
    /**
     * Five colour names as read from colors_order. Each name doubles as an asset base name
     * ("name.png", "name_on.png") and, prefixed with "#FF", as an opaque colour for
     * Color.parseColor.
     */
    private String[] recentColors;
    private RelativeLayout mainLayout;
    private RelativeLayout colorsLayout;
    private ImageButton toolButton;
    private ImageButton undoButton;
    private ColouringBookView.ToolType currentTool;
    private boolean soundVisible = true;
    ImageButton soundButton;
    private boolean soundEnabled;
    private ImageButton saveButton;

    /**
     * Picks a power-of-two decode divisor that keeps both sampled dimensions above the requested
     * size. Example with a 2000x1500 bound and a 300x300 request: halves are 1000x750; 1000>300
     * and 750>300 gives 2; 500>300 and 375>300 gives 4; 250>300 fails, so it returns 4 and decodes
     * to 500x375. If either side already fits, it returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Both halved sides must still exceed the request, so the loop stops as soon as the
            // next doubling would take either side to the requested size or below.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Loads the button image for the colour on line index of colors_order, for example suffix
     * "_on" gives "<name>_on.png". It returns null when the asset is missing, because
     * loadAssetBitmap swallows the error, and it throws only when the raw resource cannot be read.
     */
    private Bitmap loadColorAsset(int index, String suffix) throws IOException {
        return loadAssetBitmap(readColorName(index) + suffix + ".png");
    }

    /**
     * Two-pass decode: the first pass with inJustDecodeBounds only fills outWidth and outHeight,
     * the sample size is computed from those, and the second pass decodes pixels at that reduced
     * size. reloadImage asks for 300x300.
     */
    public static Bitmap decodeSampledResource(Resources resources, int resId,
                                               int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    /**
     * Copies b1 into a new bitmap with b1's size and config, then draws b2 over it at the origin,
     * so b2 is on top and any part of b2 beyond b1's bounds is clipped. Callers pass the colour
     * layer first and the outline second.
     */
    private Bitmap mergeBitmaps(Bitmap b1, Bitmap b2) {
        Bitmap bmOverlay = Bitmap.createBitmap(b1.getWidth(), b1.getHeight(), b1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(b1, 0, 0, null);
        canvas.drawBitmap(b2, 0, 0, null);
        return bmOverlay;
    }

    /**
     * RGB_565 uses two bytes per pixel and has no alpha channel, so transparent areas of the
     * resource decode as opaque.
     */
    public static Drawable loadDrawable(Context c, int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Config.RGB_565;
        return new BitmapDrawable(
                BitmapFactory.decodeResource(c.getResources(), id, options));
    }

    /**
     * loadColorAsset and readColorValue read their line here, so names, button images and colours
     * stay paired for one index.
     */
    private String readColorName(int index) throws IOException {
        // The raw resource is reopened and the first index lines are skipped on every call, so
        // lookups for later colours read further into the file. Past the last line, readLine
        // returns null and so does this method.
        BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.colors_order)));

        for (int i = 0; i < index; i++)
            reader.readLine();

        String colorName = reader.readLine();
        reader.close();
        return colorName;
    }

    /**
     * An existing file is deleted first, then the bitmap is written as PNG. The quality argument
     * has no effect on PNG, which is lossless. Write errors are only printed, so saveDrawing
     * carries on and does not record them in saveError.
     */
    private void saveBitmapToFile(Bitmap bmp, File saveFile) {
        if (saveFile.exists())
            saveFile.delete();
        try {
            FileOutputStream fOut = new FileOutputStream(saveFile);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Drops a view's background bitmap: it detaches the drawable callback, recycles the bitmap
     * only before Honeycomb, and clears the background. It then recurses into children and removes
     * them. An ImageView's setImageBitmap content is not its background and is left for
     * reloadImage to replace.
     */
    private void recycleView(View view) {
        BitmapDrawable bimg;

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        bimg = (BitmapDrawable) view.getBackground();
        if (bimg != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                bimg.getBitmap().recycle();
            view.setBackgroundDrawable(null);
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                recycleView(((ViewGroup) view).getChildAt(i));
            ((ViewGroup) view).removeAllViews();
        }
        System.gc();
    }

    /**
     * Switches the canvas to the given tool and shows its icon on the tool button. Every branch
     * re-applies the active recent colour as "#FF" plus the slot's name, so a tool change never
     * keeps a colour from elsewhere.
     */
    private void applyTool(ToolType type) {
        switch (type) {
            case DRAW:
                colouringView.setControlType(ToolType.DRAW);
                toolButton.setImageResource(R.drawable.button_pencil);
                colouringView.setColor(Color.parseColor("#FF" + recentColors[selectedColorIndex]));
                undoButton.setVisibility(View.VISIBLE);
                break;
            case ERASE:
                colouringView.setControlType(ToolType.ERASE);
                toolButton.setImageResource(R.drawable.button_eraser);
                colouringView.setColor(Color.parseColor("#FF" + recentColors[selectedColorIndex]));
                undoButton.setVisibility(View.VISIBLE);
                break;
            case FILL:
                colouringView.setControlType(ToolType.FILL);
                toolButton.setImageResource(R.drawable.button_fill);
                undoButton.setVisibility(View.VISIBLE);
                colouringView.setColor(Color.parseColor("#FF" + recentColors[selectedColorIndex]));
                break;
            case DOTDRAW:
                colouringView.setControlType(ToolType.DOTDRAW);
                toolButton.setImageResource(R.drawable.dotbrush);
                undoButton.setVisibility(View.VISIBLE);
                colouringView.setColor(Color.parseColor("#FF" + recentColors[selectedColorIndex]));
                break;
            case WHITEBOARD_MARKER:
                colouringView.setControlType(ToolType.WHITEBOARD_MARKER);
                toolButton.setImageResource(R.drawable.wm);
                undoButton.setVisibility(View.VISIBLE);
                colouringView.setColor(Color.parseColor("#FF" + recentColors[selectedColorIndex]));
                break;
            case FELTTIP_MARKER:
                colouringView.setControlType(ToolType.FELTTIP_MARKER);
                toolButton.setImageResource(R.drawable.fm);
                undoButton.setVisibility(View.VISIBLE);
                colouringView.setColor(Color.parseColor("#FF" + recentColors[selectedColorIndex]));
                break;
            case AIRBRUSH_MARKER:
                colouringView.setControlType(ToolType.AIRBRUSH_MARKER);
                toolButton.setImageResource(R.drawable.am);
                undoButton.setVisibility(View.VISIBLE);
                colouringView.setColor(Color.parseColor("#FF" + recentColors[selectedColorIndex]));
                break;
            case AIRBRUSH_MARKER_2:
                colouringView.setControlType(ToolType.AIRBRUSH_MARKER_2);
                toolButton.setImageResource(R.drawable.am2);
                undoButton.setVisibility(View.VISIBLE);
                colouringView.setColor(Color.parseColor("#FF" + recentColors[selectedColorIndex]));
                break;
            case FOUNTAINPEN_MARKER:
                colouringView.setControlType(ToolType.FOUNTAINPEN_MARKER);
                toolButton.setImageResource(R.drawable.pm);
                undoButton.setVisibility(View.VISIBLE);
                colouringView.setColor(Color.parseColor("#FF" + recentColors[selectedColorIndex]));
                break;
            case FOUNTAINPEN_MARKER_2:
                colouringView.setControlType(ToolType.FOUNTAINPEN_MARKER_2);
                toolButton.setImageResource(R.drawable.pm2);
                undoButton.setVisibility(View.VISIBLE);
                colouringView.setColor(Color.parseColor("#FF" + recentColors[selectedColorIndex]));
                break;
            // Zoom is the one tool that hides the undo button; every drawing tool shows it again.
            case ZOOM1X:
                colouringView.setControlType(ToolType.ZOOM1X);
                toolButton.setImageResource(R.drawable.zoomselect);
                undoButton.setVisibility(View.GONE);
                colouringView.setColor(Color.parseColor("#FF" + recentColors[selectedColorIndex]));
                break;
        }
    }

    /**
     * Prefixing "#FF" turns the stored hex digits into a fully opaque #AARRGGBB value that
     * parseColor accepts.
     */
    private int readColorValue(int index) throws IOException {
        return Color.parseColor("#FF".concat(readColorName(index)));
    }

    /**
     * Returns null when the asset cannot be opened. decodeStream also returns null for data it
     * cannot decode.
     */
    Bitmap loadAssetBitmap(String assetName) {
        AssetManager assetManager = getAssets();
        InputStream istr = null;
        Bitmap bitmap = null;

        try {
            istr = assetManager.open(assetName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * The merged picture (colour layer below, outline above) is compressed into memory before any
     * file is touched. The folders are then ensured, a previous edit's pair is removed, the bare
     * layer goes to the cache file and the merged bytes to the gallery file. Any exception is
     * stored in saveError for SaveImageTask.
     */
    private void saveDrawing(String targetActivity) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            if (pendingSave > 0 && savedBitmap != null) {
                mergeBitmaps(colouringView.getBitmap(), savedBitmap).compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            } else {
                mergeBitmaps(colouringView.getBitmap(), captureOutline()).compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            }
            Bitmap colouringLayer = colouringView.getBitmap();
            //saving to my gallery & save cache same process
            String galleryPath = Environment.getExternalStorageDirectory() + File.separator + Globals.galleryFolder + File.separator;
            String cachePath = Environment.getExternalStorageDirectory() + File.separator + Globals.cacheFolder + File.separator;
            if (!new File(galleryPath).exists()) {
                new File(galleryPath).mkdirs();
            }
            if (!new File(cachePath).exists()) {
                new File(cachePath).mkdirs();
            }
            // Example with time 12345, pictureIndex 7 and imageName "rose":
            // "IMGCOLORING12345<fileTag>_7_im-namerose" + "im-name_" + ".png". updateImageNames
            // later recognises the fileTag and splits on "im-name" to recover "rose". The gallery
            // and cache files share this name.
            String fileName = "IMGCOLORING" + System.currentTimeMillis() + Globals.fileTag + "_" + pictureIndex + "_im-name" + imageName + "im-name_";
            galleryPath = galleryPath + fileName + ".png";
            Log.e("file_path_before", galleryPath);
            cachePath = cachePath + fileName + ".png";
            // When this canvas came from an earlier save, that save's gallery and cache files are
            // deleted, so the new pair takes their place instead of adding a second copy.
            if (!Globals.editedImagePath.isEmpty()) {
                File oldImage = new File(Globals.editedImagePath);
                File oldCache = new File(Globals.editedCachePath);
                if (oldImage.exists()) {
                    oldImage.delete();
                }
                if (oldCache.exists()) {
                    oldCache.delete();
                }
            }

            File galleryFile = new File(galleryPath);
            File cacheFile = new File(cachePath);
            // The cache copy is the colour layer alone, without the outline. reloadImage decodes
            // it back into the canvas when the picture is reopened for editing.
            saveBitmapToFile(colouringLayer, cacheFile);
            galleryFile.createNewFile();
            FileOutputStream fo = new FileOutputStream(galleryFile);
            fo.write(outputStream.toByteArray());
            fo.close();
            // Asks the media scanner to index the new gallery file so other apps can see it. The
            // completion callback does nothing.
            MediaScannerConnection.scanFile(ColoringBook.this, new String[]
                    {galleryFile.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {

                public void onScanCompleted(String path, Uri uri) {

                }
            });
            // Cleared only after both files are written, so later reloads treat the picture as new
            // rather than as an edit of the files just deleted.
            Globals.editedImagePath = "";
            Globals.editedCachePath = "";
        } catch (Exception e) {
            // SaveImageTask shows its error toast when saveError is set.
            saveError = "" + e;
            System.out.println(e.toString());
        }
    }

    /**
     * Requests the next interstitial. It is called once at setup and again from onAdClosed when
     * closing the ad led to no navigation, so a loaded ad is ready for the next save.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("DEVICETESTJJ").build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Rebuilds the screen for pictureIndex or the edited file. The old fill and bitmaps are
     * dropped, names and ids are resolved, both image views are filled, the canvas is set, and the
     * sound button is configured.
     */
    private void reloadImage() {
        pendingSave = 0;
        // A running fill is cancelled and the static running flag is cleared before the canvas is
        // cleared below.
        if (colouringView.fillTask != null) {
            colouringView.fillTask.cancel(true);
            FillTask.running = false;
        }

        WelcomeActivity.cleanUp();

        recycleView(outlineImage);
        recycleView(upperOutlineImage);
        colouringView.clear();
        savedBitmap = null;

        // Must run before the decodes below, because it sets mapResId and imageResId from the
        // current edit path or index.
        updateImageNames();

        // Edit branch: the canvas is restored from the cached colour layer, decoded as ARGB_8888,
        // and setOutlines is not called. If the cache file is gone, decodeFile returns null and
        // that null is passed to setBitmap.
        if (!Globals.editedImagePath.isEmpty()) {
            Bitmap mapBitmap = decodeSampledResource(getResources(), mapResId, 300, 300);
            Bitmap outlineBitmap = decodeSampledResource(getResources(), imageResId, 300, 300);
            outlineImage.setImageBitmap(mapBitmap);
            upperOutlineImage.setImageBitmap(outlineBitmap);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Config.ARGB_8888;
            Bitmap bmImg = BitmapFactory.decodeFile(Globals.editedCachePath, options);
            colouringView.setBitmap(bmImg);
        } else {
            Bitmap mapBitmap = decodeSampledResource(getResources(), mapResId, 300, 300);
            outlineImage.setImageBitmap(mapBitmap);
            Bitmap outlineBitmap = decodeSampledResource(getResources(), imageResId, 300, 300);
            upperOutlineImage.setImageBitmap(outlineBitmap);
            // Fresh branch: both image views are rendered at screen size and handed to the canvas
            // as template and outline, then the canvas is redrawn.
            colouringView.setOutlines(captureTemplate(), captureOutline(), true);
            colouringView.refresh();
        }

        String soundName = "";
        try {
            // Fresh pictures and this app's own saves (their path contains the fileTag) take the
            // sound from the catalog list; other edit paths use the saved list. If the lookup
            // throws, soundName stays "" and reaches the else branch below, where getIdentifier
            // returns 0 for an unknown name.
            if (Globals.editedImagePath.contains(Globals.fileTag)) {
                soundName = pictureCatalog.getSoundName(pictureIndex);
            } else if (Globals.editedImagePath.isEmpty()) {
                soundName = pictureCatalog.getSoundName(pictureIndex);
            } else {
                soundName = pictureCatalog.getSavedSoundName(pictureIndex);
            }
        } catch (Exception e) {
            Log.e("Exception", "" + e);
        }


        if (soundName.equals("none")) {
            soundEnabled = false;
            soundButton.setVisibility(View.GONE);
            soundResId = -1;
        } else {
            soundEnabled = true;
            soundResId = this.getResources().getIdentifier(soundName, "raw", "com.miritor.mandalacoloringandpaint");
            if (soundVisible)
                soundButton.setVisibility(View.VISIBLE);
        }

        // Remembered as the name of the picture that is now loaded.
        lastImageName = imageName;
    }

    /**
     * Writes the merged image (the same overlay choice as saveDrawing) as PNG data to a fixed file
     * at the storage root, then offers it through a share chooser. The file is overwritten on each
     * share.
     */
    private void shareImage() {
        File file = null;
        try {
            String storagePath = Environment.getExternalStorageDirectory().toString();
            file = new File(storagePath, "ColoringBookImageShared.jpg");
            OutputStream outStream = new FileOutputStream(file);
            if (pendingSave > 0 && savedBitmap != null) {
                mergeBitmaps(colouringView.getBitmap(), savedBitmap).compress(Bitmap.CompressFormat.PNG, 100, outStream);
            } else {
                mergeBitmaps(colouringView.getBitmap(), captureOutline()).compress(Bitmap.CompressFormat.PNG, 100, outStream);
            }
            outStream.flush();
            outStream.close();
        } catch (Exception e) {
            // On any write failure the user gets a toast and no share intent is sent.
            System.out.println(e.toString());
            Toast.makeText(getApplicationContext(), "Error found try again", Toast.LENGTH_LONG).show();
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("plain/text");
        // The second setType replaces the first, so the intent carries "image/png".
        share.setType("image/png");
        Uri uri = null;
        // Above Android M the file is exposed through FileProvider, whose authority must match a
        // provider declared for this package; older versions pass a plain file URI.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            uri = FileProvider.getUriForFile(this, "com.miritor.mandalacoloringandpaint.provider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(android.content.Intent.EXTRA_SUBJECT, "See My Coloring Page!");
        share.putExtra(android.content.Intent.EXTRA_TEXT,
                "Made with: Adult Coloring Books: Mandalas\n\nhttp://play.google.com/store/apps/details?id=com.miritor.mandalacoloringandpaint");
        startActivity(Intent.createChooser(share, "Share your drawing using: "));
    }

    public void OnMenuButtonClick(View v) {
        openOptionsMenu();
    }

    /**
     * Any running fill is cancelled before undo, so undo starts from a stopped canvas.
     */
    public void OnUndoButtonClick(View v) {
        if (colouringView.fillTask != null) {
            colouringView.fillTask.cancel(true);
            FillTask.running = false;
        }

        colouringView.undo();
    }

    /**
     * Creates the interstitial and starts loading it. Its close callback forwards to the
     * activity's onAdClosed, which decides whether to navigate or to load another ad.
     */
    public void setupInterstitial() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdClosed() {
                ColoringBook.this.onAdClosed();
            }
        });
        loadInterstitialAd();
    }

    @Override
    public void setPencilSizeAndTool(float pencilSize, ToolType type) {
        colouringView.setPencilSize(pencilSize);
        applyTool(type);
    }

    @Override
    public void onMenuAction(String command) {
        if (command == "New Image") {
            showDialog(2);
        } else if (command == "Restart Current Image") {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    upperOutlineImage.setVisibility(View.VISIBLE);
                    outlineImage.setVisibility(View.VISIBLE);
                    if (colouringView.fillTask != null) {
                        colouringView.fillTask.cancel(true);
                        FillTask.running = false;
                        colouringView.refresh();
                    }
                    // Clearing the edit paths makes reloadImage start from the blank template
                    // instead of the cached layer.
                    savedBitmap = null;
                    Globals.editedImagePath = "";
                    Globals.editedCachePath = "";
                    outlineImage.setImageBitmap(null);
                    upperOutlineImage.setImageBitmap(null);
                    colouringView.setBitmap(null);
                    colouringView.clear();
                    // The index is recomputed from the name because, for edits, it may index the
                    // saved list. With the edit path cleared, updateImageNames reads the catalog
                    // by this index.
                    pictureIndex = pictureCatalog.getIndex(imageName);
                    reloadImage();
                    Globals.nextActivity = "";
                }
            });
        } else if (command == "More Coloring Books") {
            Uri uri = Uri.parse(getString(R.string.url_link_2));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(this, "Not any browser found to parse url", Toast.LENGTH_SHORT).show();
            }
        } else if (command == "Show Gallery") {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setMessage("Do you want to save this drawing?");
            dlgAlert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Set before the save starts; SaveImageTask then targets GridActivity.
                    Globals.galleryCaller = "ColoringBookGallery";
                    System.gc();
                    new SaveImageTask(ColoringBook.this, "GridActivity").execute();
                }
            });

            dlgAlert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The "No" path discards the drawing without saving, releases the canvas and
                    // image bitmaps, and switches screens immediately with no ad.
                    Globals.nextActivity = "";
                    Globals.editedImagePath = "";
                    Globals.editedCachePath = "";
                    savedBitmap = null;
                    outlineImage.setImageBitmap(null);
                    upperOutlineImage.setImageBitmap(null);
                    colouringView.setOutlines(null, null, false);
                    colouringView.setBitmap(null);
                    colouringView.clear();
                    Globals.galleryCaller = "ColoringBookGallery";
                    System.gc();
                    Intent intent = new Intent(ColoringBook.this, GridActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                }
            });
            Dialog dlg = dlgAlert.create();
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.show();
        }
    }

    /**
     * Resolves imageName from one of three sources: the catalog by index when nothing is being
     * edited; the file name when the edit path contains the fileTag, which also remaps
     * pictureIndex; otherwise the saved list by index. It then resolves both drawable ids from
     * that name.
     */
    public void updateImageNames() {
        if (Globals.editedImagePath.isEmpty()) {
            imageName = pictureCatalog.getImageName(pictureIndex);
        } else if (Globals.editedImagePath.contains(Globals.fileTag)) {
            Log.e("file_path_after", Globals.editedImagePath);
            // Example: ".../IMGCOLORING12345<fileTag>_7_im-namerose" + "im-name_.png" split on
            // "im-name" gives three parts, and part 1 is "rose".
            imageName = Globals.editedImagePath.split("im-name")[1];
            pictureIndex = pictureCatalog.getIndex(imageName);
        } else {
            imageName = pictureCatalog.getSavedImageName(pictureIndex);
        }
        // image name to map
        mapResId = this.getResources().getIdentifier(imageName + "_map", "drawable", "com.miritor.mandalacoloringandpaint");
        // image name to normal
        imageResId = this.getResources().getIdentifier(imageName, "drawable", "com.miritor.mandalacoloringandpaint");
    }

    @Override
    public void onShareAction(String command) {
        if (command.equals(getString(R.string.share))) {
            shareImage();
        } else if (command.equals(getString(R.string.more_apps))) {
            Uri uri = Uri.parse(getResources().getString(R.string.more_appsLink));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(this, "Not any browser found to parse url", Toast.LENGTH_SHORT).show();
            }
        } else if (command.equals(getString(R.string.link_3))) {
            Uri uri = Uri.parse(getString(R.string.url_link_3));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(this, "Not any browser found to parse url", Toast.LENGTH_SHORT).show();
            }
        } else if (command.equals(getString(R.string.link_4))) {
            Uri uri = Uri.parse(getString(R.string.url_link_4));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(this, "Not any browser found to parse url", Toast.LENGTH_SHORT).show();
            }
        } else if (command.equals(getString(R.string.about_page))) {
            new AboutDialog(this).show();
        }
    }

    /**
     * Renders outlineImage into a new screen-sized bitmap in the canvas view's bitmap config. The
     * result has screen dimensions whatever the view's own size.
     */
    Bitmap captureTemplate() {
        Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenHeight, ColouringBookView.BITMAP_CONFIG);
        Canvas c = new Canvas(bitmap);
        outlineImage.draw(c);
        return bitmap;
    }

    /**
     * Same as captureTemplate, but for the outline view. The result is the overlay for save and
     * share and the outline passed to the canvas.
     */
    Bitmap captureOutline() {
        Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenHeight, ColouringBookView.BITMAP_CONFIG);
        Canvas c = new Canvas(bitmap);
        upperOutlineImage.draw(c);
        return bitmap;
    }

    public void onAdClosed() {
        // While a save is still running, closing the ad puts up the progress dialog and clears
        // adShown, so onPostExecute takes the dialog down and navigates. Once the save has
        // finished, this branch does the navigation that onPostExecute skipped because adShown
        // was true.
        if (saving) {
            adShown = false;
            // If the save has already failed, no dialog is shown; onPostExecute then shows the
            // error toast.
            if (saveError.isEmpty()) {
                saveDialog = new ProgressDialog(this);
                saveDialog.setMessage("Saving image...");
                saveDialog.setCancelable(false);
                saveDialog.show();
            }
        } else {
            adShown = false;
            // nextActivity is set by onPostExecute only after a successful save. navigationHandled
            // records that navigation happened here. Both targets release the canvas and view
            // bitmaps before leaving, and the welcome target also drops the edit paths.
            if (Globals.nextActivity.equalsIgnoreCase("GridActivity")) {
                Globals.navigationHandled = true;
                colouringView.clear();
                colouringView.setBitmap(null);
                savedBitmap = null;
                outlineImage.setImageBitmap(null);
                upperOutlineImage.setImageBitmap(null);
                colouringView.setOutlines(null, null, false);
                Globals.nextActivity = "";
                startActivity(new Intent(this, GridActivity.class));
                finish();
                overridePendingTransition(0, 0);
            } else if (Globals.nextActivity.equalsIgnoreCase("WelcomeActivity")) {
                Globals.navigationHandled = true;
                colouringView.clear();
                colouringView.setBitmap(null);
                Globals.nextActivity = "";
                Globals.editedImagePath = "";
                Globals.editedCachePath = "";
                savedBitmap = null;
                outlineImage.setImageBitmap(null);
                upperOutlineImage.setImageBitmap(null);
                colouringView.setOutlines(null, null, false);
                startActivity(new Intent(this, WelcomeActivity.class));
                finish();
                overridePendingTransition(0, 0);
            } else {
                // The ad closed with nowhere to go, so a fresh ad is loaded for the next save.
                loadInterstitialAd();
            }
        }
    }

    /**
     * Closes the loading dialog if it is up, stops any fill, clears the canvas and image views,
     * then rebuilds through reloadImage. onCreate calls it after a delay.
     */
    public void resetDrawing() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        upperOutlineImage.setVisibility(View.VISIBLE);
        outlineImage.setVisibility(View.VISIBLE);
        if (colouringView.fillTask != null) {
            colouringView.fillTask.cancel(true);
            FillTask.running = false;
            colouringView.refresh();
        }

        savedBitmap = null;
        outlineImage.setImageBitmap(null);
        upperOutlineImage.setImageBitmap(null);
        colouringView.setBitmap(null);
        colouringView.clear();

        reloadImage();
    }

    /**
     * Loads the banner from the layout. Its request carries test device ids.
     */
    public void loadBanner() {
        adView = findViewById(R.id.mainAdMob);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("DEVICETESTID").build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onBackPressed() {
        // Confirming leaves without saving: the edit paths and bitmaps are cleared and
        // WelcomeActivity starts. "No" just closes the dialog.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Exit?")
                .setMessage("Are you sure you want to exit?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Globals.nextActivity = "WelcomeActivity";
                        Globals.nextActivity = "";
                        Globals.editedImagePath = "";
                        Globals.editedCachePath = "";
                        savedBitmap = null;
                        outlineImage.setImageBitmap(null);
                        upperOutlineImage.setImageBitmap(null);
                        colouringView.setOutlines(null, null, false);
                        colouringView.setBitmap(null);
                        colouringView.clear();
                        startActivity(new Intent(ColoringBook.this, WelcomeActivity.class));
                        finish();
                        overridePendingTransition(0, 0);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature must come before setContentView, which is why the window setup
        // precedes the layout.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.main);
        // Reset so the first save can navigate; SaveImageTask resets it again before each save.
        Globals.navigationHandled = false;
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        WelcomeActivity.cleanUp();
        // Screen size in pixels sizes the toolbar and the capture bitmaps.
        display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        // The tool is forced to DRAW and stored with ZoomFlag true, overriding whatever the
        // dialogs stored last time. The old value is only logged.
        prefs = getSharedPreferences("PenEditorDialogSharePref", ToolDialog.PREFS_MODE);
        prefsEditor = prefs.edit();

        colouringView = findViewById(R.id.template);
        saveButton = findViewById(R.id.save_button);
        ImageButton starButton;
        ImageButton colorButtons[] = new ImageButton[5];
        ImageButton paletteButton;
        ImageButton menuButton;
        RelativeLayout topMenu;
        RelativeLayout bottomBar;

        recentColors = new String[5];

        pictureCatalog = new PictureCatalog(this);

        // The default picture's sound name at index 1 sets up the sound button here. reloadImage
        // below sets it up again for the picture actually opened.
        final String[] picture = pictureCatalog.getDefaultPicture();
        panelState = 2;
        lastImageName = picture[0];

        outlineImage = findViewById(R.id.outline);
        upperOutlineImage = findViewById(R.id.outline_upper);

        loadBanner();
        setupInterstitial();

        final AsyncPlayer player = new AsyncPlayer("sound");
        mainLayout = findViewById(R.id.mainLayout);
        mainLayout.setDrawingCacheEnabled(false);
        colorsLayout = findViewById(R.id.colorsLayout);
        colorsLayout.setDrawingCacheEnabled(false);

        colorButtons[0] = findViewById(R.id.colorBtn1);
        colorButtons[1] = findViewById(R.id.colorBtn2);
        colorButtons[2] = findViewById(R.id.colorBtn3);
        colorButtons[3] = findViewById(R.id.colorBtn4);
        colorButtons[4] = findViewById(R.id.colorBtn5);
        toolButton = findViewById(R.id.toolBtn);
        starButton = findViewById(R.id.starBtn);
        paletteButton = findViewById(R.id.paletteBtn);
        menuButton = findViewById(R.id.menuBtn);
        undoButton = findViewById(R.id.undoBtn);
        topMenu = findViewById(R.id.mainTopMenu);
        soundButton = findViewById(R.id.soundBtn);
        bottomBar = findViewById(R.id.bottomBar);

        if (picture[1].equals("none")) {
            soundEnabled = false;
            soundResId = -1;
            soundButton.setVisibility(View.GONE);
        } else {
            soundEnabled = true;
            soundResId = this.getResources().getIdentifier(picture[1], "raw", "com.miritor.mandalacoloringandpaint");
            soundButton.setVisibility(View.VISIBLE);
        }

        // Example on a 1080x1920 screen: top menu 192 px high, bottom bar 154 px high, and the
        // tool, palette and colour buttons 135 px square (width / 8).
        topMenu.setMinimumHeight(screenHeight / 10);
        topMenu.getLayoutParams().height = screenHeight / 10;
        bottomBar.getLayoutParams().height = screenWidth / 7;

        mainLayout.setDrawingCacheEnabled(true);
        outlineImage.getLayoutParams().width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        outlineImage.getLayoutParams().height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        upperOutlineImage.getLayoutParams().width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        upperOutlineImage.getLayoutParams().height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;

        Log.d(TAG, "CONTROL_TYPE : " + prefs.getString("ControlType", ""));
        currentTool = ToolType.DRAW;
        prefsEditor.putString("ControlType", currentTool.toString());
        prefsEditor.putBoolean("ZoomFlag", true);
        prefsEditor.commit();

        colouringView.setControlType(currentTool);

        System.gc();

        Bundle extras = getIntent().getExtras();

        // The launching intent must carry extras; getInt gives 0 when the key is missing. A
        // negative index selects the catalog's default picture.
        pictureIndex = extras.getInt("PictureIndex");

        if (pictureIndex < 0) {
            pictureIndex = pictureCatalog.getDefaultIndex();
        }

        // A failed first load is only logged, and the screen still opens.
        try {
            reloadImage();
        } catch (Exception e) {
            Log.d("Except", "" + e);
        }

        mainLayout.setVisibility(View.VISIBLE);
        colorsLayout.setVisibility(View.GONE);
        final GridView colorGrid = findViewById(R.id.colorView);
        colorGrid.setAdapter(new ColorAdapter(this));
        // Picking from the grid applies that colour, returns to the main layout and pushes the
        // colour into slot 0 of the recent bar.
        colorGrid.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    colouringView.setColor(readColorValue(position));
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                adView.setVisibility(View.VISIBLE);
                colorsLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
                panelState = 1;

                // Shifts the slots right and drops the oldest. Example: [A,B,C,D,E] picking F
                // gives [F,A,B,C,D]. Slots 1 to 4 are reloaded with their plain images, so any
                // earlier highlight is removed.
                for (int i = 4; i > 0; i--) {
                    recentColors[i] = recentColors[i - 1];
                    colorButtons[i].setImageBitmap(loadAssetBitmap(recentColors[i] + ".png"));
                }

                // Slot 0 gets the "_on" image and becomes the selection, matching the colour
                // already applied above.
                try {
                    colorButtons[0].setImageBitmap(loadColorAsset(position, "_on"));
                    recentColors[0] = readColorName(position);
                } catch (IOException e) {
                }

                selectedColorIndex = 0;
            }
        });

        outlineImage.bringToFront();
        upperOutlineImage.bringToFront();
        starButton.bringToFront();
        soundButton.bringToFront();
        toolButton.bringToFront();
        toolButton.getLayoutParams().height = screenWidth / 8;
        toolButton.getLayoutParams().width = screenWidth / 8;
        bottomBar.bringToFront();
        paletteButton.bringToFront();
        paletteButton.getLayoutParams().height = screenWidth / 8;
        paletteButton.getLayoutParams().width = screenWidth / 8;

        // The bar starts with the first five lines of colors_order, in file order.
        for (int i = 0; i < 5; i++) {
            colorButtons[i].getLayoutParams().width = screenWidth / 8;
            colorButtons[i].getLayoutParams().height = screenWidth / 8;
            colorButtons[i].bringToFront();
            try {
                colorButtons[i].setImageBitmap(loadColorAsset(i, ""));
                recentColors[i] = readColorName(i);
            } catch (IOException e) {
            }
        }

        // Slot 0 is highlighted to match selectedColorIndex 0.
        try {
            colorButtons[0].setImageBitmap(loadColorAsset(0, "_on"));
        } catch (IOException e) {

        }

        colouringView.setColoringBook(this);

        // The grid replaces the main layout and hides the banner; panelState 3 lets back close it.
        paletteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                adView.setVisibility(View.GONE);
                colorsLayout.setVisibility(View.VISIBLE);
                mainLayout.setVisibility(View.GONE);
                colorsLayout.bringToFront();
                colorGrid.bringToFront();
                panelState = 3;
            }
        });

        starButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PenSettingsDialog dialog = new PenSettingsDialog(ColoringBook.this);
                dialog.show();
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MenuDialog dialog = new MenuDialog(ColoringBook.this);
                dialog.show();
            }
        });

        soundButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // -1 means the picture has no sound; otherwise the raw resource is played through
                // a resource URI built from its id.
                if (soundResId != -1) {
                    player.play(view.getContext(), Uri.parse("android.resource://com.miritor.mandalacoloringandpaint/" + soundResId), false, AudioManager.STREAM_MUSIC);
                }
            }
        });

        toolButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ToolDialog dialog = new ToolDialog(ColoringBook.this);
                dialog.show();
            }
        });

        // Saves and then goes to WelcomeActivity, possibly showing the interstitial first.
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new SaveImageTask(ColoringBook.this, "WelcomeActivity").execute();
            }
        });

        // Each slot handler restores the old slot's plain image, selects its own slot, shows that
        // slot's "_on" image and applies its colour. Handlers 1 to 4 follow the same pattern.
        colorButtons[0].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                colorButtons[selectedColorIndex].setImageBitmap(loadAssetBitmap(recentColors[selectedColorIndex] + ".png"));
                selectedColorIndex = 0;
                colorButtons[selectedColorIndex].setImageBitmap(loadAssetBitmap(recentColors[selectedColorIndex] + "_on.png"));
                colouringView.setColor(Color.parseColor("#FF" + recentColors[selectedColorIndex]));
            }
        });

        colorButtons[1].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                colorButtons[selectedColorIndex].setImageBitmap(loadAssetBitmap(recentColors[selectedColorIndex] + ".png"));
                selectedColorIndex = 1;
                colorButtons[selectedColorIndex].setImageBitmap(loadAssetBitmap(recentColors[selectedColorIndex] + "_on.png"));
                colouringView.setColor(Color.parseColor("#FF" + recentColors[selectedColorIndex]));
            }
        });

        colorButtons[2].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                colorButtons[selectedColorIndex].setImageBitmap(loadAssetBitmap(recentColors[selectedColorIndex] + ".png"));
                selectedColorIndex = 2;
                colorButtons[selectedColorIndex].setImageBitmap(loadAssetBitmap(recentColors[selectedColorIndex] + "_on.png"));
                colouringView.setColor(Color.parseColor("#FF" + recentColors[selectedColorIndex]));
            }
        });

        colorButtons[3].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                colorButtons[selectedColorIndex].setImageBitmap(loadAssetBitmap(recentColors[selectedColorIndex] + ".png"));
                selectedColorIndex = 3;
                colorButtons[selectedColorIndex].setImageBitmap(loadAssetBitmap(recentColors[selectedColorIndex] + "_on.png"));
                colouringView.setColor(Color.parseColor("#FF" + recentColors[selectedColorIndex]));
            }
        });

        colorButtons[4].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                colorButtons[selectedColorIndex].setImageBitmap(loadAssetBitmap(recentColors[selectedColorIndex] + ".png"));
                selectedColorIndex = 4;
                colorButtons[selectedColorIndex].setImageBitmap(loadAssetBitmap(recentColors[selectedColorIndex] + "_on.png"));
                colouringView.setColor(Color.parseColor("#FF" + recentColors[selectedColorIndex]));
            }
        });

        // Runs after recentColors is filled, because applyTool parses the active slot's name.
        applyTool(currentTool);

        // Only for fresh pictures on versions above Lollipop: a non-cancellable loading dialog is
        // shown and the drawing is rebuilt through resetDrawing after two seconds.
        if (Globals.editedImagePath.isEmpty() && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage("Loading image...");
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The wait runs on a worker thread; resetDrawing touches views, so it is
                        // posted back to the UI thread.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetDrawing();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Dialogs for the showDialog API, which creates each id once and reuses it. Id 1 offers pencil
     * sizes 5, 10 and 15; id 2 is the picture picker. Any other id returns null.
     */
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = null;

        switch (id) {
            case 1: {
                final CharSequence[] items = {"THIN", "NORMAL", "THICK"};
                builder = new AlertDialog.Builder(this);
                builder.setTitle("Pencil Size");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (items[item] == "THIN") {
                            colouringView.setPencilSize(5.0f);
                        } else if (items[item] == "NORMAL") {
                            colouringView.setPencilSize(10.0f);
                        } else if (items[item] == "THICK") {
                            colouringView.setPencilSize(15.0f);
                        }
                    }
                });
                return builder.create();
            }
            case 2: {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View selectLayout = inflater.inflate(R.layout.image_select_layout, null);
                final GridView gridview = selectLayout.findViewById(R.id.select_gridview);
                final Dialog pictureDialog = new Dialog(this);
                pictureDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                pictureDialog.setContentView(gridview);
                // The grid is backed by a new catalog, so a tapped position is a catalog index and
                // becomes pictureIndex.
                gridview.setAdapter(new PictureCatalog(this));

                gridview.setOnItemClickListener(new GridView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        pictureDialog.dismiss();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                upperOutlineImage.setVisibility(View.VISIBLE);
                                outlineImage.setVisibility(View.VISIBLE);
                                pictureIndex = position;
                                outlineImage.setImageBitmap(null);
                                upperOutlineImage.setImageBitmap(null);
                                colouringView.setBitmap(null);
                                // Clearing the edit paths makes reloadImage load the chosen
                                // template rather than a cached edit.
                                Globals.editedImagePath = "";
                                Globals.editedCachePath = "";
                                reloadImage();
                                Globals.nextActivity = "";
                            }
                        });
                    }
                });
                return pictureDialog;
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        System.out.println("call on destroy");
        // The banner is destroyed before the activity goes away.
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = false;

        // Back while the colour grid is open only closes the grid; every other key goes to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (panelState == 3)) {
            adView.setVisibility(View.VISIBLE);
            colorsLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            panelState = 1;
            isHandled = true;
        } else {
            isHandled = super.onKeyDown(keyCode, event);
        }

        return isHandled;
    }

    @Override
    protected void onPause() {
        System.out.println("Call on pause");
        // The banner is paused and resumed with the activity.
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        System.out.println("call on resume");
        super.onResume();
        adView.resume();
    }

    @Override
    @Deprecated
    public Object onRetainNonConfigurationInstance() {
        return colouringView;
    }

    /**
     * Runs one save. onPreExecute on the UI thread shows the interstitial or a progress dialog,
     * doInBackground calls saveDrawing on a worker thread, and onPostExecute navigates. If the ad
     * is still up when the save ends, navigation waits for onAdClosed; if the ad closed first,
     * onPostExecute navigates itself.
     */
    public class SaveImageTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String targetActivity;

        /**
         * target is "GridActivity" or "WelcomeActivity", matched case-insensitively in
         * onPostExecute and onAdClosed.
         */
        public SaveImageTask(Context c, String target) {
            context = c;
            targetActivity = target;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            saving = true;
            saveError = "";
            Globals.navigationHandled = false;
            // A loaded ad takes the place of the progress dialog; onAdClosed may put the dialog up
            // later.
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
                adShown = true;
            } else {
                adShown = false;
                saveDialog = new ProgressDialog(context);
                saveDialog.setMessage("Saving image to ''My Gallery'', please wait...");
                saveDialog.setCancelable(false);
                saveDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                saving = false;
                // Dismisses whichever progress dialog is up, whether from onPreExecute or from
                // onAdClosed.
                if (saveDialog != null && saveDialog.isShowing()) {
                    saveDialog.dismiss();
                }
                if (saveError.isEmpty()) {
                    // Recorded even while the ad is showing, so onAdClosed knows where to go.
                    Globals.nextActivity = targetActivity;
                    // Navigates here only when no ad is covering the screen and onAdClosed has not
                    // already navigated.
                    if (!adShown && !Globals.navigationHandled) {
                        if (Globals.nextActivity.equalsIgnoreCase("GridActivity")) {
                            Intent intent = new Intent(ColoringBook.this, GridActivity.class);
                            startActivity(intent);
                            finish();
                            overridePendingTransition(0, 0);
                            colouringView.clear();
                            colouringView.setBitmap(null);
                            savedBitmap = null;
                            outlineImage.setImageBitmap(null);
                            upperOutlineImage.setImageBitmap(null);
                            colouringView.setOutlines(null, null, false);
                        } else if (Globals.nextActivity.equalsIgnoreCase("WelcomeActivity")) {
                            Intent intent = new Intent(ColoringBook.this, WelcomeActivity.class);
                            startActivity(intent);
                            finish();
                            overridePendingTransition(0, 0);
                            Globals.editedImagePath = "";
                            Globals.editedCachePath = "";
                            colouringView.clear();
                            colouringView.setBitmap(null);
                            savedBitmap = null;
                            outlineImage.setImageBitmap(null);
                            upperOutlineImage.setImageBitmap(null);
                            colouringView.setOutlines(null, null, false);
                        }
                    }
                } else {
                    // A failed save stays on this screen with a toast.
                    Toast.makeText(getApplicationContext(), "Error found try again", Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {

            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                saveError = "";
                saveDrawing(targetActivity);
            } catch (Exception e) {
                saveError = "" + e;
            }
            return null;
        }
    }
}
