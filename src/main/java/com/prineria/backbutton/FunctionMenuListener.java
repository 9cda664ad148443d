/*
 * Handles the pick in the category dialog. Row 0 launches the app picker and row 1 the shortcut
 * picker, both answered in EditGestureActivity.onActivityResult with request codes 0 and 1. Rows 2
 * and 3 open a second-level list handled by FunctionChoiceListener. The chosen category is kept in
 * category for that listener, and the dialog in activity.pickerDialog so it can be closed after a
 * pick.
 */
package com.prineria.backbutton;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

/**
 * OnClickListener for choosing the type of function
 */
class FunctionMenuListener implements DialogInterface.OnClickListener {
    final EditGestureActivity activity;
    int category;

    FunctionMenuListener(EditGestureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Stored so that FunctionChoiceListener and onActivityResult can close this dialog after a
        // pick.
        activity.pickerDialog = dialogInterface;
        category = i;

        AlertDialog dialog = (AlertDialog) dialogInterface;
        ListView lv = dialog.getListView();
        // The checked row's text becomes the title of the next dialog.
        String categoryName = lv.getAdapter().getItem(lv.getCheckedItemPosition()).toString();

        int[] arrayIds = {R.array.system_function_choices, R.array.special_function_choices};
        if (i == 0) {
            // The picker is limited to a single item and launched with request code 0.
            EditGestureActivity.pickerIntent.putExtra("MaxItemsToAdd", 1);
            EditGestureActivity.pickerIntent.putExtra("SingleSelection", true);
            LauncherActivity.finishInstance();
            activity.startActivityForResult(EditGestureActivity.pickerIntent, 0);
        } else if (i == 1) {
            // The request code 1 routes the result to the shortcut branch of onActivityResult.
            ShortcutPickerDialog.show(activity, categoryName, 1);
        } else if (i == 2 || i == 3) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(categoryName);
            int checkedItem = -1;

            // A function's id equals its category and its name holds the function code.
            // functionOrder maps that code to the row to preselect, so the current function
            // appears checked.
            if (EditGestureActivity.selectedFunction.getId() == i) {
                checkedItem = Integer.valueOf(EditGestureActivity.selectedFunction.getName());
            } else if (EditGestureActivity.originalFunction.getId() == i) {
                checkedItem = Integer.valueOf(EditGestureActivity.originalFunction.getName());
            }
            if (checkedItem != -1) {
                if (i == 2) {
                    checkedItem = SystemFunction.functionOrder[checkedItem];
                } else {
                    checkedItem = SpecialFunctionItem.functionOrder[checkedItem];
                }
            }
            // Rows 2 and 3 select the system and special lists through arrayIds[i - 2].
            builder.setSingleChoiceItems(arrayIds[i - 2], checkedItem,
                    new FunctionChoiceListener(this));
            builder.setNegativeButton(R.string.cancel, null);

            // The first time, a notice is shown instead of the list. FunctionNoticeCallback shows
            // the list afterwards if the notice reports ok.
            if (i == 2 && !activity.prefs.getBoolean("ShowNotAllSystemFunctionWork", false)) {
                activity.prefs.edit().putBoolean("ShowNotAllSystemFunctionWork", true).commit();
                CheckBoxDialog notice = new CheckBoxDialog(activity, new FunctionNoticeCallback(this, builder),
                        R.string.system_function, R.string.not_all_system_functions_work, -1, R.string.close, -1, false);
                notice.show();
            } else {
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
}
