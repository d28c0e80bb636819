package de.evlator.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * A dialog without a title bar; its content view and theme make up the whole popup.
 */
public class PopupDialog extends Dialog {

    public PopupDialog(Context context, int theme) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
