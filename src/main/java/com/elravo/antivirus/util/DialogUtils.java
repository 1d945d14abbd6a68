/*
 * Shows a two-button alert styled by MyAlertDialogStyle in one call and keeps no reference to it,
 * so every call builds a new dialog.
 */
package com.elravo.antivirus.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.elravo.antivirus.R;

public class DialogUtils {

    /**
     * Asks with the given message. OK runs the listener; Cancel only dismisses the dialog.
     */
    public static void showConfirmDialog(Context context, String message, DialogInterface.OnClickListener onConfirm) {
        // show() opens a window, so the context must be one that can host it, such as an activity.
        new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onConfirm)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
