/*
 * Shows one row of four tool buttons. A tap passes the chosen tool, with the pen size saved by
 * PenSettingsDialog, to the ColoringBook listener, stores the tool's name in the shared
 * preferences and closes the dialog. Choosing DRAW then asks ColoringBook to show its dialog 1.
 */
package com.miritor.mandalacoloringandpaint;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.miritor.mandalacoloringandpaint.ColouringBookView.ToolType;

/**
 * Chooses the tool: pencil, eraser, fill or zoom.
 */
public class ToolDialog extends Dialog {
    /**
     * Shared with PenSettingsDialog, which opens the same preferences file with it.
     */
    public static final int PREFS_MODE = Context.MODE_PRIVATE;

    public interface ToolListener {
        void setPencilSizeAndTool(float pencilSize, ToolType type);
    }

    /**
     * TOOLS and ICONS are parallel arrays, so the button at index i shows ICONS[i] and selects
     * TOOLS[i].
     */
    private static final ToolType[] TOOLS = {ToolType.DRAW, ToolType.ERASE, ToolType.FILL, ToolType.ZOOM1X};
    private static final int[] ICONS = {R.drawable.button_pencil, R.drawable.button_eraser, R.drawable.button_fill, R.drawable.zoomselect};

    public ToolDialog(final ColoringBook coloringBook) {
        super(coloringBook);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final ToolListener listener = coloringBook;
        final SharedPreferences prefs = coloringBook.getSharedPreferences("PenEditorDialogSharePref", PREFS_MODE);
        LinearLayout row = new LinearLayout(coloringBook);
        for (int i = 0; i < TOOLS.length; i++) {
            final ToolType tool = TOOLS[i];
            ImageButton button = new ImageButton(coloringBook);
            button.setImageResource(ICONS[i]);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The size is the one last chosen in PenSettingsDialog.
                    listener.setPencilSizeAndTool(prefs.getFloat("PencilSize", 10.0f), tool);
                    // Stored as the enum constant's name, e.g. "FILL", which ToolType.valueOf
                    // turns back into the tool.
                    prefs.edit().putString("ControlType", tool.toString()).commit();
                    dismiss();
                    // showDialog runs after dismiss, so the next dialog takes this one's place on
                    // screen.
                    if (tool == ToolType.DRAW)
                        coloringBook.showDialog(1);
                }
            });
            row.addView(button);
        }
        setContentView(row);
    }
}
