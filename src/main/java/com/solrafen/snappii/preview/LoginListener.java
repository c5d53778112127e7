/*
 * Host-activity callbacks for sign-in changes. PreviewAppListsFragment calls onLoggedOut.
 */
package com.solrafen.snappii.preview;

interface LoginListener {
    void onLoggedIn();

    void onLoggedOut();
}
