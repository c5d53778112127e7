/*
 * Hosts a DrawFragment and turns its outcome into this activity's result for the caller. The
 * intent extras become the fragment's arguments, and the fragment reports back through the
 * DrawListener methods, each of which sets a result and finishes.
 */
package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solrafen.snappii.R;
import com.solrafen.snappii.interfaces.DrawListener;
import com.solrafen.snappii.ui.fragments.DrawFragment;

public class DrawActivity extends Activity implements DrawListener {
    public static final String TAG = DrawActivity.class.getSimpleName();

    private static String DRAW_FRAGMENT_TAG = "draw_fragment";
    private DrawFragment drawFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looked up by tag first so that after recreation the fragment restored by the
        // FragmentManager is reused instead of a second copy being added.
        drawFragment = (DrawFragment) getFragmentManager().findFragmentByTag(DRAW_FRAGMENT_TAG);
        setContentView(R.layout.frame_layout);

        if (drawFragment == null) {
            drawFragment = new DrawFragment();
            drawFragment.setArguments(getIntent().getExtras());

            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, drawFragment, DRAW_FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void onDrawComplete(Bundle bundle) {
        Intent intent = new Intent();
        int resultCode = RESULT_CANCELED;
        // A null bundle is reported as RESULT_CANCELED, the same as onDrawCancel.
        if (bundle != null) {
            intent.putExtras(bundle);
            resultCode = RESULT_OK;
        }
        setResult(resultCode, intent);
        finish();
    }

    @Override
    public void onDrawCancel() {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }
}
