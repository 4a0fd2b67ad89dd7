/*
 * Shows a size slider above a three-column grid of pen buttons. Tapping a pen reads the slider,
 * saves the size in the preferences that ToolDialog also reads, passes size and pen to the
 * ColoringBook listener and closes the dialog. Moving the slider alone saves nothing; the size is
 * kept only when a pen is chosen.
 */
package com.miritor.mandalacoloringandpaint;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.miritor.mandalacoloringandpaint.ColouringBookView.ToolType;

/**
 * Chooses the pen kind and its size.
 */
public class PenSettingsDialog extends Dialog {
    public interface PenListener {
        void setPencilSizeAndTool(float pencilSize, ToolType type);
    }

    /**
     * PENS and ICONS are parallel arrays: the button at index i shows ICONS[i] and selects
     * PENS[i], so both must keep the same length and order.
     */
    private static final ToolType[] PENS = {ToolType.DOTDRAW, ToolType.WHITEBOARD_MARKER, ToolType.FELTTIP_MARKER,
            ToolType.AIRBRUSH_MARKER, ToolType.AIRBRUSH_MARKER_2, ToolType.FOUNTAINPEN_MARKER, ToolType.FOUNTAINPEN_MARKER_2};
    private static final int[] ICONS = {R.drawable.dotbrush, R.drawable.wm, R.drawable.fm, R.drawable.am, R.drawable.am2,
            R.drawable.pm, R.drawable.pm2};

    public PenSettingsDialog(ColoringBook coloringBook) {
        super(coloringBook);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final PenListener listener = coloringBook;
        // Same file and key as ToolDialog, so a tool chosen later reuses the size saved here.
        final SharedPreferences prefs = coloringBook.getSharedPreferences("PenEditorDialogSharePref", ToolDialog.PREFS_MODE);
        LinearLayout layout = new LinearLayout(coloringBook);
        layout.setOrientation(LinearLayout.VERTICAL);
        final SeekBar size = new SeekBar(coloringBook);
        // The slider runs from 0 to 40; the stored float is cut to an int for it, and a missing
        // value starts it at 10.
        size.setMax(40);
        size.setProgress((int) prefs.getFloat("PencilSize", 10.0f));
        layout.addView(size);
        GridLayout pens = new GridLayout(coloringBook);
        pens.setColumnCount(3);
        for (int i = 0; i < PENS.length; i++) {
            final ToolType pen = PENS[i];
            ImageButton button = new ImageButton(coloringBook);
            button.setImageResource(ICONS[i]);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Zero is raised to 1 so a pen never has zero width: progress 0 stores and
                    // applies 1.0, progress 25 gives 25.0.
                    float pencilSize = Math.max(1, size.getProgress());
                    // commit writes before the listener runs, so a read that follows sees the new
                    // size.
                    prefs.edit().putFloat("PencilSize", pencilSize).commit();
                    listener.setPencilSizeAndTool(pencilSize, pen);
                    dismiss();
                }
            });
            pens.addView(button);
        }
        layout.addView(pens);
        setContentView(layout);
    }
}
