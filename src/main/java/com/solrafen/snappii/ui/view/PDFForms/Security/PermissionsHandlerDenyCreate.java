/*
 * Warns the user when a PDF's permissions forbid adding form fields, then continues through the
 * callback once the warning is acknowledged. Only that one permission is checked. When it is
 * granted, no dialog appears and execute returns without calling the callback.
 */
package com.solrafen.snappii.ui.view.PDFForms.Security;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solrafen.snappii.ui.view.PDFForms.PdfPermissions;
import com.solrafen.snappii.utils.Utils;

public class PermissionsHandlerDenyCreate implements PermissionsHandler {

    @Override
    public void execute(final Context context, final PdfPermissions permissions, final Callback callback) {
        if (!permissions.allowCreateFormFields) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setMessage("This PDF document disallows to add new fields. This feature will be disabled");
            // OK is the only button, so allow() is the one outcome this dialog reports.
            alert.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    if (callback != null) {
                        callback.allow();
                    }
                }
            });
            alert.show();
        }
    }
}
