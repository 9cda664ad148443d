/*
 * Handles the pick in the second-level list of system (category 2) or special functions. The
 * tapped row is mapped to a function code, version limits and one-time notes are applied, and an
 * accepted pick becomes EditGestureActivity.selectedFunction. FunctionMenuListener supplies the
 * category and the owning activity. Both dialogs close only on an accepted pick, so a blocked pick
 * leaves the list open for another choice.
 */
package com.prineria.backbutton;

import android.content.DialogInterface;
import android.os.Build;
import android.widget.Toast;

class FunctionChoiceListener implements DialogInterface.OnClickListener {

    final FunctionMenuListener parent;

    FunctionChoiceListener(FunctionMenuListener listener) {
        parent = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        int actionId;
        // Any category other than 2 uses the special table, so row 0 there yields code 4.
        if (parent.category == 2) {
            actionId = EditGestureActivity.systemFunctionCodes[i];
        } else {
            actionId = EditGestureActivity.specialFunctionCodes[i];
        }

        // On versions before Lollipop the usage dialog shows on every pick. From Lollipop on it
        // shows only once.
        if (parent.category == 3 && actionId == 11) {
            //capture screen
            if (!parent.activity.prefs.getBoolean("CaptureScreenUsageDisplayed", false) ||
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                parent.activity.prefs.edit().putBoolean("CaptureScreenUsageDisplayed", true).commit();
                DialogUtils.showDialog(parent.activity, R.string.capture_screen,
                        R.string.capture_screen_usage, R.string.close, -1);
            }
        } else if (parent.category == 2 && actionId == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This note is only informative: code 2 is not blocked below, so the pick is still
            // accepted.
            DialogUtils.showDialog(parent.activity, R.string.lock_screen, R.string.lock_screen_note,
                    R.string.close, -1);
        }

        // Blocked codes show a version toast and leave both dialogs open. A capture-screen pick
        // before Lollipop is refused without a toast.
        if (parent.category == 2 && actionId == 9 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            BackButtonHelper.showToastResource(parent.activity, R.string.require_android_5_or_above, Toast.LENGTH_LONG,
                    1);
        } else if (parent.category == 3 && actionId == 11 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // capture screen is not chosen below Android 5.0
        } else if (parent.category == 2 && actionId == 4 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            BackButtonHelper.showToastResource(parent.activity, R.string.open_quick_setting_not_supported, Toast.LENGTH_LONG,
                    1);
        } else if (parent.category == 2 && actionId == 13 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            BackButtonHelper.showToastResource(parent.activity, R.string.require_android_7_or_above, Toast.LENGTH_LONG,
                    1);
        } else if (parent.category == 2 && actionId == 17 && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            BackButtonHelper.showToastResource(parent.activity, R.string.require_android_9_or_above, Toast.LENGTH_LONG,
                    1);
        }
        else {
            // The code is stored as the item name. FunctionMenuListener later parses it back to
            // preselect the list row.
            ButtonItem action = ItemFactory.createItem(parent.activity, parent.category, String.valueOf(actionId));

            if (null != action) {
                EditGestureActivity.selectedFunction = action;
                parent.activity.iconView.setImageDrawable(EditGestureActivity.selectedFunction.getIcon());
                parent.activity.titleView.setText(EditGestureActivity.selectedFunction.getKey());
            }
            // Closes the function list and the category dialog stored in pickerDialog.
            dialogInterface.dismiss();
            parent.activity.pickerDialog.dismiss();
            parent.activity.updateDoneButton();
            parent.activity.showEditHelp();
        }
    }
}
