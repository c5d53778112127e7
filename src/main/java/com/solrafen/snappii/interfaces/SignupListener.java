/*
 * Callback contract receiving the UserLoginInfo produced by a completed signup.
 */
package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.config.UserLoginInfo;

public interface SignupListener {
    public void onSignup(UserLoginInfo userLoginInfo);
}
