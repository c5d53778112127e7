/*
 * Shows a modal dialog with a single text field to obtain a PDF password, then passes the outcome
 * to the caller's callback. execute returns as soon as the dialog is shown, and the result arrives
 * later when a button is clicked.
 */
package com.solrafen.snappii.ui.view.PDFForms.Security;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solrafen.snappii.utils.Utils;

public class PasswordHandlerSupported implements PasswordHandler {

    @Override
    public void execute(final Context context, final Callback callback) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle("Enter password");
        alert.setMessage("This PDF is password protected. Please, enter the password to view document");

        // Set an EditText view to get user input
        final EditText input = new EditText(context);
        // The field spans the full width of the dialog, and its height follows the text.
        input.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        input.setHint("Password");
        alert.setView(input);

        alert.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                if (callback != null) {
                    // The text is passed exactly as typed, so an empty field yields an empty
                    // string rather than null. A null callback only closes the dialog.
                    callback.passwordObtained(input.getText().toString());
                }
            }
        });

        // Cancel reports through cancelled() and passes no text at all.
        alert.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                if (callback != null) {
                    callback.cancelled();
                }
            }
        });

        alert.show();
    }
}
