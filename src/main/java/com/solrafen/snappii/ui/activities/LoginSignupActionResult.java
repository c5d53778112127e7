/*
 * Action result for a login or signup call, carrying the raw server result together with the email
 * and password used to complete the sign-in afterwards. Success is derived from the raw result
 * rather than stored.
 */
package com.solrafen.snappii.ui.activities;

import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.SyncCallResult;

public class LoginSignupActionResult extends ActionResult {

    private UserLoginInfo loginInfo;
    private SyncCallResult rawResult;
    private String email;
    private String password;

    public LoginSignupActionResult(SyncCallResult rawResult) {
        this.rawResult = rawResult;
    }

    public UserLoginInfo getLoginInfo() {
        return loginInfo;
    }

    public void setLoginInfo(UserLoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

    public SyncCallResult getRawResult() {
        return rawResult;
    }

    public void setRawResult(SyncCallResult rawResult) {
        this.rawResult = rawResult;
    }

    @Override
    public boolean isSuccess() {
        // A missing raw result counts as failure.
        return rawResult != null && !rawResult.hasError();
    }

    @Override
    public void setSuccess(boolean isSuccess) {
        // Success cannot be set directly, so this always throws; change the raw result instead.
        throw new RuntimeException("Operation not supported");
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
