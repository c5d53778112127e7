/*
 * Obtains a password asynchronously, handing back either the entered text or a cancellation
 * through Callback.
 */
package com.solrafen.snappii.ui.view.PDFForms.Security;

import android.content.Context;

public interface PasswordHandler {

    public interface Callback {
        public void passwordObtained(String password);
        public void cancelled();
    }

    public void execute(Context context, Callback callback);
}
