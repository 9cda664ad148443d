/*
 * Static helpers that show a plain AlertDialog whose buttons have no listeners, so pressing either
 * one just closes it. The resource-id overload omits the title or a button when its id is -1. The
 * string overload omits a button when its text is null but always sets the title.
 */
package com.prineria.backbutton;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;

public class DialogUtils {
    public static void showDialog(Context context, int titleId, int messageId, int positiveTextId, int negativeTextId) {
        Resources resources = context.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (titleId != -1) builder.setTitle(resources.getString(titleId));
        // The message id has no -1 check, so it must name an existing string resource.
        builder.setMessage(resources.getString(messageId));
        if (positiveTextId != -1) builder.setPositiveButton(resources.getString(positiveTextId), null);
        if (negativeTextId != -1) builder.setNegativeButton(resources.getString(negativeTextId), null);
        builder.create();
        builder.show();
    }

    public static void showDialog(Context context, String title, String message, String positiveText, String negativeText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        if (positiveText != null) builder.setPositiveButton(positiveText, null);
        if (negativeText != null) builder.setNegativeButton(negativeText, null);
        builder.create();
        builder.show();
    }
}
