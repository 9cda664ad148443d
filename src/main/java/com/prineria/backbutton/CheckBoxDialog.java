/*
 * Builds an AlertDialog whose body is a message with an optional checkbox, and reports which
 * button was pressed along with the checkbox state through CheckBoxDialogListener. A resource id
 * of -1 leaves out the title, the checkbox or the matching button. Nothing appears until show is
 * called.
 */
package com.prineria.backbutton;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class CheckBoxDialog {
    interface CheckBoxDialogListener {
        /**
         * ok is true for the positive button and false for the negative one; checked is the
         * checkbox state at the moment of the press.
         */
        void onResult(boolean ok, boolean checked);
    }

    private CheckBoxDialogListener listener;
    private Context context;

    private AlertDialog.Builder dialogBuilder;

    /**
     * Resolves the message resource to a string and delegates to the string constructor.
     */
    public CheckBoxDialog(Context context, CheckBoxDialogListener listener, int titleId, int messageId, int checkMsgId, int positiveTextId, int negativeTextId, boolean highlight) {
        this(context, listener, titleId, context.getResources().getString(messageId), checkMsgId, positiveTextId, negativeTextId, highlight);
    }

    public CheckBoxDialog(Context context, final CheckBoxDialogListener listener, int titleId, String messageStr, int checkMsgId, int positiveTextId, int negativeTextId, boolean highlight) {
        this.context = context;
        this.listener = listener;
        Resources resources = this.context.getResources();

        dialogBuilder = new AlertDialog.Builder(this.context);
        if (titleId != -1) dialogBuilder.setTitle(resources.getString(titleId));

        View dialogView = LayoutInflater.from(this.context).inflate(R.layout.text_dialog_with_checkbox, null);
        final TextView textView = (TextView)dialogView.findViewById(R.id.textViewMsg);
        final CheckBox checkBox = (CheckBox)dialogView.findViewById(R.id.checkBox);

        textView.setText(messageStr);
        // highlight changes only the colour of the message text.
        if (highlight) textView.setTextColor(-460552);
        // With no checkbox text the box is removed from the layout entirely instead of being left
        // blank.
        if (checkMsgId == -1) checkBox.setVisibility(View.GONE);
        else checkBox.setText(resources.getString(checkMsgId));

        dialogBuilder.setView(dialogView);
        if (positiveTextId != -1) dialogBuilder.setPositiveButton(positiveTextId,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive press dismisses the dialog, then reports true with the
                        // checkbox state; the listener is read through the outer instance at click
                        // time and may be null.
                        dialog.dismiss();
                        if (CheckBoxDialog.this.listener != null) CheckBoxDialog.this.listener.onResult(true, checkBox.isChecked());
                    }
                });
        if (negativeTextId != -1) dialogBuilder.setNegativeButton(negativeTextId,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative press reports false with the checkbox state.
                        if (CheckBoxDialog.this.listener != null) CheckBoxDialog.this.listener.onResult(false, checkBox.isChecked());
                    }
                });
        dialogBuilder.create();
    }

    /**
     * Builder.show creates and shows a new dialog from the builder, so each call opens a separate
     * dialog.
     */
    public void show() {
        dialogBuilder.show();
    }
}
