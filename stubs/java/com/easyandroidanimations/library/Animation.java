// Stand-in for easyandroidanimations' com.easyandroidanimations.library.Animation (not served): a
// view animation with a duration and an end listener, run on the view's ViewPropertyAnimator.
package com.easyandroidanimations.library;

import android.view.View;

public abstract class Animation {

    protected final View view;
    protected long duration = 500;
    private AnimationListener mListener;

    protected Animation(View view) {
        this.view = view;
    }

    public Animation setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public Animation setListener(AnimationListener listener) {
        mListener = listener;
        return this;
    }

    public abstract void animate();

    protected void finish() {
        if (mListener != null) mListener.onAnimationEnd(this);
    }
}
