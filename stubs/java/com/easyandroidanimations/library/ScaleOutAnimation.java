// Stand-in for easyandroidanimations' com.easyandroidanimations.library.ScaleOutAnimation (not
// served): shrinks the view to nothing, then hides it and restores its scale.
package com.easyandroidanimations.library;

import android.view.View;

public class ScaleOutAnimation extends Animation {

    public ScaleOutAnimation(View view) {
        super(view);
    }

    @Override
    public void animate() {
        view.animate().scaleX(0f).scaleY(0f).setDuration(duration).withEndAction(() -> {
            view.setVisibility(View.INVISIBLE);
            view.setScaleX(1f);
            view.setScaleY(1f);
            finish();
        });
    }
}
