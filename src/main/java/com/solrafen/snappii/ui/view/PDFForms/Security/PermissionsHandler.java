package com.solrafen.snappii.ui.view.PDFForms.Security;

import android.content.Context;

import com.solrafen.snappii.ui.view.PDFForms.PdfPermissions;

/**
 * Checks a document's permissions with the user and reports through Callback.allow when work may
 * go on.
 */
public interface PermissionsHandler {

    public interface Callback {
        public void allow();
    }

    public void execute(Context context, PdfPermissions permissions, Callback callback);
}
