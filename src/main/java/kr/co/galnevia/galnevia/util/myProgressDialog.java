/*
 * Builds and shows a title-less dialog with an indeterminate spinner beside the message, laid out
 * in code without XML. The static show() takes the same arguments as ProgressDialog.show and
 * applies cancelable and the cancel listener before showing. The spinner is always indeterminate
 * and the window never has a title, whatever is passed.
 */
package kr.co.galnevia.galnevia.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner dialog with a message, shown like ProgressDialog.show.
 */
public class myProgressDialog extends Dialog {

    public myProgressDialog(Context context) {
        super(context);
    }

    public static myProgressDialog show(Context context, CharSequence title, CharSequence message,
                                        boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        myProgressDialog dialog = new myProgressDialog(context);
        // requestWindowFeature has to come before setContentView, or the dialog throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        // These paddings are raw pixels, so the spacing shrinks on denser screens.
        layout.setPadding(40, 40, 40, 40);
        ProgressBar bar = new ProgressBar(context);
        bar.setIndeterminate(true);
        layout.addView(bar);
        TextView text = new TextView(context);
        text.setText(message);
        text.setPadding(30, 0, 0, 0);
        layout.addView(text);
        dialog.setContentView(layout);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
