/*
 * Builds a yes/no popup entirely in code: the constructor stacks a message text above a row of two
 * buttons and makes that column the content view. Subclasses supply the yes action, and callers
 * fill the text through setMessage.
 */
package de.evlator.ui.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A popup with a message and the buttons "Nein" and "Ja". "Ja" calls {@link #onYesPressed()},
 * both close the dialog.
 */
public abstract class YesNoDialog extends PopupDialog {

    private final TextView aMessage;

    public YesNoDialog(Context context, int theme) {
        super(context, theme);

        final Context ctx = getContext();
        // Converts 16 dp to whole pixels, rounding to nearest; density 1.5 gives (int) (24 + 0.5)
        // = 24 px.
        final int pad = (int) (16f * ctx.getResources().getDisplayMetrics().density + 0.5f);

        final LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        // Bottom padding is half the others, so at density 1.5 it is 12 px against 24.
        root.setPadding(pad, pad, pad, pad / 2);

        aMessage = new TextView(ctx);
        aMessage.setPadding(0, 0, 0, pad);
        root.addView(aMessage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final LinearLayout buttons = new LinearLayout(ctx);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // END puts the buttons at the trailing edge, which is the left side in right-to-left
        // layouts.
        buttons.setGravity(Gravity.END);

        final Button no = new Button(ctx);
        no.setText("Nein");
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        buttons.addView(no);

        final Button yes = new Button(ctx);
        yes.setText("Ja");
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onYesPressed();
                dismiss();
            }
        });
        buttons.addView(yes);

        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    /**
     * Takes a string resource id; until called, the message text is empty.
     */
    public void setMessage(int resId) {
        aMessage.setText(resId);
    }

    /**
     * Called when "Ja" is pressed, before the dialog closes.
     */
    public abstract void onYesPressed();
}
