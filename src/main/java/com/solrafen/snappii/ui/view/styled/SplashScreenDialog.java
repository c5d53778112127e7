/*
 * Full-screen dialog with no title bar that shows the app's splash image; a touch outside it
 * cancels it.
 */
package com.solrafen.snappii.ui.view.styled;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.solrafen.snappii.R;

public class SplashScreenDialog extends Dialog {
    /**
     * Field initializers run after Dialog's constructor, so the layout inflater is available here
     * and the view exists before the constructor body uses it.
     */
    private final View view = getLayoutInflater().inflate(R.layout.splash_layout, null);
    private ImageView splashImage = (ImageView) view.findViewById(R.id.splashLayoutImageView);

    public SplashScreenDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar);
        splashImage.setImageResource(R.drawable.androidsplash);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        setCanceledOnTouchOutside(true);
    }
}
