package com.prineria.backbutton;

import android.app.AlertDialog;

/**
 * Shows the list of system functions after the notice that not all of them work is confirmed
 */
class FunctionNoticeCallback implements CheckBoxDialog.CheckBoxDialogListener {

    final FunctionMenuListener parent;
    final AlertDialog.Builder builder;

    FunctionNoticeCallback(FunctionMenuListener listener, AlertDialog.Builder builder) {
        parent = listener;
        this.builder = builder;
    }

    @Override
    public void onResult(boolean ok, boolean checkbox) {
        // The function list is built in advance and shown only if the notice was confirmed.
        if (ok)
            builder.create().show();
    }
}
