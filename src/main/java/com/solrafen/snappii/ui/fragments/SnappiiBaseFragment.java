package com.solrafen.snappii.ui.fragments;

import android.app.Fragment;

import com.solrafen.snappii.ui.activities.OnBackPressedListener;

/**
 * Base of the app's full-screen fragments. A host activity may offer it a Back press first; by
 * default the press is not consumed.
 */
public class SnappiiBaseFragment extends Fragment implements OnBackPressedListener {

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
