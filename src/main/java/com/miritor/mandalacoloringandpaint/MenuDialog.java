/*
 * Builds a title-less list dialog from two arrays, fixed command strings first and string
 * resources after, and routes a tap by position. The first COMMANDS.length entries go to
 * onMenuAction and the rest to onShareAction, each with the entry's text. The owning ColoringBook
 * is the listener, so it has to implement MenuListener.
 */
package com.miritor.mandalacoloringandpaint;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The colouring screen's menu: picture commands for onMenuAction, then share and link entries for
 * onShareAction.
 */
public class MenuDialog extends Dialog {
    public interface MenuListener {
        void onMenuAction(String command);

        void onShareAction(String command);
    }

    // onMenuAction compares the commands by reference, so these very literals are handed on.
    private static final String[] COMMANDS = {"New Image", "Restart Current Image", "More Coloring Books", "Show Gallery"};
    /**
     * Resolved to text in the constructor, so onShareAction receives the localized string, not the
     * resource id.
     */
    private static final int[] SHARE_COMMANDS = {R.string.share, R.string.more_apps, R.string.link_3, R.string.link_4, R.string.about_page};

    public MenuDialog(ColoringBook coloringBook) {
        super(coloringBook);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final MenuListener listener = coloringBook;
        // Positions 0 to 3 are the commands; 4 to 8 are share, more apps, the two links and about,
        // in that order.
        final String[] items = new String[COMMANDS.length + SHARE_COMMANDS.length];
        System.arraycopy(COMMANDS, 0, items, 0, COMMANDS.length);
        for (int i = 0; i < SHARE_COMMANDS.length; i++)
            items[COMMANDS.length + i] = coloringBook.getString(SHARE_COMMANDS[i]);
        ListView list = new ListView(coloringBook);
        list.setAdapter(new ArrayAdapter<String>(coloringBook, android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The menu is dismissed before the callback runs, whatever dialog or screen the
                // chosen action opens.
                dismiss();
                if (position < COMMANDS.length)
                    listener.onMenuAction(items[position]);
                else
                    listener.onShareAction(items[position]);
            }
        });
        setContentView(list);
    }
}
