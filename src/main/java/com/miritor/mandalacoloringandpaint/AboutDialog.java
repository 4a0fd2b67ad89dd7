/*
 * An alert dialog built entirely in its constructor from string resources; the positive button
 * gets a null listener, so tapping it only dismisses the dialog.
 */
package com.miritor.mandalacoloringandpaint;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's about text, with a button that closes it.
 */
public class AboutDialog extends AlertDialog {
    public AboutDialog(Context context) {
        super(context);
        setTitle(R.string.about_page);
        setMessage(context.getString(R.string.about_text));
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (OnClickListener) null);
    }
}
