/*
 * Callback contract for receiving a loaded list of maps with an edit-button flag and type, OAuth
 * success or failure, and the hosting Activity.
 */
package com.solrafen.snappii.interfaces;

import android.app.Activity;

import java.util.List;
import java.util.Map;

public interface IOnPostExecute {
    public void onPostExecute(List<Map> result, boolean showEditButton, int type);

    public void onOAuthSuccess();

    public void onOAuthFailed();

    public Activity getParentActivity();
}
